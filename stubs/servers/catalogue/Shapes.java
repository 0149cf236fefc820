/*
 * Each shaping method reads one catalogue item, looks up its artist, album, genre or tracks
 * through Catalogue, and returns a new JSON-ready map in one service's layout. Every image, audio,
 * stream and list URL is built on base, so a client sent one of these maps fetches its media and
 * follow-up lists from this server.
 */
package catalogue;

import static catalogue.Catalogue.num;
import static catalogue.Catalogue.str;
import static catalogue.Json.obj;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Part of the catalogue stand-in server: turns catalogue items into the JSON objects each outside
 * API answers with (Deezer-shaped catalogue, category/playlist service, SoundCloud tracks, song
 * catalogue songs, top-songs feed entries). URLs in them point back at this server.
 */
@SuppressWarnings("unchecked")
final class Shapes {

    private final Catalogue catalogue;
    private final String base;

    Shapes(Catalogue catalogue, String base) {
        this.catalogue = catalogue;
        this.base = base;
    }

    String image(String kind, String id, String size) {
        return base + "/images/" + kind + "/" + id + "/" + size + ".png";
    }

    String audioUrl(Map<String, Object> track) {
        return base + "/audio/" + str(track, "id");
    }

    private String slug(String text) {
        return text.toLowerCase().replaceAll("[^a-z0-9]+", "-").replaceAll("^-|-$", "");
    }

    // ---- Deezer-shaped catalogue (garlemex) ----

    private void pictures(Map<String, Object> map, String prefix, String kind, String id) {
        map.put(prefix, image(kind, id, "medium"));
        for (String size : new String[]{"small", "medium", "big", "xl"}) {
            map.put(prefix + "_" + size, image(kind, id, size));
        }
    }

    Map<String, Object> dzArtist(Map<String, Object> artist) {
        String id = str(artist, "id");
        Map<String, Object> map = obj("id", id, "name", str(artist, "name"),
                "tracklist", base + "/artist/" + id + "/top", "type", "artist");
        pictures(map, "picture", "artist", id);
        return map;
    }

    /** The artist itself and artist search rows carry the album count; chart and nested rows don't. */
    Map<String, Object> dzArtistWithAlbumCount(Map<String, Object> artist) {
        Map<String, Object> map = dzArtist(artist);
        String id = str(artist, "id");
        map.put("nb_album", (int) catalogue.list("albums").stream().filter(a -> id.equals(str(a, "artist"))).count());
        return map;
    }

    Map<String, Object> dzAlbum(Map<String, Object> album) {
        String id = str(album, "id");
        List<Map<String, Object>> tracks = catalogue.tracksWhere("album", id);
        Map<String, Object> map = obj("id", id, "title", str(album, "title"));
        pictures(map, "cover", "album", id);
        map.put("genre_id", str(album, "genre"));
        map.put("nb_tracks", tracks.size());
        // Deezer's public API gives an album's duration as a JSON number; here it is a string of
        // the summed track seconds.
        map.put("duration", String.valueOf(tracks.stream().mapToInt(catalogue::durationSeconds).sum()));
        map.put("tracklist", base + "/album/" + id + "/tracks");
        map.put("release_date", str(album, "release_date"));
        map.put("record_type", "album");
        map.put("type", "album");
        map.put("artist", dzArtist(catalogue.artistOf(album)));
        return map;
    }

    Map<String, Object> dzTrack(Map<String, Object> track) {
        String id = str(track, "id");
        Map<String, Object> album = catalogue.albumOf(track);
        Map<String, Object> albumShort = obj("id", str(album, "id"), "title", str(album, "title"),
                "tracklist", base + "/album/" + str(album, "id") + "/tracks", "type", "album");
        pictures(albumShort, "cover", "album", str(album, "id"));
        // Deezer's public API gives a track's duration and rank as JSON numbers; this stub sends
        // both as strings.
        return obj("id", id, "readable", true, "title", str(track, "title"), "title_short", str(track, "title"),
                "duration", String.valueOf(catalogue.durationSeconds(track)),
                "rank", String.valueOf(num(track, "rank")), "preview", audioUrl(track),
                "release_date", str(album, "release_date"),
                "artist", dzArtist(catalogue.artistOf(track)), "album", albumShort, "type", "track");
    }

    Map<String, Object> dzPlaylist(Map<String, Object> playlist) {
        String id = str(playlist, "id");
        Map<String, Object> map = obj("id", id, "title", str(playlist, "title"));
        pictures(map, "picture", "playlist", id);
        map.put("tracklist", base + "/playlist/" + id + "/tracks");
        map.put("user", obj("name", str(playlist, "user"), "type", "user"));
        map.put("type", "playlist");
        map.put("creation_date", str(playlist, "created") + " 00:00:00");
        map.put("nb_tracks", ((List<?>) playlist.get("tracks")).size());
        return map;
    }

    Map<String, Object> dzRadio(Map<String, Object> radio) {
        String id = str(radio, "id");
        Map<String, Object> map = obj("id", id, "title", str(radio, "title"));
        pictures(map, "picture", "radio", id);
        map.put("tracklist", base + "/radio/" + id + "/tracks");
        map.put("type", "radio");
        return map;
    }

    // ---- category / playlist service (melrito) ----

    private String lastModification(List<Map<String, Object>> playlists) {
        return playlists.stream().map(p -> str(p, "created")).max(String::compareTo).orElse("2020-01-01") + "T00:00:00";
    }

