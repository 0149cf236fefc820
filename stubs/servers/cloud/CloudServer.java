/*
 * Every request runs through handle on a four-thread daemon pool. Ping, /dl/ and /thumb/ paths are
 * answered at once. A /v1_2/ path under the base domain first has its body read and merged into
 * the query parameters, then its OAuth signature checked, which also sets the Call's account,
 * before it is routed by subdomain and segment pattern. An ApiError thrown at any step becomes the
 * JSON error reply; any other runtime error gives a bodiless 500.
 */
package cloud;

import static cloud.Json.obj;

import cloud.CloudStore.Account;
import cloud.CloudStore.ApiError;
import cloud.CloudStore.Folder;
import cloud.CloudStore.StoredFile;
import cloud.CloudStore.Token;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import javax.imageio.ImageIO;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

/**
 * Stand-in for the cloud account service that the SDK (com.lanvilor.sdk) and the app's facade over
 * it (com.zalnelia.forshared.Api) call, which can't be reached here:
 * https://{api|search|suggestions|upload}.&lt;base domain&gt;/v1_2/... and /dev/ping.jsp. It holds
 * accounts, folders and files (with their bytes) in memory, seeded from stubs/data/cloud, checks
 * each request's OAuth 1 signature against the consumer secret and the token it issued, and
 * answers from what it holds: login (oauth/token), user and pictures, files (info, delete,
 * preview/download redirects to its own /dl/ URLs, thumbnails), folders (info, children, files,
 * create), search and alike files, suggestions, settings (settings.properties) and resumable
 * uploads. Errors are {"code":"&lt;http&gt;.&lt;additional&gt;","message":..}.
 *
 * HTTPS on the given address, port 443 (the SDK always calls https without a port), with the
 * self-signed certificate in server.p12 of the data folder, made for dev.cloud.test, cloud.test and
 * their subdomains; the client must trust the one in trust.p12 and resolve the four API hosts to
 * the address.
 *
 * Start by hand: java cloud.CloudServer &lt;base domain&gt; &lt;bind address&gt; &lt;consumer
 * key&gt; &lt;consumer secret&gt; [data dir] (the key and secret the app is built with).
 */
public final class CloudServer {

    public static final Path DEFAULT_DATA = Paths.get("stubs", "data", "cloud");
    public static final String[] API_SUBDOMAINS = {"api", "search", "suggestions", "upload"};

    private static final String API_PREFIX = "/v1_2/";
    private static final String HEADER_X4S = "X-4s";
    private static final String FORM = "application/x-www-form-urlencoded";
    private static final String DATE_FORMAT = "EEE, d MMM yyyy HH:mm:ss ZZZZ";
    /** Signed requests older or newer than this (seconds) are refused with 400.319. */
    private static final long TIMESTAMP_WINDOW = 15 * 60;
    /** Sizes of FilesRequestBuilder.ThumbnailSize. */
    private static final Map<String, int[]> IMAGE_SIZES = Map.of("xs", new int[]{72, 72},
            "s", new int[]{240, 320}, "sm", new int[]{480, 854}, "m", new int[]{750, 1334},
            "l", new int[]{1080, 1920}, "xl", new int[]{1600, 2560});
    private static final int[] COLOURS = {0x3F51B5, 0x009688, 0xE65100, 0x6A1B9A, 0x2E7D32, 0xC62828};
    private static final Pattern CONTENT_RANGE = Pattern.compile("bytes (\\d+)-(\\d+)/(\\d+)");
    private static final Pattern RANGE = Pattern.compile("bytes=(\\d+)-(\\d*)");
    /** Password of server.p12 and trust.p12 in the data folder. */
    private static final char[] KEY_PASSWORD = "stand-in".toCharArray();

    private final HttpsServer server;
    private final ExecutorService executor;
    private final CloudStore store;
    private final String baseDomain;
    private final Map<String, String> consumers;

    private CloudServer(HttpsServer server, ExecutorService executor, CloudStore store, String baseDomain,
                        Map<String, String> consumers) {
        this.server = server;
        this.executor = executor;
        this.store = store;
        this.baseDomain = baseDomain.toLowerCase(Locale.ROOT);
        this.consumers = consumers;
    }

