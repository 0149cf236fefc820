/*
 * Static helpers for string comparison, searching, trimming, joining and padding that mostly
 * tolerate null, plus builders of Android Spanned text that bold search matches, colour runs of
 * words or bold a formatted argument. Most string helpers return a fixed fallback (false, -1,
 * null, EMPTY or the input itself) for null input instead of throwing. The span builders work on
 * new SpannableStringBuilder or SpannableString copies, and setTextWithoutBoldQueries is the only
 * method that writes to a view.
 */
package com.zalnelia.utils;

import android.graphics.Typeface;
import android.text.SpannableString;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.text.style.StyleSpan;
import android.widget.TextView;

import androidx.annotation.NonNull;

import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Locale;

public class StringUtils {
    private static final String TAG = "StringUtils";

    public final static String EMPTY = "";
    public final static String UTF_CHAR_CHEVRON_RIGHT = "\u203A";
    public final static String UTF_CHAR_DOT = "\u2022";
    public final static String UTF_CHAR_AT = "\u0026";
    /**
     * Used by concatWith: the delimiter sits between two single spaces, so concatWithDot("a", "b")
     * gives a, a space, UTF_CHAR_DOT, a space and b.
     */
    public final static String STRING_TEMPLATE = "%s %s %s";
    public final static Charset UTF_8 = Charset.forName("UTF-8");

    /**
     * Identical references, including two nulls, are equal and a single null is not; otherwise
     * equal length plus a compareTo of zero means the same characters.
     */
    public static boolean equals(String left, String right) {
        return left == right || (left != null && right != null
                && left.length() == right.length() && left.compareTo(right) == 0);
    }

    public static boolean equalsIgnoreCase(String left, String right) {
        return left != null && left.equalsIgnoreCase(right);
    }

    /**
     * Two nulls match; regionMatches compares the first prefix.length() chars ignoring case and is
     * false when the prefix is longer, so "Hello" starts with "he" but "he" does not start with
     * "Hello".
     */
    public static boolean startsWithIgnoreCase(String stringToCheck, String prefix) {
        return stringToCheck == prefix
                || (stringToCheck != null && prefix != null
                    && stringToCheck.regionMatches(true, 0, prefix, 0, prefix.length()));
    }

    public static boolean startsWith(String stringToCheck, String prefix) {
        return stringToCheck == prefix
                || (stringToCheck != null && prefix != null && stringToCheck.startsWith(prefix));
    }

    public static boolean contains(String stringToCheck, String containedString) {
        return stringToCheck == containedString
                || (stringToCheck != null && containedString != null && stringToCheck.contains(containedString));
    }

    /**
     * Slides a case-insensitive window of target.length() over source: for "HeLLo" and "ll",
     * maxPos is 3 and the match is found at pos 2. A target longer than source makes maxPos
     * negative, so the loop never runs and the result is false, while an empty target matches at
     * pos 0.
     */
    public static boolean containsIgnoreCase(String source, String target) {
        if (source == null || target == null) {
            return false;
        }
        if (source == target) {
            return true;
        }
        int maxPos = source.length() - target.length();
        for (int pos = 0; pos <= maxPos; pos++) {
            if (source.regionMatches(true, pos, target, 0, target.length())) {
                return true;
            }
        }
        return false;
    }

    public static boolean endWith(String source, char chr) {
        return source != null && !source.isEmpty() && source.charAt(source.length() - 1) == chr;
    }

    public static boolean endWith(String source, String suffix) {
        return source != null && source.endsWith(suffix);
    }

    /**
     * Returns the position of the last occurrence, using the char overload for a one-char
     * template: "a/b/c" with "/" gives 3. Null or empty input on either side gives -1.
     */
    public static int indexOf(String searchedString, String templateString) {
        int result = -1;
        if (!isEmpty(searchedString) && !isEmpty(templateString)) {
            if (templateString.length() == 1) {
                char chr = templateString.charAt(0);

                result = searchedString.lastIndexOf(chr);
            } else {
                result = searchedString.lastIndexOf(templateString);
            }
        }
        return result;
    }