    Map<String, Object> category(Map<String, Object> category, boolean full) {
        String id = str(category, "id");
        List<Map<String, Object>> playlists = new ArrayList<>();
        for (String playlistId : (List<String>) category.get("playlists")) {
            playlists.add(catalogue.find("playlists", playlistId));
        }
        Map<String, Object> map = obj("Uid", id, "Name", str(category, "name"),
                "Image", "images/category/" + id + "/medium.png",
                "LastModification", lastModification(playlists), "Total", playlists.size());
        if (full) {
            List<Object> shaped = new ArrayList<>();
            for (Map<String, Object> playlist : playlists) shaped.add(playlist(playlist, false));
            map.put("Playlists", shaped);
        }
        return map;
    }

    Map<String, Object> playlist(Map<String, Object> playlist, boolean full) {
        List<Map<String, Object>> tracks = catalogue.tracks((List<String>) playlist.get("tracks"));
        Map<String, Object> map = obj("Uid", str(playlist, "id"), "Name", str(playlist, "title"),
                "Image", image("playlist", str(playlist, "id"), "medium"),
                "LastModification", str(playlist, "created") + "T00:00:00",
                "TotalDuration", tracks.stream().mapToInt(catalogue::durationSeconds).sum(),
                "Views", num(playlist, "views"), "Total", tracks.size(), "Likes", num(playlist, "likes"));
        if (full) {
            List<Object> songs = new ArrayList<>();
            for (Map<String, Object> track : tracks) songs.add(song(track));
            map.put("Songs", songs);
        }
        return map;
    }

    /** A playlist song streams from SoundCloud: its ResourceUniqueId is the SoundCloud track id. */
    private Map<String, Object> song(Map<String, Object> track) {
        Map<String, Object> scTrack = scTrack(track);
        String artist = str(catalogue.artistOf(track), "name");
        return obj("Uid", str(track, "id"), "SoundCloudSong", "true", "ResourceUniqueId", str(track, "id"),
                "CoverUrl", scTrack.get("artwork_url"), "StreamUrl", scTrack.get("stream_url"),
                "ArtistName", artist, "SongName", str(track, "title"), "Title", artist + " - " + str(track, "title"),
                "LastModification", str(catalogue.albumOf(track), "release_date") + "T00:00:00",
                "SongUrl", scTrack.get("permalink_url"), "UploaderUrl", ((Map<String, Object>) scTrack.get("user")).get("permalink_url"),
                "DurationInSeconds", catalogue.durationSeconds(track));
    }

    // ---- SoundCloud ----

    Map<String, Object> scTrack(Map<String, Object> track) {
        String id = str(track, "id");
        Map<String, Object> artist = catalogue.artistOf(track);
        String userLink = slug(str(artist, "name"));
        Map<String, Object> user = obj("id", Long.valueOf(str(artist, "id")), "kind", "user",
                "username", str(artist, "name"), "permalink", userLink, "permalink_url", base + "/" + userLink,
                "avatar_url", image("artist", str(artist, "id"), "small"));
        String permalink = slug(str(track, "title"));
        return obj("id", Long.valueOf(id), "kind", "track", "user_id", user.get("id"), "user", user,
                "title", str(track, "title"), "permalink", permalink, "permalink_url", base + "/" + userLink + "/" + permalink,
                "artwork_url", image("album", str(track, "album"), "big"),
                "duration", catalogue.durationSeconds(track) * 1000L, "genre", catalogue.categoryName("genres", catalogue.genreOf(track)),
                "streamable", true, "stream_url", base + "/tracks/" + id + "/stream",
                "original_content_size", catalogue.audioSize(track), "favoritings_count", num(track, "rank"));
    }

    // ---- song catalogues (teltavik family) ----

    Map<String, Object> catalogueSong(Map<String, Object> track) {
        return obj("id", str(track, "id"), "song", str(track, "title"), "artist", str(catalogue.artistOf(track), "name"),
                "album", str(catalogue.albumOf(track), "title"), "duration", catalogue.durationSeconds(track),
                "bitrate", catalogue.bitrateKbps(track), "image1", image("album", str(track, "album"), "medium"),
                "mp3", audioUrl(track));
    }

    // ---- top-songs feed ----

    Map<String, Object> feedEntry(Map<String, Object> track) {
        String artist = str(catalogue.artistOf(track), "name");
        String genre = catalogue.genreOf(track);
        List<Object> images = new ArrayList<>();
        for (String size : new String[]{"small", "medium", "big"}) {
            images.add(obj("label", image("album", str(track, "album"), size)));
        }
        // The public top-songs feed's id label is the song's store page link, and its entries also
        // carry fields such as link, price, release date and content type. Here the id label is
        // this server's audio URL, and those fields are left out.
        return obj("im:name", obj("label", str(track, "title")),
                "im:image", images,
                "im:collection", obj("im:name", obj("label", str(catalogue.albumOf(track), "title"))),
                "im:artist", obj("label", artist),
                "title", obj("label", str(track, "title") + " - " + artist),
                "id", obj("label", audioUrl(track), "attributes", obj("im:id", str(track, "id"))),
                "category", obj("attributes", obj("im:id", genre, "term", catalogue.categoryName("genres", genre),
                        "label", catalogue.categoryName("genres", genre))));
    }
}
