/*
 * Adds a String overload of setText that shows the text as HTML with clickable links.
 */
package com.zalnelia.views;

import android.content.Context;
import android.text.method.LinkMovementMethod;
import android.util.AttributeSet;
import android.widget.TextView;

import com.zalnelia.utils.HtmlUtils;
import com.zalnelia.utils.StringUtils;

/**
 * Text view that shows HTML text with clickable links.
 */
public class LinkTextView extends TextView {
    public LinkTextView(Context context) {
        super(context);
    }

    public LinkTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public LinkTextView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public LinkTextView(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
    }

    /**
     * String arguments pick this overload; CharSequence calls still go to TextView's setText
     * unchanged.
     */
    public void setText(String text) {
        // Text that StringUtils.isEmpty reports empty becomes an empty string, and each newline
        // becomes <br> before HTML conversion, so "a\nb" is passed on as "a<br>b".
        String linkedText = (StringUtils.isEmpty(text) ? "" : text).replaceAll("\\n", "<br>");
        setText(HtmlUtils.fixedHtml(linkedText));
        // Link spans react to taps only with this movement method.
        setMovementMethod(LinkMovementMethod.getInstance());
    }
}
