/*
 * String helpers that strip one layer of enclosing quotes or brackets from a value, plus private
 * matching helpers over the constant delimiter lists.
 */
package com.zalnelia.utils;

import java.util.ArrayList;
import java.util.Arrays;

public class ParseUtils {

    private static final String[] QUOTES = {"\"", "'"};
    private static final String[] BRACKETS = {
            "[]", "()", "{}"
    };
    private static final String[] TOKEN_DELIMITERS = {".", "=", ":"};
    private static final String EXPRESSION_DELIMITER = ";";

    /**
     * Counts non-overlapping matches, because each search resumes after the previous match: "aaaa"
     * with "aa" gives 2.
     */
    private static int getSubSequenceCount(final String strTotal,
                                           final String strSub) {
        int lastIndex = 0;
        int count = 0;

        while ((lastIndex = strTotal.indexOf(strSub, lastIndex)) != -1) {
            count++;
            lastIndex += strSub.length();
        }

        return count;
    }

    private static boolean stringContains(String strHay, String[] strNeedles) {
        for (String strNeedle : strNeedles) {
            if (strHay.contains(strNeedle)) {
                return true;
            }
        }

        return false;
    }

    /**
     * Trims, removes at most one matching pair of double or single quotes at both ends, then trims
     * again: "  'abc ' " becomes "abc". A mixed pair, such as a single quote at the start and a
     * double quote at the end, is left in place.
     */
    public static String removeQuotes(String strQuoted) {
        String strUnQuoted = strQuoted.trim();

        for (String strQuote : QUOTES) {
            if (strUnQuoted.startsWith(strQuote) &&
                    strUnQuoted.endsWith(strQuote)) {
                strUnQuoted = strUnQuoted.substring(1, strUnQuoted.length() - 1);
                break;
            }
        }

        return strUnQuoted.trim();
    }

    /**
     * Unlike removeQuotes, the input is not trimmed before the check, so " [a]" keeps its
     * brackets. Only the first matching pair type is removed: "(a b)" becomes "a b" and "[(x)]"
     * becomes "(x)".
     */
    public static String removeBrackets(String strInBrackets) {
        String strOutBrackets;

        strOutBrackets = strInBrackets;
        for (String bracketPair : BRACKETS) {
            if (strOutBrackets.startsWith(bracketPair.charAt(0) + "") &&
                    strOutBrackets.endsWith("" + bracketPair.charAt(1))) {
                strOutBrackets = strOutBrackets.substring(1, strOutBrackets.length() - 1);
                break;
            }
        }

        return strOutBrackets.trim();
    }

    private static boolean containsInList(String key, String[] listKeys) {
        return new ArrayList<>(Arrays.asList(listKeys)).contains(key);
    }
}
