/*
 * Every request goes through one context. handle wraps the exchange in a Request that decodes the
 * path segments and query parameters. route then picks a handler, first by the Host header (for
 * the song catalogues) and then by the segment pattern. Each handler builds its answer with
 * Json.obj and the shapes methods, and sends it with json or sendRanged. A RuntimeException from a
 * handler becomes a 500 plain-text reply, and the finally block closes the exchange on every path.
 */
package catalogue;

import static catalogue.Catalogue.str;
import static catalogue.Json.obj;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.function.Function;
import java.util.stream.Collectors;
import java.util.zip.CRC32;
import java.util.zip.DeflaterOutputStream;

/**
 * Stand-in for the outside music catalogues the app calls, which can't be reached here: the
 * Deezer-shaped catalogue (com.garlemex.api.Api: search, charts, radios, genres, artist, album,
 * playlist and radio tracks), the category/playlist service (com.melrito.api.Api: trendings,
 * genres, moods and their playlists), SoundCloud (com.vpaliy.soundcloud: track search and
 * /tracks/{id}/stream), the three song catalogues (com.teltavik.api.Api, told apart by the Host
 * header they send), the top-songs feed (com.cytefen.api.Api) and the mixer search suggestions
 * (com.evvolin.api.Api). It answers from stubs/data/catalogue and serves each track's audio (with
 * Range) and a plain one-colour PNG for each image URL it hands out. Plain HTTP on 127.0.0.1.
 *
 * Start by hand: java catalogue.CatalogueServer [port] [data dir] (port 0 or none: a free one).
 */
public final class CatalogueServer {

    public static final Path DEFAULT_DATA = Paths.get("stubs", "data", "catalogue");

    private static final Map<String, Integer> IMAGE_SIZES = Map.of("small", 56, "medium", 250, "big", 500, "xl", 1000);
    private static final int[] IMAGE_COLOURS = {0x3F51B5, 0x009688, 0xE65100, 0x6A1B9A, 0x2E7D32, 0xC62828, 0x455A64, 0xF9A825};

    private final HttpServer server;
    private final ExecutorService executor;
    private final Catalogue catalogue;
    private final Shapes shapes;
    private final String url;

    private CatalogueServer(HttpServer server, ExecutorService executor, Catalogue catalogue) {
        this.server = server;
        this.executor = executor;
        this.catalogue = catalogue;
        this.url = "http://127.0.0.1:" + server.getAddress().getPort();
        this.shapes = new Shapes(catalogue, url);
    }

    /** Starts on 127.0.0.1 at the port (0: any free one) with the data in dataDir. */
    public static CatalogueServer start(int port, Path dataDir) throws IOException {
        Catalogue catalogue = new Catalogue(dataDir);
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        ExecutorService executor = Executors.newCachedThreadPool(r -> {
            Thread thread = new Thread(r, "catalogue-stand-in");
            thread.setDaemon(true);
            return thread;
        });
        CatalogueServer standIn = new CatalogueServer(server, executor, catalogue);
        server.createContext("/", standIn::handle);
        server.setExecutor(executor);
        server.start();
        return standIn;
    }

    public static CatalogueServer start() throws IOException {
        return start(0, DEFAULT_DATA);
    }

    /** Base URL of this server, e.g. http://127.0.0.1:41234 */
    public String url() {
        return url;
    }