    /**
     * Starts serving the hosts of baseDomain at address:port. consumers maps each accepted consumer
     * key to its secret.
     */
    public static CloudServer start(String baseDomain, InetAddress address, int port, Path data,
                                    Map<String, String> consumers) throws IOException {
        final CloudStore store = CloudStore.load(data);
        final HttpsServer server = HttpsServer.create(new InetSocketAddress(address, port), 0);
        try (InputStream in = Files.newInputStream(data.resolve("server.p12"))) {
            final KeyStore keyStore = KeyStore.getInstance("PKCS12");
            keyStore.load(in, KEY_PASSWORD);
            final KeyManagerFactory keys = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
            keys.init(keyStore, KEY_PASSWORD);
            // The first provider's TLS: under Robolectric that is Conscrypt, as on the client side.
            final SSLContext context = SSLContext.getInstance("TLS");
            context.init(keys.getKeyManagers(), null, null);
            server.setHttpsConfigurator(new HttpsConfigurator(context));
            final ExecutorService executor = Executors.newFixedThreadPool(4, r -> {
                final Thread thread = new Thread(r, "cloud-stand-in");
                thread.setDaemon(true);
                return thread;
            });
            final CloudServer standIn = new CloudServer(server, executor, store, baseDomain, consumers);
            server.createContext("/", standIn::handle);
            server.setExecutor(executor);
            server.start();
            return standIn;
        } catch (GeneralSecurityException e) {
            server.stop(0);
            throw new IOException(e);
        }
    }

    public InetSocketAddress address() {
        return server.getAddress();
    }

    public void stop() {
        server.stop(0);
        executor.shutdownNow();
    }

    public static void main(String[] args) throws Exception {
        if (args.length < 4) {
            System.err.println("usage: CloudServer <base domain> <bind address> <consumer key> <consumer secret> [data dir]");
            System.exit(2);
        }
        final CloudServer standIn = start(args[0], InetAddress.getByName(args[1]), 443,
                args.length > 4 ? Paths.get(args[4]) : DEFAULT_DATA, Map.of(args[2], args[3]));
        System.out.println("Cloud stand-in at " + standIn.address() + " for "
                + Arrays.stream(API_SUBDOMAINS).map(s -> s + "." + args[0]).collect(Collectors.joining(", "))
                + "\nThe client must trust the certificate in trust.p12 of the data folder (password stand-in)");
    }

    // ==========================================
    // HTTP plumbing
    // ==========================================

    private static final class Call {
        final HttpExchange exchange;
        final String method;
        final String host;
        final String[] segments;
        final Map<String, List<String>> params = new LinkedHashMap<>();
        byte[] body = new byte[0];
        Account account;

        Call(HttpExchange exchange) {
            this.exchange = exchange;
            method = exchange.getRequestMethod();
            final String hostHeader = exchange.getRequestHeaders().getFirst("Host");
            host = hostHeader == null ? "" : hostHeader.replaceFirst(":443$", "").toLowerCase(Locale.ROOT);
            final String path = exchange.getRequestURI().getRawPath();
            segments = path.startsWith(API_PREFIX) ? path.substring(API_PREFIX.length()).split("/") : new String[0];
            decodeForm(exchange.getRequestURI().getRawQuery());
        }