    /**
     * Instance method with the same last-occurrence search but no empty checks: null arguments
     * throw, and an empty subString goes to the String overload, which returns
     * baseString.length().
     */
    public int lastIndexOf(String baseString, String subString) {
        int result = -1;
        if (subString.length() == 1) {
            char chr = subString.charAt(0);

            result = baseString.lastIndexOf(chr);
        } else {
            result = baseString.lastIndexOf(subString);
        }
        return result;
    }

    public int lastIndexOf(String baseString, char chr) {
        return baseString.lastIndexOf(chr);
    }

    /**
     * Cuts trailing chars whose code is at most ' ', which covers spaces, tabs and newlines: "ab
     * \t" becomes "ab" and "   " becomes the empty string. The same instance is returned when
     * nothing is cut.
     */
    public static String trimRight(final String baseString) {
        String result = baseString;

        if (!isEmpty(baseString)) {
            int endIndex = result.length();
            char endChar = ' ';
            while (endIndex > 0 && result.charAt(endIndex - 1) <= endChar) {
                --endIndex;
            }
            if (endIndex < result.length()) {
                result = result.substring(0, endIndex);
            }
        }
        return result;
    }

    public static String upperFirstChar(final String baseString) {
        String result = baseString;

        if (!isEmpty(baseString)) {
            char[] chars = result.toCharArray();
            chars[0] = Character.toUpperCase(chars[0]);
            result = new String(chars);
        }
        return result;
    }

    public static boolean isEmpty(String s) {
        return s == null || s.isEmpty();
    }

    public static boolean isNotEmpty(String s) {
        return s != null && !s.isEmpty();
    }

    /**
     * Maps each char with Character.toLowerCase, which ignores the default locale; a new String is
     * built only if at least one char changed, otherwise the input instance is returned.
     */
    public static String toLowerCase(String s) {
        String result = s;

        if (!isEmpty(s)) {
            char[] chars = s.toCharArray();
            boolean isChanged = false;
            for (int index = 0; index < chars.length; index++) {
                char chr = chars[index];
                int lowerCode = Character.toLowerCase((int) chr);
                if (chr != lowerCode) {
                    chars[index] = (char) lowerCode;
                    isChanged = true;
                }
            }
            if (isChanged) {
                result = new String(chars);
            }
        }
        return result;
    }

    public static String join(String token, Collection<String> strings) {
        return join(token, ArrayUtils.toArray(strings, String.class));
    }

    /**
     * Puts token between neighbours but not before the first or after the last: join(", ", "a",
     * "b", "c") gives "a, b, c". StringBuilder appends a null element as the text "null". When
     * ArrayUtils.isEmpty reports no elements the result is EMPTY, not null.
     */
    public static String join(String token, String... strings) {
        String result = null;
        if (!ArrayUtils.isEmpty(strings)) {
            StringBuilder stringBuilder = new StringBuilder(1024);
            boolean isFirstPass = true;
            for (String s : strings) {
                if (isFirstPass) {
                    isFirstPass = false;
                } else {
                    stringBuilder.append(token);
                }
                stringBuilder.append(s);
            }
            result = stringBuilder.toString();
        } else {
            result = EMPTY;
        }
        return result;
    }

    public static String concat(String... strings) {
        String result = null;
        if (!ArrayUtils.isEmpty(strings)) {
            StringBuilder stringBuilder = new StringBuilder(1024);
            for (String s : strings) {
                stringBuilder.append(s);
            }
            result = stringBuilder.toString();
        } else {
            result = EMPTY;
        }
        return result;
    }

    /**
     * Trims whitespace, then drops one pair of outer quotes only when the first repeat of the
     * opening quote char is the last char, and recurses to remove nested pairs, so 'x' inside
     * double quotes becomes x. In "a"b" the search stops at index 2, so the quotes stay. Null
     * input throws.
     */
    public static String trimQuotes(String s) {
        String trimmedQuotes = s.trim();
        int safeIndex = trimmedQuotes.length() - 1;
        if (trimmedQuotes.length() >= 2) {
            char firstChar = trimmedQuotes.charAt(0);
            if (firstChar == '"' || firstChar == '\'') {
                int closedQuotePos = trimmedQuotes.indexOf(firstChar, 1);
                if (closedQuotePos == safeIndex) {
                    trimmedQuotes = trimmedQuotes.substring(1, safeIndex);
                    trimmedQuotes = trimQuotes(trimmedQuotes);
                }
            }
        }
        return trimmedQuotes;
    }

