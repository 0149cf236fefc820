/*
 * A Spannable.Factory that reuses Spannable sources instead of copying them, plus a helper that
 * sets TextView text through Executor.runInUIThread and skips the update when the text is
 * unchanged.
 */
package com.zalnelia.recyclerView;

import android.text.Spannable;
import android.text.TextUtils;
import android.widget.TextView;

import com.zalnelia.executor.Executor;

public class QuickSpannableFactory extends Spannable.Factory {
    @Override
    public Spannable newSpannable(CharSequence source) {
        // Returns the same object, so later span changes also reach the caller's instance.
        return source instanceof Spannable ? (Spannable)source : super.newSpannable(source);
    }

    public static void setText(TextView textView, CharSequence text) {
        if(textView != null) {
            Executor.runInUIThread(() -> {
                // TextUtils.equals compares contents, so equal text is not set again.
                if(!TextUtils.equals(textView.getText(), text)) {
                    textView.setText(text, text instanceof Spannable ? TextView.BufferType.SPANNABLE : TextView.BufferType.NORMAL);
                }
            });
        }
    }
}