        /** Query and form values arrive form-encoded once (the SDK's double encoding is undone once on its side). */
        void decodeForm(String form) {
            if (form == null || form.isEmpty()) {
                return;
            }
            for (String pair : form.split("&")) {
                final int eq = pair.indexOf('=');
                final String key = URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), StandardCharsets.UTF_8);
                final String value = eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8);
                params.computeIfAbsent(key, k -> new ArrayList<>()).add(value);
            }
        }

        String param(String name) {
            final List<String> values = params.get(name);
            return values == null ? null : values.get(0);
        }

        int intParam(String name, int fallback) {
            final String value = param(name);
            try {
                return value == null || value.isEmpty() ? fallback : Integer.parseInt(value);
            } catch (NumberFormatException e) {
                throw new ApiError(400, 0, "Bad " + name);
            }
        }

        /** The signed-in account; requests without a user token are refused. */
        Account user() {
            if (account == null) {
                throw new ApiError(401, 0, "User token required");
            }
            return account;
        }

        /** Matches "files/*&#47;alike"-like patterns, * standing for one segment. */
        boolean is(String expectedMethod, String pattern) {
            final String[] expected = pattern.split("/");
            if (!method.equals(expectedMethod) || expected.length != segments.length) {
                return false;
            }
            for (int i = 0; i < expected.length; i++) {
                if (!expected[i].equals("*") && !expected[i].equals(segments[i])) {
                    return false;
                }
            }
            return true;
        }
    }

    private void handle(HttpExchange exchange) throws IOException {
        try {
            final Call call = new Call(exchange);
            final String path = exchange.getRequestURI().getRawPath();
            try {
                if (path.equals("/dev/ping.jsp")) {
                    exchange.getResponseHeaders().set(HEADER_X4S, "1");
                    send(call, 200, "text/plain", "PONG".getBytes(StandardCharsets.UTF_8));
                } else if (path.startsWith("/dl/")) {
                    download(call, store.file(path.substring(4)));
                } else if (path.startsWith("/thumb/")) {
                    final String[] parts = path.substring(7).split("/");
                    image(call, store.file(parts[0]).id, parts.length > 1 ? parts[1] : "m");
                } else if (path.startsWith(API_PREFIX) && call.host.endsWith("." + baseDomain)) {
                    exchange.getResponseHeaders().set(HEADER_X4S, "1");
                    readBody(call);
                    verify(call);
                    route(call, call.host.substring(0, call.host.length() - baseDomain.length() - 1));
                } else {
                    throw new ApiError(404, 0, "Not found");
                }
            } catch (ApiError e) {
                sendJson(call, e.status, obj("code", e.status + "." + e.code, "message", e.getMessage()));
            }
        } catch (RuntimeException e) {
            e.printStackTrace();
            exchange.sendResponseHeaders(500, -1);
        } finally {
            exchange.close();
        }
    }

    private static void readBody(Call call) throws IOException {
        call.body = call.exchange.getRequestBody().readAllBytes();
        final String type = call.exchange.getRequestHeaders().getFirst("Content-Type");
        if (type != null && type.startsWith(FORM)) {
            call.decodeForm(new String(call.body, StandardCharsets.UTF_8));
        }
    }

    /**
     * The OAuth 1 check. A request signed with a token acts for the token's account; one signed
     * with the consumer key only is a public request.
     */
    private void verify(Call call) {
        final Map<String, String> oauth = OAuth1.parseHeader(call.exchange.getRequestHeaders().getFirst("Authorization"));
        if (oauth == null) {
            throw new ApiError(401, 0, "Request is not signed");
        }
        final String consumerSecret = consumers.get(oauth.get("oauth_consumer_key"));
        if (consumerSecret == null) {
            throw new ApiError(401, 0, "Unknown consumer");
        }
        final long timestamp;
        try {
            timestamp = Long.parseLong(oauth.get("oauth_timestamp"));
        } catch (NumberFormatException e) {
            throw new ApiError(400, 319, "No timestamp");
        }
        // Only the timestamp window is checked here. oauth_nonce is never recorded, so the same
        // signed request repeated inside the window is accepted again. RFC 5849 instead has
        // servers refuse a nonce already used with the same timestamp and token.
        if (Math.abs(System.currentTimeMillis() / 1000 - timestamp) > TIMESTAMP_WINDOW) {
            throw new ApiError(400, 319, "Timestamp refused");
        }
        Token token = null;
        if (oauth.containsKey("oauth_token")) {
            token = store.token(oauth.get("oauth_token"));
            if (token == null) {
                throw new ApiError(401, 0, "Unknown token");
            }
        }
        final String expected = OAuth1.signature(call.method,
                "https://" + call.host + call.exchange.getRequestURI().getRawPath(),
                call.params, oauth, consumerSecret, token != null ? token.secret : null);
        final String given = oauth.get("oauth_signature");
        if (given == null || !MessageDigest.isEqual(expected.getBytes(StandardCharsets.UTF_8),
                given.getBytes(StandardCharsets.UTF_8))) {
            throw new ApiError(403, 322, "Invalid signature");
        }
        call.account = token != null ? store.account(token.accountId) : null;
    }

    private void route(Call call, String subdomain) throws IOException {
        final String[] s = call.segments;
        switch (subdomain) {
            case "api":
                if (call.is("GET", "oauth/token")) {
                    token(call);
                } else if (call.is("GET", "user")) {
                    sendJson(call, 200, userJson(call.user()));
                } else if (call.is("GET", "user/picture/*")) {
                    image(call, call.user().id, s[2]);
                } else if (call.is("GET", "users/*/picture/*")) {
                    if (store.account(s[1]) == null) {
                        throw new ApiError(404, 405, "User not found");
                    }
                    image(call, s[1], s[3]);
                } else if (call.is("GET", "files/*")) {
                    sendJson(call, 200, fileJson(store.file(s[1]), call.param("addFields")));
                } else if (call.is("DELETE", "files/*")) {
                    store.deleteFile(call.user().id, s[1]);
                    send(call, 204, null, null);
                } else if (call.is("GET", "files/*/preview") || call.is("GET", "files/*/download")) {
                    final StoredFile file = store.file(s[1]);
                    final String thumbnail = call.param("thumbnail");
                    call.exchange.getResponseHeaders().set("Location", "https://" + call.host
                            + (thumbnail != null ? "/thumb/" + file.id + "/" + thumbnail : "/dl/" + file.id));
                    send(call, 302, null, null);
                } else if (call.is("GET", "files/*/thumbnails/*")) {
                    image(call, store.file(s[1]).id, s[3]);
                } else if (call.is("POST", "folders")) {
                    sendJson(call, 200, folderJson(store.createFolder(call.user().id, call.param("folderId"),
                            call.param("name"), call.param("description"))));
                } else if (call.is("GET", "folders/*")) {
                    sendJson(call, 200, folderJson(ownFolder(call, s[1])));
                } else if (call.is("GET", "folders/*/children")) {
                    final List<Object> folders = store.children(ownFolder(call, s[1]).id).stream()
                            .filter(f -> CloudStore.matches(f.name, call.param("query")))
                            .map(this::folderJson).collect(Collectors.toList());
                    sendJson(call, 200, obj("folders", page(call, folders)));
                } else if (call.is("GET", "folders/*/files")) {
                    final List<Object> files = store.filesIn(ownFolder(call, s[1]).id).stream()
                            .filter(f -> CloudStore.matches(f.name, call.param("query")))
                            .map(f -> fileJson(f, call.param("addFields"))).collect(Collectors.toList());
                    sendJson(call, 200, obj("files", page(call, files)));
                } else if (call.is("GET", "settings")) {
                    final List<Object> versions = "default".equals(call.param("query"))
                            ? List.of(obj("name", "default", "properties", store.settings)) : List.of();
                    sendJson(call, 200, obj("versions", versions));
                } else {
                    throw new ApiError(404, 0, "Not found");
                }
                break;
            case "search":
                if (call.is("GET", "files")) {
                    final List<Object> files = store.search(call.param("query"), call.param("category")).stream()
                            .map(f -> fileJson(f, call.param("addFields"))).collect(Collectors.toList());
                    sendJson(call, 200, obj("files", page(call, files)));
                } else if (call.is("GET", "files/*/alike")) {
                    alike(call, store.file(s[1]));
                } else {
                    throw new ApiError(404, 0, "Not found");
                }
                break;
            case "suggestions":
                if (!call.is("GET", "suggestions")) {
                    throw new ApiError(404, 0, "Not found");
                }
                final LinkedHashSet<String> names = new LinkedHashSet<>();
                for (StoredFile file : store.search(call.param("query"), null)) {
                    names.add(baseName(file.name));
                }
                sendJson(call, 200, obj("suggestions", page(call, names.stream()
                        .map(name -> obj("suggestion", name)).collect(Collectors.toList()))));
                break;
            case "upload":
                if (call.is("POST", "upload")) {
                    final String size = call.param("size");
                    sendJson(call, 200, fileJson(store.startUpload(call.user(), call.param("folderId"),
                            call.param("name"), size == null ? 0 : Long.parseLong(size)), null));
                } else if (call.is("POST", "upload/*")) {
                    final StoredFile file = store.upload(call.user().id, s[1]);
                    final String range = call.exchange.getRequestHeaders().getFirst("Content-Range");
                    final Matcher m = range == null ? null : CONTENT_RANGE.matcher(range);
                    if (m == null || !m.matches()) {
                        throw new ApiError(400, 0, "Content-Range required");
                    }
                    store.putChunk(file, Long.parseLong(m.group(1)), Long.parseLong(m.group(2)),
                            Long.parseLong(m.group(3)), call.body);
                    if (file.complete()) {
                        sendJson(call, 200, fileJson(file, null));
                    } else {
                        call.exchange.getResponseHeaders().set("Range", "bytes=0-" + (file.bytes.size() - 1));
                        send(call, 308, null, null);
                    }
                } else if (call.is("GET", "upload/*/status")) {
                    final StoredFile file = store.upload(call.user().id, s[1]);
                    if (file.bytes.size() > 0) {
                        call.exchange.getResponseHeaders().set("Range", "bytes=0-" + (file.bytes.size() - 1));
                    }
                    send(call, 200, null, null);
                } else {
                    throw new ApiError(404, 0, "Not found");
                }
                break;
            default:
                throw new ApiError(404, 0, "Unknown host " + call.host);
        }
    }

    // ==========================================
    // Endpoints
    // ==========================================

    private void token(Call call) throws IOException {
        final String service = call.param("sauth_service");
        final Token token = service != null
                ? store.exchange(service, call.param("sauth_token"))
                : store.login(String.valueOf(call.param("sauth_login")), String.valueOf(call.param("sauth_password")));
        send(call, 200, FORM, token.asString().getBytes(StandardCharsets.UTF_8));
    }

    private Folder ownFolder(Call call, String id) {
        final Folder folder = store.folder(id);
        if (!folder.ownerId.equals(call.user().id)) {
            throw new ApiError(403, 303, "Access denied");
        }
        return folder;
    }

    /** Files of the same kind (MIME type family), those sharing most name words first. */
    private void alike(Call call, StoredFile file) throws IOException {
        final String family = file.mimeType.substring(0, file.mimeType.indexOf('/') + 1);
        final List<String> words = Arrays.asList(baseName(file.name).toLowerCase(Locale.ROOT).split("\\W+"));
        final List<Object> files = store.search(null, null).stream()
                .filter(f -> !f.id.equals(file.id) && f.mimeType.startsWith(family))
                .sorted(Comparator.comparingLong(f -> -Arrays.stream(baseName(f.name).toLowerCase(Locale.ROOT)
                        .split("\\W+")).filter(words::contains).count()))
                .map(f -> fileJson(f, call.param("addFields"))).collect(Collectors.toList());
        sendJson(call, 200, obj("historyHash", CloudStore.md5(file.id.getBytes(StandardCharsets.UTF_8)),
                "files", page(call, files)));
    }

    private static List<Object> page(Call call, List<Object> items) {
        final int offset = call.intParam("offset", 0);
        final int limit = call.intParam("limit", 100);
        if (limit < 1 || limit > 100 || offset < 0) {
            throw new ApiError(400, 0, "Bad limit or offset");
        }
        return items.subList(Math.min(offset, items.size()), Math.min(offset + limit, items.size()));
    }

    private Map<String, Object> userJson(Account account) {
        final long free = account.totalSpace - store.usedSpace(account.id);
        return obj("id", account.id, "firstName", account.firstName, "lastName", account.lastName,
                "email", account.email, "plan", account.plan, "freeSpace", free,
                "totalSpace", account.totalSpace, "uploadSizeLimit", account.uploadSizeLimit,
                "rootFolderId", account.rootFolderId, "lock", 0, "verified", "true", "status", "active",
                "lastLogin", account.lastLogin != null ? jsonDate(account.lastLogin) : null,
                "allowSearch", account.allowSearch);
    }

    private Map<String, Object> folderJson(Folder folder) {
        return obj("id", folder.id, "name", folder.name, "description", folder.description,
                "parentId", folder.parentId, "path", store.path(folder), "modified", jsonDate(folder.modified),
                "access", "private", "numChildren", (long) store.children(folder.id).size(),
                "numFiles", (long) store.filesIn(folder.id).size(), "ownerId", folder.ownerId,
                "permissions", "owner", "passwordProtected", false, "status", "normal", "hasMembers", false);
    }

    private Map<String, Object> fileJson(StoredFile file, String addFields) {
        final Map<String, Object> json = obj("id", file.id, "name", file.name, "status", "normal",
                "ownerId", file.ownerId, "parentId", file.parentId, "md5", file.md5,
                "mimeType", file.mimeType, "path", store.path(store.folder(file.parentId)),
                "modified", jsonDate(file.modified), "size", file.size);
        if (addFields != null && Arrays.asList(addFields.split(",")).contains("id3")
                && file.mimeType.startsWith("audio/") && file.complete()) {
            json.put("id3", id3(file));
        }
        return json;
    }

    /** Title from the name; length, bitrate and sample rate read from a WAV file's header. */
    private static Map<String, Object> id3(StoredFile file) {
        final Map<String, Object> id3 = obj("title", baseName(file.name));
        final ByteBuffer wav = ByteBuffer.wrap(file.bytes.toByteArray()).order(ByteOrder.LITTLE_ENDIAN);
        if (wav.limit() < 36 || wav.getInt(0) != 0x46464952 /* RIFF */ || wav.getInt(8) != 0x45564157 /* WAVE */) {
            return id3;
        }
        final int sampleRate = wav.getInt(24);
        final int byteRate = wav.getInt(28);
        for (int pos = 12; pos + 8 <= wav.limit() && byteRate > 0; pos += 8 + wav.getInt(pos + 4)) {
            if (wav.getInt(pos) == 0x61746164 /* data */) {
                final long ms = wav.getInt(pos + 4) * 1000L / byteRate;
                id3.put("length", ms);
                id3.put("preciseLength", ms / 1000f);
                id3.put("bitrate", byteRate * 8 / 1000);
                id3.put("samplerate", sampleRate);
                break;
            }
        }
        return id3;
    }

    /** The file's bytes, whole or the asked range. */
    private static void download(Call call, StoredFile file) throws IOException {
        final byte[] bytes = file.bytes.toByteArray();
        final String range = call.exchange.getRequestHeaders().getFirst("Range");
        final Matcher m = range == null ? null : RANGE.matcher(range);
        call.exchange.getResponseHeaders().set("Accept-Ranges", "bytes");
        // A start past the end, or a Range that fails the bytes=N- or bytes=N-M pattern (a suffix
        // range or a list of ranges), gets the whole file with 200. A server that honours ranges
        // answers an unsatisfiable start with 416 instead.
        if (m != null && m.matches() && Long.parseLong(m.group(1)) < bytes.length) {
            final int first = Integer.parseInt(m.group(1));
            final int last = m.group(2).isEmpty() ? bytes.length - 1 : Math.min(Integer.parseInt(m.group(2)), bytes.length - 1);
            call.exchange.getResponseHeaders().set("Content-Range", "bytes " + first + "-" + last + "/" + bytes.length);
            send(call, 206, file.mimeType, Arrays.copyOfRange(bytes, first, last + 1));
        } else {
            send(call, 200, file.mimeType, bytes);
        }
    }

    /** A one-colour PNG of the size asked (ThumbnailSize values), its colour told by the id. */
    private static void image(Call call, String id, String size) throws IOException {
        final int[] dimensions = IMAGE_SIZES.get(size);
        if (dimensions == null) {
            throw new ApiError(400, 0, "Unknown size " + size);
        }
        final BufferedImage image = new BufferedImage(dimensions[0], dimensions[1], BufferedImage.TYPE_INT_RGB);
        final Graphics2D graphics = image.createGraphics();
        graphics.setColor(new Color(COLOURS[Math.floorMod(id.hashCode(), COLOURS.length)]));
        graphics.fillRect(0, 0, dimensions[0], dimensions[1]);
        graphics.dispose();
        final ByteArrayOutputStream png = new ByteArrayOutputStream();
        ImageIO.write(image, "png", png);
        send(call, 200, "image/png", png.toByteArray());
    }

    private static String baseName(String name) {
        final int dot = name.lastIndexOf('.');
        return dot > 0 ? name.substring(0, dot) : name;
    }

    private static String jsonDate(Date date) {
        final SimpleDateFormat format = new SimpleDateFormat(DATE_FORMAT, Locale.US);
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        return format.format(date);
    }

    private static void sendJson(Call call, int status, Object json) throws IOException {
        send(call, status, "application/json; charset=utf-8", Json.write(json).getBytes(StandardCharsets.UTF_8));
    }

    private static void send(Call call, int status, String contentType, byte[] body) throws IOException {
        final HttpExchange exchange = call.exchange;
        if (contentType != null) {
            exchange.getResponseHeaders().set("Content-Type", contentType);
        }
        final boolean noBody = body == null || "HEAD".equals(call.method);
        if (noBody && body != null) {
            exchange.getResponseHeaders().set("Content-Length", String.valueOf(body.length));
        }
        exchange.sendResponseHeaders(status, noBody ? -1 : body.length);
        if (!noBody) {
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        }
    }
}