    /**
     * Builds an array of needPadding one-char strings followed by s and concatenates it:
     * padLeft("7", 3, '0') gives "007". A string already at or over maxLength is returned
     * unchanged, and a null s throws.
     */
    public static String padLeft(String s, final int maxLength, char padChar) {
        String result = s;
        int needPadding = maxLength - s.length();

        if (needPadding > 0) {
            String[] sArr = new String[needPadding + 1];
            String padStr = String.valueOf(padChar);
            for (int i = 0; i < needPadding; i++) {
                sArr[i] = padStr;
            }
            sArr[needPadding] = s;
            result = concat(sArr);
        }
        return result;
    }

    /**
     * Null for null or empty s or a negative afterPos; an afterPos past the end still throws from
     * substring.
     */
    public static String subString(final String s, final int afterPos) {
        return isNotEmpty(s) && afterPos >= 0 ? s.substring(afterPos) : null;
    }

    public static String concatWithDot(final String s1, final String s2) {
        return concatWith(s1, s2, UTF_CHAR_DOT);
    }

    /**
     * STRING_TEMPLATE is used only when both parts are non-empty; a single non-empty part is
     * returned alone without the delimiter, and EMPTY comes back when both are null or empty.
     */
    public static String concatWith(final String s1, final String s2, final String delimiter) {
        String result = EMPTY;
        boolean firstNull = isEmpty(s1), secondNull = isEmpty(s2);

        if (!firstNull && !secondNull) {
            result = String.format(STRING_TEMPLATE, s1, delimiter, s2);
        } else if (!firstNull) {
            result = s1;
        } else if (!secondNull) {
            result = s2;
        }
        return result;
    }

    public static String getFirstLetter(final String s) {
        String result = null;

        if (!isEmpty(s)) {
            result = s.substring(0, 1);
        }
        return result;
    }

    public static String getFirstLetterUpper(final String s) {
        String result = null;

        if (!isEmpty(s)) {
            result = s.substring(0, 1).toUpperCase();
        }
        return result;
    }

    /**
     * Null sorts before any string, so compare(null, "a") is -1 and compare("a", null) is 1.
     * Identical references, including two nulls, give 0.
     */
    public static int compare(String s1, String s2) {
        int result = 0;

        final boolean n1 = s1 == null, n2 = s2 == null;
        if ((n1 && n2) || s1 == s2) {
            result = 0;
        } else if (n1) {
            result = -1;
        } else if (n2) {
            result = 1;
        } else {
            result = s1.compareTo(s2);
        }
        return result;
    }

    public static int compareToIgnoreCase(String s1, String s2) {
        int result = 0;

        boolean n1 = s1 == null, n2 = s2 == null;
        if ((n1 && n2) || s1 == s2) {
            result = 0;
        } else if (n1) {
            result = -1;
        } else if (n2) {
            result = 1;
        } else {
            result = s1.compareToIgnoreCase(s2);
        }
        return result;
    }

    /**
     * Lowercases both strings and records each start index, moving one char past each hit so
     * overlapping matches count: "aaa" with "aa" gives [0, 1]. indexOf treats the starting index
     * of -1 as 0. The list capacity is text length over query length plus one.
     */
    public static List<Integer> getQueryPos(CharSequence text, final String query) {
        final List<Integer> result = new ArrayList<>(text.length() / query.length() + 1);
        String textStr = text.toString();
        textStr = textStr.toLowerCase();
        String queryModified = query.toLowerCase();
        int index = -1;
        for (;;) {
            index = textStr.indexOf(queryModified, index);
            if (index == -1) {
                break;
            }
            result.add(index);
            index++;
        }
        return result;
    }

