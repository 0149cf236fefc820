package cloud;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.Reader;
import java.net.URLConnection;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;
import java.util.TreeMap;
import java.util.TreeSet;
import java.util.stream.Collectors;
import java.util.stream.Stream;

/**
 * Part of the cloud account service stand-in (see CloudServer): what the service holds, in memory.
 * Accounts come from accounts.properties ("&lt;account id&gt;.&lt;field&gt;"), each account's
 * folders and files from the tree under home/&lt;account id&gt;/, the remote properties from
 * settings.properties. Uploads, new folders and tokens live until the server stops.
 */
final class CloudStore {

    /** An error reply: HTTP status and the service's additional code. */
    static final class ApiError extends RuntimeException {
        final int status;
        final int code;

        ApiError(int status, int code, String message) {
            super(message);
            this.status = status;
            this.code = code;
        }
    }

    static final class Account {
        String id, email, passwordMd5, firstName, lastName, plan, allowSearch, google, facebook;
        long totalSpace, uploadSizeLimit;
        String rootFolderId;
        Date lastLogin;
    }

    static final class Folder {
        String id, ownerId, parentId, name, description;
        Date modified;
    }

    static final class StoredFile {
        String id, ownerId, parentId, name, mimeType, md5;
        long size;
        Date modified;
        final ByteArrayOutputStream bytes = new ByteArrayOutputStream();

        boolean complete() {
            return bytes.size() == size;
        }
    }

    static final class Token {
        String token, secret, accountId;

        /** The form the SDK keeps and signs with: oauth_token=..&oauth_token_secret=.. */
        String asString() {
            return "oauth_token=" + token + "&oauth_token_secret=" + secret;
        }
    }

    private static final SecureRandom RANDOM = new SecureRandom();

    /** Search categories of the API (1 music .. 8 mobile); 1-3 by MIME type, the rest by extension. */
    private static final Map<String, String> CATEGORY_TYPES = Map.of("1", "audio/", "2", "video/", "3", "image/");
    private static final Map<String, List<String>> CATEGORY_EXTENSIONS = Map.of(
            "4", List.of("zip", "rar", "7z", "gz", "tar"),
            "5", List.of("pdf", "doc", "docx", "xls", "xlsx", "ppt", "txt", "epub", "fb2"),
            "6", List.of("exe", "msi", "dmg"),
            "7", List.of("html", "htm"),
            "8", List.of("apk", "jar"));

    private final Map<String, Account> accounts = new LinkedHashMap<>();
    private final Map<String, Folder> folders = new LinkedHashMap<>();
    private final Map<String, StoredFile> files = new LinkedHashMap<>();
    private final Map<String, Token> tokens = new HashMap<>();
    final Map<String, String> settings = new TreeMap<>();

    static CloudStore load(Path data) throws IOException {
        final CloudStore store = new CloudStore();
        final Properties props = read(data.resolve("accounts.properties"));
        final TreeSet<String> ids = props.stringPropertyNames().stream()
                .map(key -> key.substring(0, key.indexOf('.')))
                .collect(Collectors.toCollection(TreeSet::new));
        for (String id : ids) {
            final Account account = new Account();
            account.id = id;
            account.email = props.getProperty(id + ".email");
            account.passwordMd5 = md5(props.getProperty(id + ".password").getBytes(StandardCharsets.UTF_8));
            account.firstName = props.getProperty(id + ".firstName");
            account.lastName = props.getProperty(id + ".lastName");
            account.plan = props.getProperty(id + ".plan", "FREE");
            account.allowSearch = props.getProperty(id + ".allowSearch", "enabled");
            account.google = props.getProperty(id + ".google");
            account.facebook = props.getProperty(id + ".facebook");
            account.totalSpace = Long.parseLong(props.getProperty(id + ".totalSpace"));
            account.uploadSizeLimit = Long.parseLong(props.getProperty(id + ".uploadSizeLimit"));
            store.accounts.put(id, account);

            final Folder root = store.addFolder(id, null, "", null, seedId(id, "/"));
            account.rootFolderId = root.id;
            final Path home = data.resolve("home").resolve(id);
            if (Files.isDirectory(home)) {
                store.loadTree(account, home, root, "/");
            }
        }
        read(data.resolve("settings.properties")).forEach((k, v) -> store.settings.put((String) k, (String) v));
        return store;
    }

