/*
 * Conversion helpers: a shared Gson instance, extraction of JSON values, duration text to
 * milliseconds, string-to-number parsing that falls back to defaults, clock-style time text, dp to
 * pixels, UUID validation, a combined hash of several objects, cleanup of search queries, an
 * Integer comparator, and enum lookup by name or by index. parseTimeDuration relies on PATTERN and
 * parseInt, and the enum-by-index methods leave bounds handling to ArrayUtils.
 */
package com.zalnelia.utils;

import android.content.Context;
import android.util.TypedValue;

import com.google.gson.Gson;
import com.lanvilor.sdk.client.GsonFactory;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONException;
import org.json.JSONObject;

public class ConvertUtils {
    private static final String TAG = "ConvertUtils";
    /**
     * Optional day, hour, minute and second parts, in that fixed order, each a number followed by
     * its unit letter, with optional whitespace between them; groups 2, 4, 6 and 8 hold the
     * numbers.
     */
    private final static Pattern PATTERN = Pattern.compile("((\\d+)d)?\\s*((\\d+)h)?\\s*((\\d+)m)?\\s*((\\d+)s)?");
    private final static Gson gson = GsonFactory.getInstance();

    public static Gson getGson() {
        return gson;
    }

    /**
     * Collects getString of every top-level key in key iteration order; a JSONException prints a
     * stack trace and returns whatever was gathered up to that point.
     */
    public static List<String> getGsonValues(String gsonJson) {
        List<String> result = new ArrayList<>();
        try {
            JSONObject jsonObject = new JSONObject(gsonJson);
            Iterator<String> iter = jsonObject.keys();
            while (iter.hasNext()) {
                result.add(jsonObject.getString(iter.next()));
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return result;
    }

    /**
     * "1h 30m" yields hours 1 and minutes 30, so the result is 3600000 + 1800000 = 5400000;
     * missing parts count as 0. Empty input, text that does not match the pattern, or a number too
     * large for int returns defaultValue.
     */
    public static long parseTimeDuration(String timeDuration, long defaultValue) {
        if (!StringUtils.isEmpty(timeDuration)) {
            Matcher m = PATTERN.matcher(timeDuration);
            if (m.matches()) {
                try {
                    int days = parseInt(m.group(2));
                    int hours = parseInt(m.group(4));
                    int minutes = parseInt(m.group(6));
                    int seconds = parseInt(m.group(8));
                    return TimeUnit.DAYS.toMillis(days) + TimeUnit.HOURS.toMillis(hours) + TimeUnit.MINUTES.toMillis(minutes) + TimeUnit.SECONDS.toMillis(seconds);
                } catch (Exception e) {
                    Log.w(TAG, e.getMessage(), e);
                }

                return defaultValue;
            }
        }

        return defaultValue;
    }

    /**
     * Null, empty or non-numeric text returns defaultVal; strToInt and strToFloat below follow the
     * same rule.
     */
    public static long strToLong(final String str, final long defaultVal) {
        long result = defaultVal;

        if (!StringUtils.isEmpty(str)) {
            try {
                result = Long.parseLong(str);
            } catch (NumberFormatException e) {
                result = defaultVal;
            }
        }
        return result;
    }

    public static int strToInt(String str, int defaultVal) {
        int result = defaultVal;

        if (!StringUtils.isEmpty(str)) {
            try {
                result = Integer.parseInt(str);
            } catch (NumberFormatException e) {
                result = defaultVal;
            }
        }
        return result;
    }

    public static float strToFloat(String str, float defaultVal) {
        float result = defaultVal;

        if (!StringUtils.isEmpty(str)) {
            try {
                result = Float.parseFloat(str);
            } catch (NumberFormatException e) {
                result = defaultVal;
            }
        }
        return result;
    }

    /**
     * Null maps to 0, but any other non-numeric text throws NumberFormatException, which
     * parseTimeDuration catches.
     */
    public static int parseInt(String str) {
        return str != null ? Integer.parseInt(str) : 0;
    }

    /**
     * Minutes and seconds always have two digits, and hours appear only when non-zero, without
     * padding: 65 gives "01:05" and 3725 gives "1:02:05".
     */
    public static String secondsToTime(int timeSeconds) {
        if (timeSeconds < 0) {
            return "--:--";
        }
        int sec = timeSeconds % 60;
        int min = (timeSeconds / 60) % 60;
        int hour = timeSeconds / (60 * 60);

        String time = formatTimeItem(min) + ":" + formatTimeItem(sec);
        if (hour > 0) {
            time = hour + ":" + time;
        }

        return time;
    }

    private static String formatTimeItem(int timeItem) {
        String formattedTimeItem;

        if (timeItem < 10) {
            formattedTimeItem = "0" + timeItem;
        } else {
            formattedTimeItem = String.valueOf(timeItem);
        }

        return formattedTimeItem;
    }

    /**
     * Scales by the display density of the given context's resources; at density 2.0, 16 dp
     * becomes 32 px.
     */
    public static float dpToPx(Context context, float dp) {
        return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,
                dp, context.getResources().getDisplayMetrics());
    }

    /**
     * The length check comes first because UUID.fromString also accepts shorter, non-canonical
     * forms; only strings of 36 characters that also parse count as valid.
     */
    public static boolean isCorrectUuid(String uuidStr) {
        if (uuidStr != null && uuidStr.length() == 36) {
            try {
                UUID.fromString(uuidStr);
                return true;
            } catch (Exception e) {
                return false;
            }
        } else {
            return false;
        }
    }

    /**
     * Folds argument hashes as result * 31 + hash, with null counted as 0, and then takes the
     * absolute value; hashes 1 and 2 give 1 * 31 + 2 = 33.
     */
    public static long getHashCode(Object... o) {
        final int prime = 31;
        long result = 0;
        for (Object arg : o) {
            result = result * prime + (arg != null ? arg.hashCode() : 0);
        }

        return Math.abs(result);
    }

    /**
     * Inside the character class the parentheses are literal, so each run of characters other than
     * letters, decimal digits, hyphens and parentheses becomes one space, and the result is then
     * trimmed; "rock & roll!!" becomes "rock roll". Null or empty input returns "".
     */
    public static String normalizeQuery(String query) {
        String result = query;
        if (!StringUtils.isEmpty(result)) {
            result = result.replaceAll("[^(\\p{L}\\p{Nd}\\-)]+", " ");
            result = result.replaceAll("\\s{2,}", " ");
            result = result.trim();
        }
        return StringUtils.isEmpty(result) ? "" : result;
    }

    /**
     * Orders Integer values in ascending order and tests equality with equals, not by reference.
     */
    public static Comparator<Integer> compareInt() {
        return (input1, input2) -> {
            if (input1 < input2) {
                return -1;
            } else if (input1.equals(input2)) {
                return 0;
            } else {
                return 1;
            }
        };
    }

    public static <E> E getEnumByName(String name, Class<E> enumClass) {
        return getEnumByName(name, enumClass, null);
    }

    /**
     * Matches each constant's toString without regard to case and takes the first hit. A miss is
     * logged. A miss, a null name or a class that is not an enum returns defaultValue.
     */
    public static <E> E getEnumByName(String name, Class<E> enumClass, E defaultValue) {
        E result = null;
        if (name != null && enumClass.isEnum()) {
            for (E e : enumClass.getEnumConstants()) {
                if (StringUtils.equalsIgnoreCase(e.toString(), name)) {
                    result = e;
                    break;
                }
            }
            if (result == null) {
                Log.w(TAG, "Not found Enum for name: ", name, "; Enum class: ", enumClass.getName());
            }
        }
        return result == null ? defaultValue : result;
    }

    /**
     * Throws IllegalArgumentException when ArrayUtils finds no constant at idx; the overload below
     * returns defValue instead.
     */
    public static <E extends Enum> E getEnumByInt(Class<E> enumClass, int idx) {
        E item = ArrayUtils.getItemByIdx(enumClass.getEnumConstants(), idx);
        if (item == null) {
            throw new IllegalArgumentException("Can not find value for index=" + idx);
        } else {
            return item;
        }
    }

    public static <E extends Enum> E getEnumByInt(Class<E> enumClass, int idx, E defValue) {
        E[] enums = enumClass.getEnumConstants();
        return ArrayUtils.getItemByIdx(enums, idx, defValue);
    }

    public static <E extends Enum> boolean hasEnumByInt(Class<E> enumClass, int idx) {
        E[] enums = enumClass.getEnumConstants();
        return ArrayUtils.hasItemByIdx(enums, idx);
    }
}