    public void stop() {
        server.stop(0);
        executor.shutdownNow();
    }

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 0;
        Path data = args.length > 1 ? Paths.get(args[1]) : DEFAULT_DATA;
        System.out.println("Catalogue stand-in at " + start(port, data).url());
    }

    // ---- HTTP plumbing ----

    private static final class Request {
        final HttpExchange exchange;
        final String path;
        final String[] segments;
        final Map<String, String> params = new HashMap<>();

        Request(HttpExchange exchange) {
            this.exchange = exchange;
            path = exchange.getRequestURI().getRawPath();
            segments = Arrays.stream(path.substring(1).split("/"))
                    .map(s -> URLDecoder.decode(s.replace("+", "%2B"), StandardCharsets.UTF_8)).toArray(String[]::new);
            String query = exchange.getRequestURI().getRawQuery();
            if (query != null) {
                for (String pair : query.split("&")) {
                    int eq = pair.indexOf('=');
                    String key = eq < 0 ? pair : pair.substring(0, eq);
                    String value = eq < 0 ? "" : pair.substring(eq + 1);
                    params.put(URLDecoder.decode(key, StandardCharsets.UTF_8), URLDecoder.decode(value, StandardCharsets.UTF_8));
                }
            }
        }

        String param(String name) {
            return params.get(name);
        }

        int intParam(String name, int fallback) {
            String value = params.get(name);
            return value == null || value.isEmpty() ? fallback : Integer.parseInt(value);
        }

        /** Host name the client asked for (Host header without the port). */
        String host() {
            String host = exchange.getRequestHeaders().getFirst("Host");
            return host == null ? "" : host.replaceFirst(":\\d+$", "");
        }

        boolean is(String... expected) {
            if (segments.length != expected.length) return false;
            for (int i = 0; i < expected.length; i++) {
                if (expected[i] != null && !expected[i].equals(segments[i])) return false;
            }
            return true;
        }
    }

    private void handle(HttpExchange exchange) throws IOException {
        try {
            route(new Request(exchange));
        } catch (RuntimeException e) {
            send(exchange, 500, "text/plain", String.valueOf(e).getBytes(StandardCharsets.UTF_8));
        } finally {
            exchange.close();
        }
    }

    private void send(HttpExchange exchange, int status, String type, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        boolean head = "HEAD".equals(exchange.getRequestMethod());
        exchange.sendResponseHeaders(status, head ? -1 : body.length == 0 ? -1 : body.length);
        if (!head && body.length > 0) {
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        }
    }

    private void json(Request request, int status, Object value) throws IOException {
        send(request.exchange, status, "application/json; charset=utf-8", Json.write(value).getBytes(StandardCharsets.UTF_8));
    }

    private void notFound(Request request) throws IOException {
        json(request, 404, obj("error", obj("message", "not found: " + request.path, "code", 404)));
    }

    /** Sends the whole body, or the part a "Range: bytes=a-b" header asks for. */
    private void sendRanged(Request request, String type, byte[] body) throws IOException {
        HttpExchange exchange = request.exchange;
        exchange.getResponseHeaders().set("Accept-Ranges", "bytes");
        String range = exchange.getRequestHeaders().getFirst("Range");
        if (range == null || !range.startsWith("bytes=")) {
            send(exchange, 200, type, body);
            return;
        }
        // Only a single range is served; HTTP also allows a comma-separated list of ranges, which
        // this code does not split.
        String[] bounds = range.substring("bytes=".length()).split("-", 2);
        int length = body.length;
        int start = bounds[0].isEmpty() ? Math.max(0, length - Integer.parseInt(bounds[1])) : Integer.parseInt(bounds[0]);
        int end = bounds[0].isEmpty() || bounds[1].isEmpty() ? length - 1 : Math.min(Integer.parseInt(bounds[1]), length - 1);
        if (start >= length || start > end) {
            exchange.getResponseHeaders().set("Content-Range", "bytes */" + length);
            send(exchange, 416, type, new byte[0]);
            return;
        }
        exchange.getResponseHeaders().set("Content-Range", "bytes " + start + "-" + end + "/" + length);
        send(exchange, 206, type, Arrays.copyOfRange(body, start, end + 1));
    }

    // ---- routing ----

    private void route(Request r) throws IOException {
        List<String> songCatalogue = catalogue.songCatalogue(r.host());
        if (songCatalogue != null) {
            if (r.is("songs", "search")) {
                songSearch(r, songCatalogue);
            } else {
                notFound(r);
            }
            return;
        }
        String[] s = r.segments;
        if (r.is("search", null)) {
            catalogueSearch(r, s[1]);
        } else if (r.is("artist", null)) {
            Map<String, Object> artist = catalogue.find("artists", s[1]);
            json(r, 200, artist != null ? shapes.dzArtistWithAlbumCount(artist) : noData());
        } else if (r.is("artist", null, null)) {
            artistList(r, s[1], s[2]);
        } else if (r.is("album", null, "tracks")) {
            trackList(r, catalogue.find("albums", s[1]) == null ? null : catalogue.tracksWhere("album", s[1]));
        } else if (r.is("playlist", null, "tracks")) {
            Map<String, Object> playlist = catalogue.find("playlists", s[1]);
            trackList(r, playlist == null ? null : catalogue.tracks(list(playlist, "tracks")));
        } else if (r.is("radio", null, "tracks")) {
            Map<String, Object> radio = catalogue.find("radios", s[1]);
            trackList(r, radio == null ? null : catalogue.radioTracks(radio));
        } else if (r.is("radio", null)) {
            radios(r, s[1]);
        } else if (r.is("chart", "0", null)) {
            chart(r, s[2]);
        } else if (s[0].equals("v2")) {
            categories(r);
        } else if (r.is("tracks")) {
            soundCloudSearch(r);
        } else if (r.is("tracks", null, "stream")) {
            Map<String, Object> track = catalogue.find("tracks", s[1]);
            if (r.param("client_id") == null || r.param("client_id").isEmpty()) {
                json(r, 401, obj("errors", List.of(obj("error_message", "401 - Unauthorized"))));
            } else if (track == null) {
                notFound(r);
            } else {
                sendRanged(r, "audio/wav", catalogue.audio(track));
            }
        } else if (r.is(null, "rss", "topsongs", null, "json") && s[3].startsWith("limit=")) {
            topSongs(r, Integer.parseInt(s[3].substring("limit=".length())));
        } else if (r.is("suggest")) {
            suggestions(r);
        } else if (r.is("audio", null)) {
            Map<String, Object> track = catalogue.find("tracks", s[1]);
            if (track == null) notFound(r);
            else sendRanged(r, "audio/wav", catalogue.audio(track));
        } else if (r.is("images", null, null, null) && s[3].endsWith(".png")
                && IMAGE_SIZES.containsKey(s[3].substring(0, s[3].length() - 4))) {
            int colour = IMAGE_COLOURS[Math.floorMod((s[1] + "/" + s[2]).hashCode(), IMAGE_COLOURS.length)];
            send(r.exchange, 200, "image/png", png(IMAGE_SIZES.get(s[3].substring(0, s[3].length() - 4)), colour));
        } else {
            notFound(r);
        }
    }

    @SuppressWarnings("unchecked")
    private static List<String> list(Map<String, Object> item, String key) {
        return (List<String>) item.get(key);
    }

    // ---- Deezer-shaped catalogue (garlemex) ----

    private static Map<String, Object> noData() {
        return obj("error", obj("type", "DataException", "message", "no data", "code", 800));
    }

    /** A page of items after "index", at most "limit" (default 25), with total and next link. */
    private Map<String, Object> page(Request r, List<Map<String, Object>> items, Function<Map<String, Object>, Object> shape) {
        int limit = Math.max(0, r.intParam("limit", 25));
        int index = Math.max(0, r.intParam("index", 0));
        int from = Math.min(index, items.size());
        int to = (int) Math.min((long) from + limit, items.size());
        Map<String, Object> answer = obj("data", items.subList(from, to).stream().map(shape).collect(Collectors.toList()),
                "total", items.size());
        // Only a next link is added; Deezer's paged answers also carry a prev link once index is
        // past the start.
        if (to < items.size()) {
            Map<String, String> next = new HashMap<>(r.params);
            next.put("index", String.valueOf(to));
            answer.put("next", url + r.path + "?" + next.entrySet().stream()
                    .map(e -> e.getKey() + "=" + java.net.URLEncoder.encode(e.getValue(), StandardCharsets.UTF_8))
                    .collect(Collectors.joining("&")));
        }
        return answer;
    }

    private void catalogueSearch(Request r, String type) throws IOException {
        String q = r.param("q");
        switch (type) {
            case "artist":
                json(r, 200, page(r, Catalogue.search(catalogue.list("artists"), q, a -> str(a, "name")), shapes::dzArtistWithAlbumCount));
                break;
            case "album":
                json(r, 200, page(r, Catalogue.search(catalogue.list("albums"), q,
                        a -> str(a, "title") + " " + str(catalogue.artistOf(a), "name")), shapes::dzAlbum));
                break;
            case "playlist":
                json(r, 200, page(r, Catalogue.search(catalogue.list("playlists"), q, p -> str(p, "title")), shapes::dzPlaylist));
                break;
            default:
                notFound(r);
        }
    }

    private void artistList(Request r, String artistId, String list) throws IOException {
        if (catalogue.find("artists", artistId) == null) {
            json(r, 200, noData());
            return;
        }
        switch (list) {
            case "albums":
                json(r, 200, page(r, catalogue.list("albums").stream().filter(a -> artistId.equals(str(a, "artist")))
                        .collect(Collectors.toList()), shapes::dzAlbum));
                break;
            case "playlists":
                json(r, 200, page(r, catalogue.playlistsWithArtist(artistId), shapes::dzPlaylist));
                break;
            case "top": {
                List<Map<String, Object>> tracks = new ArrayList<>(catalogue.tracksWhere("artist", artistId));
                tracks.sort(Catalogue.byRank());
                trackList(r, tracks);
                break;
            }
            case "tracks":
                trackList(r, catalogue.tracksWhere("artist", artistId));
                break;
            default:
                notFound(r);
        }
    }

    private void trackList(Request r, List<Map<String, Object>> tracks) throws IOException {
        json(r, 200, tracks == null ? noData() : page(r, tracks, shapes::dzTrack));
    }

    private void chart(Request r, String kind) throws IOException {
        switch (kind) {
            case "artists":
                json(r, 200, page(r, catalogue.chart("artists"), shapes::dzArtist));
                break;
            case "albums":
                json(r, 200, page(r, catalogue.chart("albums"), shapes::dzAlbum));
                break;
            case "playlists":
                json(r, 200, page(r, catalogue.chart("playlists"), shapes::dzPlaylist));
                break;
            default:
                notFound(r);
        }
    }

    /** /radio/top: radios by their tracks' ranks; /radio/lists: all; /radio/genres: per genre, not paged. */
    private void radios(Request r, String which) throws IOException {
        switch (which) {
            case "top": {
                List<Map<String, Object>> radios = new ArrayList<>(catalogue.list("radios"));
                radios.sort(java.util.Comparator.comparingInt((Map<String, Object> radio) -> catalogue.radioTracks(radio)
                        .stream().mapToInt(t -> Catalogue.num(t, "rank")).sum()).reversed());
                json(r, 200, page(r, radios, shapes::dzRadio));
                break;
            }
            case "lists":
                json(r, 200, page(r, catalogue.list("radios"), shapes::dzRadio));
                break;
            case "genres": {
                List<Object> genres = new ArrayList<>();
                for (Map<String, Object> genre : catalogue.categories("genres")) {
                    List<Map<String, Object>> radios = catalogue.radiosOfGenre(str(genre, "id"));
                    if (!radios.isEmpty()) {
                        genres.add(obj("id", str(genre, "id"), "title", str(genre, "name"),
                                "radios", radios.stream().map(shapes::dzRadio).collect(Collectors.toList())));
                    }
                }
                json(r, 200, obj("data", genres));
                break;
            }
            default:
                notFound(r);
        }
    }

    // ---- category / playlist service (melrito) ----

    private void categories(Request r) throws IOException {
        String[] s = r.segments;
        List<Map<String, Object>> categories = s.length > 1 ? catalogue.categories(s[1]) : null;
        boolean full = "false".equals(r.param("basic"));
        if (categories == null) {
            notFound(r);
        } else if (s.length == 2) {
            json(r, 200, categories.stream().map(c -> shapes.category(c, false)).collect(Collectors.toList()));
        } else if (s.length == 3) {
            Map<String, Object> category = categories.stream().filter(c -> s[2].equals(str(c, "id"))).findFirst().orElse(null);
            if (category == null) notFound(r);
            else json(r, 200, shapes.category(category, full));
        } else if (s.length == 4 && s[2].equals("playlists")) {
            Map<String, Object> playlist = catalogue.find("playlists", s[3]);
            if (playlist == null) notFound(r);
            else json(r, 200, shapes.playlist(playlist, full));
        } else {
            notFound(r);
        }
    }

    // ---- SoundCloud ----

    /** /tracks?q=&genres=a,b&offset=&limit= (default 50), best ranked first; needs a client_id. */
    private void soundCloudSearch(Request r) throws IOException {
        if (r.param("client_id") == null || r.param("client_id").isEmpty()) {
            json(r, 401, obj("errors", List.of(obj("error_message", "401 - Unauthorized"))));
            return;
        }
        List<Map<String, Object>> tracks = catalogue.list("tracks");
        String q = r.param("q");
        if (q != null && !q.isEmpty()) {
            tracks = Catalogue.search(tracks, q, catalogue::trackText);
        }
        String genres = r.param("genres");
        if (genres != null && !genres.isEmpty()) {
            List<String> wanted = Arrays.stream(genres.toLowerCase(Locale.ROOT).split(",")).map(String::trim).collect(Collectors.toList());
            tracks = tracks.stream().filter(t -> wanted.contains(catalogue.genreOf(t))
                    || wanted.contains(catalogue.categoryName("genres", catalogue.genreOf(t)).toLowerCase(Locale.ROOT)))
                    .collect(Collectors.toList());
        }
        tracks = new ArrayList<>(tracks);
        tracks.sort(Catalogue.byRank());
        int offset = Math.min(Math.max(0, r.intParam("offset", 0)), tracks.size());
        int to = (int) Math.min((long) offset + Math.max(0, r.intParam("limit", 50)), tracks.size());
        json(r, 200, tracks.subList(offset, to).stream().map(shapes::scTrack).collect(Collectors.toList()));
    }

    // ---- song catalogues (teltavik family) ----

    private void songSearch(Request r, List<String> trackIds) throws IOException {
        List<Map<String, Object>> found = Catalogue.search(catalogue.tracks(trackIds), r.param("q"), catalogue::trackText);
        json(r, 200, obj("songs", found.stream().map(shapes::catalogueSong).collect(Collectors.toList())));
    }

    // ---- top-songs feed and mixer suggestions ----

    private void topSongs(Request r, int limit) throws IOException {
        List<Map<String, Object>> tracks = new ArrayList<>(catalogue.list("tracks"));
        tracks.sort(Catalogue.byRank());
        json(r, 200, obj("feed", obj("entry", tracks.subList(0, Math.min(Math.max(0, limit), tracks.size())).stream()
                .map(shapes::feedEntry).collect(Collectors.toList()))));
    }

    /**
     * Titles and names that begin with the typed text, or have a word that does: those that begin
     * with it first, then alphabetical; at most 10.
     */
    private void suggestions(Request r) throws IOException {
        String q = r.param("q") == null ? "" : r.param("q").trim().toLowerCase(Locale.ROOT);
        List<String> candidates = new ArrayList<>();
        catalogue.list("tracks").forEach(t -> candidates.add(str(t, "title")));
        catalogue.list("artists").forEach(a -> candidates.add(str(a, "name")));
        catalogue.list("albums").forEach(a -> candidates.add(str(a, "title")));
        List<Object> suggestions = q.isEmpty() ? List.of() : candidates.stream().distinct()
                .filter(c -> c.toLowerCase(Locale.ROOT).startsWith(q) || c.toLowerCase(Locale.ROOT).contains(" " + q))
                .sorted((a, b) -> {
                    boolean aFirst = a.toLowerCase(Locale.ROOT).startsWith(q), bFirst = b.toLowerCase(Locale.ROOT).startsWith(q);
                    return aFirst != bFirst ? (aFirst ? -1 : 1) : a.compareToIgnoreCase(b);
                })
                .limit(10).map(c -> obj("suggestion", c)).collect(Collectors.toList());
        json(r, 200, obj("suggest", obj("suggestions", suggestions)));
    }

    // ---- images ----

    /** A square PNG of one colour. */
    static byte[] png(int size, int rgb) throws IOException {
        ByteArrayOutputStream pixels = new ByteArrayOutputStream();
        try (DeflaterOutputStream deflater = new DeflaterOutputStream(pixels)) {
            byte[] row = new byte[1 + size * 3];
            for (int x = 0; x < size; x++) {
                row[1 + x * 3] = (byte) (rgb >> 16);
                row[2 + x * 3] = (byte) (rgb >> 8);
                row[3 + x * 3] = (byte) rgb;
            }
            for (int y = 0; y < size; y++) deflater.write(row);
        }
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        png.write(new byte[]{(byte) 0x89, 'P', 'N', 'G', '\r', '\n', 0x1a, '\n'});
        byte[] header = {0, 0, (byte) (size >> 8), (byte) size, 0, 0, (byte) (size >> 8), (byte) size, 8, 2, 0, 0, 0};
        chunk(png, "IHDR", header);
        chunk(png, "IDAT", pixels.toByteArray());
        chunk(png, "IEND", new byte[0]);
        return png.toByteArray();
    }

    private static void chunk(ByteArrayOutputStream out, String type, byte[] data) {
        byte[] typeBytes = type.getBytes(StandardCharsets.US_ASCII);
        writeInt(out, data.length);
        out.write(typeBytes, 0, 4);
        out.write(data, 0, data.length);
        CRC32 crc = new CRC32();
        crc.update(typeBytes);
        crc.update(data);
        writeInt(out, (int) crc.getValue());
    }

    private static void writeInt(ByteArrayOutputStream out, int value) {
        out.write(value >>> 24);
        out.write(value >>> 16);
        out.write(value >>> 8);
        out.write(value);
    }
}