    /**
     * Each hit gets its own bold span of query.length() chars on a copy of text, so overlapping
     * hits give overlapping spans.
     */
    public static Spanned makeQueryBold(CharSequence text, final String query) {
        final SpannableStringBuilder result = new SpannableStringBuilder(text);
        final List<Integer> allQueryPos = getQueryPos(text, query);
        if (allQueryPos.isEmpty()) {
            return result;
        }
        final int queryLength = query.length();

        int position;
        for (int i = 0; i < allQueryPos.size(); i++) {
            position = allQueryPos.get(i);
            result.setSpan(new StyleSpan(Typeface.BOLD), position, position + queryLength, Spanned.SPAN_INCLUSIVE_INCLUSIVE);
        }

        return result;
    }

    /**
     * Bold spans are stripped from a copy of the given text, and that copy is then set.
     */
    public static void setTextWithoutBoldQueries(final TextView view, final CharSequence text) {
        final SpannableString str = new SpannableString(text != null ? text : "");
        final int length = str.length();

        StyleSpan[] spans = str.getSpans(0, length, StyleSpan.class);
        for (StyleSpan span : spans) {
            // Only spans whose style is exactly BOLD go; BOLD_ITALIC and ITALIC spans remain.
            if (Typeface.BOLD == span.getStyle()) {
                str.removeSpan(span);
            }
        }

        view.setText(str);
    }

    /**
     * Parts are joined with single spaces, and every part after the first carries its leading
     * space inside its colour span: ["a", "bc"] gives "a bc" with spans 0..1 and 1..4. An empty
     * texts list or lists of different sizes throw IllegalArgumentException.
     */
    public static Spanned makeTextColored(@NonNull List<String> texts, @NonNull List<Integer> colors) {
        if (texts.isEmpty() || texts.size() != colors.size()) {
            throw new IllegalArgumentException("Texts must not be empty and need all the colors!");
        }
        SpannableStringBuilder result = new SpannableStringBuilder();
        int from = 0;
        for (int i = 0; i < texts.size(); i++) {
            final String text = (i > 0 ? " " : "") + texts.get(i);
            result.append(text);
            result.setSpan(new ForegroundColorSpan(colors.get(i)), from,
                    from + text.length(), Spanned.SPAN_INCLUSIVE_INCLUSIVE);
            from += text.length();
        }

        return result;
    }

    public static Spanned makeTextArgumentBold(final int baseStringId, final String param) {
        return makeArgumentBold(baseStringId, param, "%s");
    }

    public static Spanned makeTextArgumentBold(final String baseString, final String param) {
        return makeArgumentBold(baseString, param, "%s");
    }

    public static Spanned makeIntArgumentBold(final int baseStringId, final int param) {
        return makeArgumentBold(baseStringId, String.valueOf(param), "%d");
    }

    public static Spanned makeIntArgumentBold(final String baseString, final int param) {
        return makeArgumentBold(baseString, String.valueOf(param), "%d");
    }

    private static Spanned makeArgumentBold(final int baseStringId, final String param, final String formatParam) {
        final String baseString = AppContextWrapper.getAppContext().getString(baseStringId);
        return makeArgumentBold(baseString, param, formatParam);
    }

    /**
     * Finds the first placeholder, replaces every occurrence with param, and bolds param.length()
     * chars at the first placeholder's index only: "Hi %s!" with "Bob" becomes "Hi Bob!" with
     * chars 3..6 bold. Positional forms such as "%1$s" are not matched and stay plain text.
     */
    private static Spanned makeArgumentBold(final String baseString, final String param, final String formatParam) {
        int startPos = baseString.indexOf(formatParam);
        if (startPos > -1) {
            String formattedString = baseString.replace(formatParam, param);
            final SpannableStringBuilder resultString = new SpannableStringBuilder(formattedString);
            resultString.setSpan(new StyleSpan(Typeface.BOLD), startPos, startPos + param.length(),
                    Spanned.SPAN_INCLUSIVE_INCLUSIVE);
            return resultString;
        } else {
            return new SpannableStringBuilder(baseString);
        }
    }

    /**
     * Locale.US keeps digits and decimal separators the same whatever the device locale.
     */
    public static String formatUS(@NonNull String format, @NonNull Object... args) {
        return String.format(Locale.US, format, args);
    }
}
