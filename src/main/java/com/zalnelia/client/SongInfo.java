/*
 * Parses a raw track title into a song name, a set of artist names and extra info strings. The
 * constructor first turns every " - " into %, then applies a split chosen by the type constant.
 * Next, the first matching NAME_PATTERNS entry moves a bracketed or trailing part into advInfo,
 * and setAsName keeps the text before any artist delimiter as the name. Artist text goes through
 * extractArtists, which rewrites every delimiter to # before collecting the pieces.
 */
package com.zalnelia.client;

import android.text.TextUtils;

import com.zalnelia.utils.StringUtils;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class SongInfo {
    private static final Pattern ARTIST_NAME_PATTERN_SOUNDCLOUD =
            Pattern.compile("^([^\\(%]+)%(.+)$");

    private static final Pattern ARTIST_NAME_PATTERN_ITUNES =
            Pattern.compile("^(.+)%(.+)$");

    private static final Pattern ARTIST_NAME_PATTERN_DEEZER =
            Pattern.compile("^(^[\\(\\[%~]+)");

    private static final String ARTIST_VIEW_DELIMITER = " & ";

    /**
     * Delimiters are ft, feat or vs followed by a dot or spaces, an & or x with spaces around it,
     * and commas. Matching ignores case, so " X " also splits.
     */
    private static final Pattern ARTIST_DELIMITER_PATTERN =
            Pattern.compile("((\\b(ft|feat|vs)(\\.|\\s+))|\\s+[&x]\\s+|\\s*[,]\\s*)", Pattern.CASE_INSENSITIVE);

    private static final Pattern ARTIST_COMMA = Pattern.compile("\\s*,\\s*");

    /**
     * Tried in order, and the first match wins: the first pattern splits at a remaining %, and the
     * second takes a bracketed part plus the text after it.
     */
    private static final Pattern[] NAME_PATTERNS = {
            Pattern.compile("^([^%]+)%(.+)"),
            Pattern.compile("^([^%\\(]+)\\((.+)\\)\\s*(.*)")
    };

    private static final String ARTIST_NAME_PARSE_DELIMITER = "%";
    private static final String ARTIST_PARSE_DELIMITER = "#";
    private static final Pattern ARTIST_PATTERN =
            Pattern.compile(ARTIST_PARSE_DELIMITER + "([^" + ARTIST_PARSE_DELIMITER + "\\(\\)\\[\\]\\{\\}]+)");

    public static final int TITLE_TYPE_SOUNDCLOUD = 0;
    public static final int TITLE_TYPE_ITUNES = 1;
    public static final int TITLE_TYPE_DEEZER = 2;
    public static final int TITLE_TYPE_4SHARED = 3;

    /**
     * A set, so repeated artists collapse into one, and the order of getArtists output is not
     * defined.
     */
    private HashSet<String> artists = new HashSet<>();
    private String name = null;
    private ArrayList<String> advInfo = new ArrayList<>();

    private void addAsArtist(String name, boolean useDelimiterPattern) {
        if (StringUtils.isEmpty(name)) return;
        final HashSet<String> parsedName = extractArtists(name, useDelimiterPattern);

        if (parsedName != null && parsedName.size() > 0) {
            artists.addAll(parsedName);
        }
    }

    /**
     * For example, "Song feat. Bo" sets the name "Song" and adds the artist "Bo". With false, the
     * text before the delimiter is not taken as an artist.
     */
    private void setAsName(String name) {
        if (!StringUtils.isEmpty(name)) {
            final Matcher m = ARTIST_DELIMITER_PATTERN.matcher(name);
            if (m.find()) {
                this.name = name.substring(0, m.start(1)).trim();
                addAsArtist(name, false);
            } else {
                this.name = name.trim();
            }
        }
    }

    private void setAsAdvInfo(String advInfo) {
        if (!StringUtils.isEmpty(advInfo)) {
            final Matcher m = ARTIST_DELIMITER_PATTERN.matcher(advInfo);
            if (m.find()) {
                this.advInfo.add(advInfo.substring(0, m.start(1)).trim());
                addAsArtist(advInfo, false);
            } else {
                this.advInfo.add(advInfo.trim());
            }
        }
    }

    public String getArtists() {
        return StringUtils.join(ARTIST_VIEW_DELIMITER, artists);
    }

    public String getName() {
        return name;
    }

    public void addArtist(final String name) {
        addAsArtist(name, true);
    }

    /**
     * For example, with addFirstGroupName true, "Ann feat. Bo, Cy" becomes "Ann # Bo#Cy", which
     * gives Ann, Bo and Cy. Empty input returns null, and a leading delimiter means no first-group
     * artist is added.
     */
    public static HashSet<String> extractArtists(String name, boolean addFirstGroupName) {
        if (StringUtils.isEmpty(name)) {
            return null;
        }

        name = ARTIST_DELIMITER_PATTERN.matcher(name).replaceAll(ARTIST_PARSE_DELIMITER);

        HashSet<String> artists = new HashSet<>();

        if (addFirstGroupName) {
            final int pos = name.indexOf(ARTIST_PARSE_DELIMITER);
            if (pos < 0) {
                // All name is artist name
                artists.add(name.trim());
            } else if (pos > 0) {
                // Has before part
                artists.add(name.substring(0, pos).trim());
            }
        }

        if (name.contains(ARTIST_PARSE_DELIMITER)) {
            // Each # starts a group that runs up to the next # or bracket, so this loop never
            // collects text inside brackets.
            final Matcher matcher = ARTIST_PATTERN.matcher(name);

            if (matcher.find()) {
                String group;
                do {
                    group = name.substring(matcher.start(1), matcher.end(1));
                    if (!StringUtils.isEmpty(group)) {
                        final String[] split = TextUtils.split(group, ARTIST_COMMA);
                        for (final String s : split) {
                            final String trimmed = s.trim();
                            if (!StringUtils.isEmpty(trimmed)) {
                                artists.add(trimmed);
                            }
                        }
                    }
                } while (matcher.find());
            }
        }

        return artists;
    }

    /**
     * Throws IllegalArgumentException for a type outside the four constants. Example with
     * TITLE_TYPE_SOUNDCLOUD: "Ann - Song (Live)" becomes "Ann%Song (Live)" and Ann is added as an
     * artist. The second name pattern then moves Live into advInfo, and the name becomes "Song".
     */
    public SongInfo(String uncleanedName, int type) {
        final String name = uncleanedName.replace(" - ", ARTIST_NAME_PARSE_DELIMITER);

        String nameString = name;

        switch (type) {
            // No source-specific split here; a remaining % is handled by the first name pattern,
            // so "A - B" gives the name A and the advInfo B.
            case TITLE_TYPE_4SHARED:
                break;
            case TITLE_TYPE_SOUNDCLOUD: {
                final Matcher m = ARTIST_NAME_PATTERN_SOUNDCLOUD.matcher(nameString);
                if (m.matches()) {
                    addAsArtist(m.group(1), true);
                    nameString = m.group(2);
                }
                break;
            }
            // The greedy first group splits at the last %, so the left part becomes the name and
            // the right part the artists.
            case TITLE_TYPE_ITUNES: {
                final Matcher m = ARTIST_NAME_PATTERN_ITUNES.matcher(nameString);
                if (m.matches()) {
                    nameString = m.group(1);
                    addAsArtist(m.group(2), true);
                }
                break;
            }
            case TITLE_TYPE_DEEZER: {
                final Matcher m = ARTIST_NAME_PATTERN_DEEZER.matcher(nameString);
                if (m.matches()) {
                    nameString = m.group(1);
                }
                break;
            }
            default: {
                throw new IllegalArgumentException("Wrong titleType: " + String.valueOf(type));
            }
        }

        for (final Pattern namePattern : NAME_PATTERNS) {
            final Matcher m = namePattern.matcher(nameString);
            if (m.matches()) { // all remaining groups are advanced info
                final int groupCount = m.groupCount();

                nameString = m.group(1);

                if (groupCount > 1) {
                    for (int i = 2; i <= groupCount; i++) {
                        setAsAdvInfo(m.group(i));
                    }
                }
                break;
            }
        }

        setAsName(nameString);
    }
}
