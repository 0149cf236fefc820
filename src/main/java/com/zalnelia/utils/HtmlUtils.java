/*
 * Parses HTML into a spannable and rewrites link spans whose URL has no scheme so that they use
 * http.
 */
package com.zalnelia.utils;

import android.net.Uri;
import android.text.Html;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.style.URLSpan;

public class HtmlUtils {
    
    private static final String URL_SCHEME = "http://";

    public static Spannable fixedHtml(String source) {
        Spanned spanned = Html.fromHtml(source);
        // Relies on fromHtml returning a SpannableStringBuilder so that spans can be replaced in
        // place.
        SpannableStringBuilder spannableText = (SpannableStringBuilder) spanned;
        fixedNotValidationUrlScheme(spannableText);
        return spannableText;
    }

    public static Spannable fixedNotValidationUrlScheme(SpannableStringBuilder spannableText) {
        int mentionCount = spannableText.length();
        URLSpan[] mentionSpans = spannableText.getSpans(0, mentionCount, URLSpan.class);
        if (mentionSpans != null) {
            // Loops over a snapshot array, so removing and adding spans does not disturb the
            // iteration.
            for (int i = 0; i < mentionSpans.length; i++) {
                URLSpan mentionSpan = mentionSpans[i];
                int mentionSpanStart = spannableText.getSpanStart(mentionSpan);
                int mentionSpanEnd = spannableText.getSpanEnd(mentionSpan);
                Uri mentionSpanUri = Uri.parse(mentionSpan.getURL());
                if (StringUtils.isEmpty(mentionSpanUri.getScheme())) {
                    // The old span is removed first so the same range does not carry two links,
                    // and the new one keeps the original start and end.
                    spannableText.removeSpan(mentionSpan);
                    spannableText.setSpan(new URLSpan(getFixedUrl(mentionSpanUri)), mentionSpanStart, mentionSpanEnd, Spannable.SPAN_INCLUSIVE_INCLUSIVE);
                }
            }
        }
        return spannableText;
    }

    private static String getFixedUrl(Uri parsedUri) {
        // With a host, the scheme is set on the parsed URI, keeping its other parts;
        // otherwise the whole URI text is prefixed.
        if (!StringUtils.isEmpty(parsedUri.getHost())) {
            return parsedUri.buildUpon().scheme("http").build().toString();
        } else {
            return URL_SCHEME + parsedUri.toString();
        }
    }

}