    private void loadTree(Account account, Path dir, Folder folder, String path) throws IOException {
        final List<Path> entries;
        try (Stream<Path> list = Files.list(dir)) {
            entries = list.sorted().collect(Collectors.toList());
        }
        for (Path entry : entries) {
            final String name = entry.getFileName().toString();
            final String entryPath = path + name;
            if (Files.isDirectory(entry)) {
                final Folder child = addFolder(account.id, folder.id, name, null, seedId(account.id, entryPath + "/"));
                loadTree(account, entry, child, entryPath + "/");
            } else {
                final byte[] bytes = Files.readAllBytes(entry);
                final StoredFile file = addFile(account.id, folder.id, name, bytes.length, seedId(account.id, entryPath));
                file.bytes.write(bytes);
                file.md5 = md5(bytes);
            }
        }
    }

    private static Properties read(Path file) throws IOException {
        final Properties props = new Properties();
        try (Reader reader = Files.newBufferedReader(file, StandardCharsets.UTF_8)) {
            props.load(reader);
        }
        return props;
    }

    // ==========================================
    // Accounts and tokens
    // ==========================================

    synchronized Account account(String id) {
        return accounts.get(id);
    }

    synchronized Token token(String token) {
        return tokens.get(token);
    }

    /** Login with e-mail and the MD5 of the password. */
    synchronized Token login(String email, String passwordMd5) {
        for (Account account : accounts.values()) {
            if (account.email.equalsIgnoreCase(email) && account.passwordMd5.equalsIgnoreCase(passwordMd5)) {
                return issueToken(account);
            }
        }
        throw new ApiError(401, 0, "Wrong login or password");
    }

    /**
     * Token exchange: a Google ID token or Facebook access token that an account is linked with, or
     * a token string this service issued before (AccessToken).
     */
    synchronized Token exchange(String service, String socialToken) {
        if ("AccessToken".equals(service)) {
            final String token = formValue(socialToken, "oauth_token");
            final Token known = token != null ? tokens.get(token) : null;
            if (known != null) {
                return issueToken(accounts.get(known.accountId));
            }
        } else {
            for (Account account : accounts.values()) {
                final String linked = "Google".equals(service) ? account.google
                        : "Facebook".equals(service) ? account.facebook : null;
                if (linked != null && linked.equals(socialToken)) {
                    return issueToken(account);
                }
            }
        }
        throw new ApiError(401, 0, "Token of " + service + " is not accepted");
    }

    private Token issueToken(Account account) {
        final Token token = new Token();
        token.token = randomHex(16);
        token.secret = randomHex(20);
        token.accountId = account.id;
        tokens.put(token.token, token);
        account.lastLogin = new Date();
        return token;
    }

    private static String formValue(String form, String name) {
        for (String pair : form.split("&")) {
            if (pair.startsWith(name + "=")) {
                return pair.substring(name.length() + 1);
            }
        }
        return null;
    }

    synchronized long usedSpace(String accountId) {
        return files.values().stream().filter(f -> f.ownerId.equals(accountId)).mapToLong(f -> f.size).sum();
    }

    // ==========================================
    // Folders and files
    // ==========================================

    synchronized Folder folder(String id) {
        final Folder folder = folders.get(id);
        if (folder == null) {
            throw new ApiError(404, 0, "Folder not found");
        }
        return folder;
    }

    synchronized List<Folder> children(String folderId) {
        return folders.values().stream().filter(f -> folderId.equals(f.parentId)).collect(Collectors.toList());
    }

    /** Files of the folder whose upload has finished. */
    synchronized List<StoredFile> filesIn(String folderId) {
        return files.values().stream().filter(f -> f.parentId.equals(folderId) && f.complete())
                .collect(Collectors.toList());
    }

    synchronized String path(Folder folder) {
        return folder.parentId == null ? "/" : path(folders.get(folder.parentId)) + folder.name + "/";
    }

    synchronized Folder createFolder(String ownerId, String parentId, String name, String description) {
        final Folder parent = folders.get(parentId);
        if (parent == null) {
            throw new ApiError(400, 402, "Parent folder not found or not given");
        }
        checkOwner(parent.ownerId, ownerId);
        if (name == null || name.trim().isEmpty()) {
            throw new ApiError(400, 0, "Folder name is empty");
        }
        for (Folder child : children(parentId)) {
            if (child.name.equalsIgnoreCase(name)) {
                throw new ApiError(403, 201, "Folder '" + name + "' already exists");
            }
        }
        return addFolder(ownerId, parentId, name, description, newId());
    }

    synchronized StoredFile file(String id) {
        final StoredFile file = files.get(id);
        if (file == null || !file.complete()) {
            throw new ApiError(404, 0, "File not found");
        }
        return file;
    }

    synchronized void deleteFile(String ownerId, String id) {
        checkOwner(file(id).ownerId, ownerId);
        files.remove(id);
    }

