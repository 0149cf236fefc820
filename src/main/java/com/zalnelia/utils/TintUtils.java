/*
 * Applies a colour tint to menu icons, to the image inside a share action view, to any drawable
 * and to indeterminate progress bars. tintMenu walks every item and tints its icon. When the
 * item's action view holds expand_activities_button, it also tints the ImageView with id image
 * inside it. Both paths go through tintDrawable and then set the drawable back on the item or
 * view.
 */
package com.zalnelia.utils;

import android.annotation.SuppressLint;
import android.content.res.ColorStateList;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;

import androidx.core.graphics.drawable.DrawableCompat;

import com.zalnelia.lib.baseapp.R;

public class TintUtils {

    public static void tintMenu(final Menu menu, final int tint) {
        for (int i = 0; i < menu.size(); ++i) {
            final MenuItem item = menu.getItem(i);
            tintMenuItemIcon(tint, item);
            tintMenuShareIconIfPresent(tint, item);
        }
    }

    private static void tintMenuItemIcon(int tint, MenuItem item) {
        final Drawable icon = item.getIcon();

        if (icon != null) {
            tintDrawable(icon, tint);

            item.setIcon(icon);
        }
    }

    private static void tintMenuShareIconIfPresent(int tint, MenuItem item) {
        final View actionView = item.getActionView() != null ? item.getActionView().findViewById(R.id.expand_activities_button) : null;
        final ImageView imageView = actionView != null ? (ImageView) (actionView.findViewById(R.id.image)) : null;

        if (imageView != null) {
            final Drawable drawable = imageView.getDrawable();

            tintDrawable(drawable, tint);

            imageView.setImageDrawable(drawable);
        }
    }

    @SuppressLint("RestrictedApi")
    public static void tintDrawable(final Drawable drawable, final int color) {
        // mutate gives the drawable its own state, so the tint does not spread to other drawables
        // loaded from the same resource; the tint itself is set on the DrawableCompat wrapper.
        final Drawable wrapped = DrawableCompat.wrap(drawable);
        drawable.mutate();
        DrawableCompat.setTint(wrapped, color);
    }

    @SuppressLint("RestrictedApi")
    public static void tintProgress(final ProgressBar progressBar, final int color) {
        if (progressBar != null) {
            // Before API 21 there is no indeterminate tint list, so the drawable is wrapped,
            // tinted and unwrapped before it is set back; a null progressBar is ignored.
            if (Build.VERSION.SDK_INT < 21) {
                final Drawable d = DrawableCompat.wrap(progressBar.getIndeterminateDrawable());
                tintDrawable(d, color);
                progressBar.setIndeterminateDrawable(DrawableCompat.unwrap(d));
            } else {
                progressBar.setIndeterminateTintList(ColorStateList.valueOf(color));
            }
        }
    }
}
