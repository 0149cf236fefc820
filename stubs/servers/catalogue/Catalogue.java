package catalogue;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.function.Function;
import java.util.stream.Collectors;

/**
 * Part of the catalogue stand-in server: the small music catalogue it answers from, read from
 * stubs/data/catalogue/catalogue.json (artists, albums, tracks, playlists, categories, radios and
 * the track lists of the three song catalogues) plus one short audio file per track in audio/.
 */
@SuppressWarnings("unchecked")
final class Catalogue {

    private final Map<String, Object> root;
    private final Path audioDir;

    Catalogue(Path dataDir) throws IOException {
        root = (Map<String, Object>) Json.parse(new String(Files.readAllBytes(dataDir.resolve("catalogue.json")),
                StandardCharsets.UTF_8));
        audioDir = dataDir.resolve("audio");
    }

    static String str(Map<String, Object> item, String key) {
        Object value = item.get(key);
        return value == null ? null : value.toString();
    }

    static int num(Map<String, Object> item, String key) {
        Object value = item.get(key);
        return value == null ? 0 : ((Number) value).intValue();
    }

    List<Map<String, Object>> list(String key) {
        return (List<Map<String, Object>>) root.get(key);
    }

    Map<String, Object> find(String key, String id) {
        for (Map<String, Object> item : list(key)) {
            if (item.get("id").equals(id)) return item;
        }
        return null;
    }

    /** Categories of one kind (trendings, genres, moods), or null for an unknown kind. */
    List<Map<String, Object>> categories(String kind) {
        return ((Map<String, List<Map<String, Object>>>) root.get("categories")).get(kind);
    }

    /** Track ids of the song catalogue served under this host name, or null. */
    List<String> songCatalogue(String host) {
        return ((Map<String, List<String>>) root.get("song_catalogues")).get(host);
    }

    List<Map<String, Object>> tracks(List<String> ids) {
        return ids.stream().map(id -> find("tracks", id)).collect(Collectors.toList());
    }

    List<Map<String, Object>> tracksWhere(String key, String value) {
        return list("tracks").stream().filter(t -> value.equals(str(t, key))).collect(Collectors.toList());
    }

    Map<String, Object> artistOf(Map<String, Object> item) {
        return find("artists", str(item, "artist"));
    }

    Map<String, Object> albumOf(Map<String, Object> track) {
        return find("albums", str(track, "album"));
    }

    String genreOf(Map<String, Object> track) {
        return str(albumOf(track), "genre");
    }

    /** Name of a genre or mood from the categories, e.g. "pop" gives "Pop". */
    String categoryName(String kind, String id) {
        for (Map<String, Object> category : categories(kind)) {
            if (category.get("id").equals(id)) return str(category, "name");
        }
        return id;
    }

    List<Map<String, Object>> radiosOfGenre(String genre) {
        return list("radios").stream().filter(r -> genre.equals(str(r, "genre"))).collect(Collectors.toList());
    }

    List<Map<String, Object>> radioTracks(Map<String, Object> radio) {
        return list("tracks").stream().filter(t -> str(radio, "genre").equals(genreOf(t)))
                .sorted(byRank()).collect(Collectors.toList());
    }

    /** Playlists holding at least one track of the artist. */
    List<Map<String, Object>> playlistsWithArtist(String artistId) {
        return list("playlists").stream()
                .filter(p -> tracks((List<String>) p.get("tracks")).stream().anyMatch(t -> artistId.equals(str(t, "artist"))))
                .collect(Collectors.toList());
    }

    /** An artist's or album's rank is the sum of its tracks' ranks; a playlist's is its likes. */
    int rank(String kind, Map<String, Object> item) {
        switch (kind) {
            case "artists": return tracksWhere("artist", str(item, "id")).stream().mapToInt(t -> num(t, "rank")).sum();
            case "albums": return tracksWhere("album", str(item, "id")).stream().mapToInt(t -> num(t, "rank")).sum();
            case "playlists": return num(item, "likes");
            default: return num(item, "rank");
        }
    }

    List<Map<String, Object>> chart(String kind) {
        List<Map<String, Object>> items = new ArrayList<>(list(kind));
        items.sort(Comparator.comparingInt((Map<String, Object> item) -> rank(kind, item)).reversed());
        return items;
    }

    static Comparator<Map<String, Object>> byRank() {
        return Comparator.comparingInt((Map<String, Object> t) -> num(t, "rank")).reversed();
    }

    /**
     * Items whose text (from the given function) holds every word of the query, case-insensitive;
     * an empty query matches nothing.
     */
    static List<Map<String, Object>> search(List<Map<String, Object>> items, String query,
                                            Function<Map<String, Object>, String> text) {
        List<String> words = words(query);
        if (words.isEmpty()) return new ArrayList<>();
        return items.stream().filter(item -> {
            String haystack = text.apply(item).toLowerCase(Locale.ROOT);
            return words.stream().allMatch(haystack::contains);
        }).collect(Collectors.toList());
    }

    private static List<String> words(String query) {
        if (query == null) return new ArrayList<>();
        return Arrays.stream(query.toLowerCase(Locale.ROOT).split("[^\\p{L}\\p{N}]+"))
                .filter(w -> !w.isEmpty()).collect(Collectors.toList());
    }

    /** Track text searched by the song searches: title, artist and album. */
    String trackText(Map<String, Object> track) {
        return str(track, "title") + " " + str(artistOf(track), "name") + " " + str(albumOf(track), "title");
    }

    byte[] audio(Map<String, Object> track) throws IOException {
        return Files.readAllBytes(audioDir.resolve(str(track, "audio")));
    }

    /** Bytes per second of the track's WAV file (header field at offset 28). */
    private int byteRate(Map<String, Object> track) throws IOException {
        return ByteBuffer.wrap(audio(track), 28, 4).order(ByteOrder.LITTLE_ENDIAN).getInt();
    }

    /** Whole seconds of audio, at least 1. */
    int durationSeconds(Map<String, Object> track) {
        try {
            return Math.max(1, (audio(track).length - 44) / byteRate(track));
        } catch (IOException e) {
            return 0;
        }
    }

    int bitrateKbps(Map<String, Object> track) {
        try {
            return byteRate(track) * 8 / 1000;
        } catch (IOException e) {
            return 0;
        }
    }

    long audioSize(Map<String, Object> track) {
        try {
            return Files.size(audioDir.resolve(str(track, "audio")));
        } catch (IOException e) {
            return 0;
        }
    }
}