    synchronized StoredFile startUpload(Account owner, String folderId, String name, long size) {
        final Folder folder = folders.get(folderId);
        if (folder == null) {
            throw new ApiError(400, 402, "Folder not found or not given");
        }
        checkOwner(folder.ownerId, owner.id);
        if (name == null || name.trim().isEmpty() || size <= 0) {
            throw new ApiError(400, 0, "Name and size are required");
        }
        if (size > owner.uploadSizeLimit) {
            throw new ApiError(403, 101, "File is larger than the upload size limit");
        }
        if (size > owner.totalSpace - usedSpace(owner.id)) {
            throw new ApiError(403, 100, "Not enough free space");
        }
        return addFile(owner.id, folderId, name, size, newId());
    }

    /** An upload's file, whether its bytes have all arrived or not, for its owner. */
    synchronized StoredFile upload(String ownerId, String id) {
        final StoredFile file = files.get(id);
        if (file == null) {
            throw new ApiError(404, 0, "Upload not found");
        }
        checkOwner(file.ownerId, ownerId);
        return file;
    }

    /** Stores the bytes first..last of total; they must follow the bytes held. */
    synchronized void putChunk(StoredFile file, long first, long last, long total, byte[] chunk) {
        final long held = file.bytes.size();
        if (first < held) {
            throw new ApiError(403, 502, "Chunk was uploaded already");
        }
        if (first > held || total != file.size || last >= total || chunk.length != last - first + 1) {
            throw new ApiError(400, 0, "Content-Range does not fit the upload");
        }
        file.bytes.write(chunk, 0, chunk.length);
        if (file.complete()) {
            file.md5 = md5(file.bytes.toByteArray());
            file.modified = new Date();
        }
    }

    /** Files that may be found: finished, of accounts that allow search, all query words in the name. */
    synchronized List<StoredFile> search(String query, String category) {
        final List<StoredFile> result = new ArrayList<>();
        for (StoredFile file : files.values()) {
            if (file.complete() && "enabled".equals(accounts.get(file.ownerId).allowSearch)
                    && matches(file.name, query) && inCategory(file, category)) {
                result.add(file);
            }
        }
        return result;
    }

    static boolean matches(String name, String query) {
        if (query == null) {
            return true;
        }
        final String lower = name.toLowerCase(Locale.ROOT);
        for (String word : query.toLowerCase(Locale.ROOT).split("\\s+")) {
            if (!lower.contains(word)) {
                return false;
            }
        }
        return true;
    }

    private static boolean inCategory(StoredFile file, String category) {
        if (category == null || category.isEmpty() || "0".equals(category)) {
            return true;
        }
        final String type = CATEGORY_TYPES.get(category);
        if (type != null) {
            return file.mimeType.startsWith(type);
        }
        final String name = file.name.toLowerCase(Locale.ROOT);
        final String extension = name.substring(name.lastIndexOf('.') + 1);
        return CATEGORY_EXTENSIONS.getOrDefault(category, List.of()).contains(extension);
    }

    private static void checkOwner(String ownerId, String callerId) {
        if (!ownerId.equals(callerId)) {
            throw new ApiError(403, 303, "Access denied");
        }
    }

    private Folder addFolder(String ownerId, String parentId, String name, String description, String id) {
        final Folder folder = new Folder();
        folder.id = id;
        folder.ownerId = ownerId;
        folder.parentId = parentId;
        folder.name = name;
        folder.description = description;
        folder.modified = new Date();
        folders.put(id, folder);
        return folder;
    }

    private StoredFile addFile(String ownerId, String folderId, String name, long size, String id) {
        final StoredFile file = new StoredFile();
        file.id = id;
        file.ownerId = ownerId;
        file.parentId = folderId;
        file.name = name;
        file.size = size;
        final String type = URLConnection.guessContentTypeFromName(name);
        file.mimeType = type != null ? type : "application/octet-stream";
        file.modified = new Date();
        files.put(id, file);
        return file;
    }

    /** Ids of the seed tree stay the same from run to run. */
    private static String seedId(String accountId, String path) {
        return md5((accountId + ":" + path).getBytes(StandardCharsets.UTF_8)).substring(0, 10);
    }

    private String newId() {
        String id;
        do {
            id = randomHex(5);
        } while (folders.containsKey(id) || files.containsKey(id));
        return id;
    }

    private static String randomHex(int bytes) {
        final byte[] b = new byte[bytes];
        RANDOM.nextBytes(b);
        return hex(b);
    }

    static String md5(byte[] bytes) {
        try {
            return hex(MessageDigest.getInstance("MD5").digest(bytes));
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    private static String hex(byte[] bytes) {
        final StringBuilder sb = new StringBuilder();
        for (byte b : bytes) {
            sb.append(String.format("%02x", b));
        }
        return sb.toString();
    }
}
