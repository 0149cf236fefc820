/*
 * Static helpers that find views in a hierarchy, read resources and theme attributes, change view
 * state, and query screen, window and activity conditions. Most setters ignore a null view,
 * compare against the current value, and only then make the change, wrapped in
 * Executor.runInUIThread. Lookup helpers recurse over ViewGroup children, and the activity and
 * fragment checks build on getParentActivity. Four pieces of static state are shared across calls:
 * a drawable cache keyed by resource id, a lazily built Picasso instance, a replaceable toast
 * processor, and a fullscreen flag used only below KitKat.
 */
package com.zalnelia.utils;

import android.app.Activity;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.res.ColorStateList;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.os.Build;
import android.text.Html;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.TypedValue;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.AttrRes;
import androidx.annotation.ColorInt;
import androidx.annotation.ColorRes;
import androidx.annotation.DimenRes;
import androidx.annotation.DrawableRes;
import androidx.annotation.IntDef;
import androidx.annotation.StringRes;
import androidx.annotation.StyleRes;
import androidx.annotation.StyleableRes;
import androidx.appcompat.content.res.AppCompatResources;
import androidx.core.content.ContextCompat;
import androidx.core.graphics.drawable.DrawableCompat;
import androidx.core.view.ViewCompat;
import androidx.fragment.app.Fragment;

import com.squareup.picasso.Picasso;
import com.zalnelia.executor.Executor;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * Utility class for operations with views.
 */
public class ViewUtils {

    /**
     * Alpha levels used by the visibility and enable helpers; ALPHA_DISABLED is applied by
     * setEnabledWithAlpha to disabled views.
     */
    private static final float ALPHA_IGNORED = -1f;
    private static final float ALPHA_INVISIBLE = 0f;
    private static final float ALPHA_DISABLED = 0.3f;
    private static final float ALPHA_NORMAL = 1.0f;

    private static String TAG_RIPPLE_CHILD;
    private static final String TAG = "ViewUtils";
    /**
     * Holds the fullscreen state only below KitKat, where setSystemUiVisibility records it instead
     * of changing the window; isFullscreenMode reads it there.
     */
    private static boolean isFullscreenMode;
    /**
     * Default toast sink used by every showToast overload; it builds the Toast from the
     * application context inside Executor.runInUIThread, and setToastProcessor can replace it.
     */
    private static IToastProcessor sDefaultToastProcessor = (message, duration) -> Executor.runInUIThread(() -> Toast.makeText(AppContextWrapper.getAppContext(), message, duration).show());

    /**
     * Deep search that ignores tags; returns null when no descendant has the id.
     */
    public static <T extends View> T findViewById(ViewGroup parent, int viewId) {
        return findViewByIdAndTag(parent, viewId, null);
    }

    /**
     * Defaults to a deep search and throws IllegalArgumentException instead of returning null.
     */
    public static <T extends View> T findViewByIdOrThrow(ViewGroup parent, int viewId) {
        return findViewByIdOrThrow(parent, viewId, true);
    }

    /**
     * With deep false only the direct children of parent are checked.
     */
    public static <T extends View> T findViewByIdOrThrow(ViewGroup parent, int viewId, boolean deep) {
        View result = findViewByIdAndTag(parent, viewId, null, deep);
        if (result == null) {
            throw new IllegalArgumentException("View not found");
        }
        return (T) result;
    }

    /**
     * Searches from the window's decor view, so views outside the content frame are found too; the
     * decor view must be a ViewGroup for the cast.
     */
    public static <T extends View> T findViewById(Activity activity, int viewId) {
        ViewGroup parent = (ViewGroup) activity.getWindow().getDecorView();
        return findViewByIdAndTag(parent, viewId, null);
    }

    /**
     * Same decor-view search as findViewById(Activity, int), but a miss throws
     * IllegalArgumentException instead of returning null.
     */
    @SuppressWarnings("unchecked")
    public static <T extends View> T findViewByIdOrThrow(Activity activity, int viewId) {
        ViewGroup parent = (ViewGroup) activity.getWindow().getDecorView();
        View result = findViewByIdAndTag(parent, viewId, null);
        if (result == null) {
            throw new IllegalArgumentException("View not found");
        }
        return (T) result;
    }

    public static <T extends View> T findViewByIdAndTag(ViewGroup parent, int viewId, Object viewTag) {
        return findViewByIdAndTag(parent, viewId, viewTag, true);
    }

    /**
     * Checks every direct child before descending, so a match at a shallower level wins over one
     * inside an earlier container: for children [A (a group holding id X), B (id X)], B is
     * returned. A null parent yields null.
     */
    @SuppressWarnings("unchecked")
    public static <T extends View> T findViewByIdAndTag(ViewGroup parent, int viewId, Object viewTag, boolean deep) {
        T result = null;
        if (parent != null) {
            // Containers are collected during the first pass and searched only after all direct
            // children fail to match.
            List<ViewGroup> containers = new ArrayList<>(8);
            int childCount = parent.getChildCount();
            for (int index = 0; index < childCount; index++) {
                View view = parent.getChildAt(index);
                if (view.getId() == viewId) {
                    Object resultTag = view.getTag();
                    // A null viewTag matches any tag; otherwise equals must hold, and a view whose
                    // id matches but whose tag does not is still descended into if it is a
                    // ViewGroup.
                    if (viewTag == null || viewTag.equals(resultTag)) {
                        return (T) view;
                    }
                }
                if (deep && view instanceof ViewGroup) {
                    containers.add((ViewGroup) view);
                }
            }
            // Containers are searched in child order, and the first non-null result ends the loop.
            if (deep) {
                for (ViewGroup container : containers) {
                    View view = findViewByIdAndTag(container, viewId, viewTag, true);
                    if (view != null) {
                        result = (T) view;
                        break;
                    }
                }
            }
        }
        return result;
    }

    public static int getDimension(@DimenRes int dimenResId) {
        return getDimension(AppContextWrapper.getAppContext(), dimenResId);
    }

    /**
     * Rounds the dimension to whole pixels; a non-zero value never becomes 0.
     */
    public static int getDimension(Context context, @DimenRes int dimenResId) {
        return context.getResources().getDimensionPixelSize(dimenResId);
    }

    public static int getDimensionsSum(@DimenRes int... dimensionsResIds) {
        return getDimensionsSum(AppContextWrapper.getAppContext(), dimensionsResIds);
    }

    /**
     * Each id is converted and rounded separately before adding, so the sum can differ from
     * rounding the total; no ids gives 0.
     */
    public static int getDimensionsSum(Context context, @DimenRes int... dimensionsResIds) {
        int result = 0;
        for (int dimenId : dimensionsResIds) {
            result += context.getResources().getDimensionPixelSize(dimenId);
        }
        return result;
    }

    /**
     * Reads the raw resource value as a float, so the resource must hold a float value rather than
     * a dimension with a unit.
     */
    public static float getDimensionAsFloat(Context context, @DimenRes int dimenResId) {
        TypedValue value = new TypedValue();
        context.getResources().getValue(dimenResId, value, true);
        return value.getFloat();
    }

    @ColorInt
    public static int getColor(@ColorRes int colorResId) {
        return getColor(AppContextWrapper.getAppContext(), colorResId);

    }

    @SuppressWarnings("deprecation")
    @ColorInt
    public static int getColor(Context context, @ColorRes int colorResId) {
        return ContextCompat.getColor(context, colorResId);
    }

    /**
     * An unparsable code yields Color.TRANSPARENT instead of an exception; for example "#FF0000"
     * parses, while "red!" returns 0.
     */
    public static int getColor(String colorCode) {
        try {
            return Color.parseColor(colorCode);
        } catch (IllegalArgumentException e) {
            return Color.TRANSPARENT;
        }
    }

    // get color from theme
    @ColorInt
    public static int getThemeColor(Context context, @AttrRes int colorResId) {
        // If the attribute is not found, the fresh TypedValue is left as is and its data field, 0,
        // is returned.
        TypedValue value = new TypedValue();
        context.getTheme().resolveAttribute(colorResId, value, true);

        return value.data;
    }

    // get dimen from theme
    public static int getThemeDimen(Context context, @AttrRes int dimenResId) {
        // Only resourceId is used, so the attribute must resolve to a dimen resource; an attribute
        // holding an inline value leaves resourceId at 0 and getDimension then has no resource to
        // read.
        TypedValue value = new TypedValue();
        context.getTheme().resolveAttribute(dimenResId, value, true);

        return getDimension(context, value.resourceId);
    }

    /**
     * Loads through AppCompatResources so vector and themed drawables resolve with the given
     * context; no caching here, unlike getDrawable(int).
     */
    public static Drawable getDrawable(Context context, @DrawableRes int drawableResId) {
        return AppCompatResources.getDrawable(context, drawableResId);
    }

    /**
     * Reads one attribute from the given style resource; returns null when the style does not set
     * it.
     */
    public static Drawable getDrawable(Context context, @StyleRes int resId, @AttrRes int drawableRes) {
        Drawable result = null;
        // The TypedArray obtained here is not recycled in this method.
        TypedArray themedAttributes = context.getTheme().obtainStyledAttributes(resId, new int[]{drawableRes});
        int drawableId = themedAttributes.getResourceId(0, 0);
        if (drawableId != 0) {
            result = getDrawable(context, drawableId);
        }
        return result;
    }

    /**
     * Returns null when the styleable entry has no resource reference; the caller still owns and
     * recycles the array.
     */
    public static Drawable getDrawable(Context context, TypedArray array, @StyleableRes int id) {
        Drawable result = null;
        int drawableId = array.getResourceId(id, 0);
        if (drawableId != 0) {
            result = getDrawable(context, drawableId);
        }
        return result;
    }

    public static Drawable getSelector(@ColorInt int normalColor, @ColorInt int selectedColor, @ColorInt int disabledColor, @DrawableRes int drawableResId) {
        return getSelector(AppContextWrapper.getAppContext(), normalColor, selectedColor, disabledColor, drawableResId);
    }

    /**
     * Builds a tinted copy of a drawable whose tint follows press and enabled state.
     */
    public static Drawable getSelector(Context context, @ColorInt int normalColor, @ColorInt int selectedColor, @ColorInt int disabledColor, @DrawableRes int drawableResId) {
        Drawable drawable = DrawableCompat.wrap(
                getDrawable(context, drawableResId)).mutate();
        // ColorStateList takes the first state set that matches: an enabled, pressed view gets
        // selectedColor, an enabled, unpressed one gets normalColor, and any disabled view gets
        // disabledColor.
        DrawableCompat.setTintList(drawable, new ColorStateList(new int[][]{
                new int[]{android.R.attr.state_enabled, -android.R.attr.state_pressed},
                new int[]{android.R.attr.state_enabled, android.R.attr.state_pressed},
                new int[]{-android.R.attr.state_enabled}
        }, new int[]{
                normalColor,
                selectedColor,
                disabledColor
        }));
        return drawable;
    }

    public static boolean hasValidActivity(View view) {
        return isValidActivity(getParentActivity(view));
    }

    /**
     * Below API 17 isDestroyed does not exist, so only isFinishing is checked there.
     */
    public static boolean isValidActivity(Activity activity) {
        return activity != null &&
                !activity.isFinishing() &&
                (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR1 || !activity.isDestroyed());
    }

    /**
     * Returns the first child of the content frame, which is the root of the layout set as content
     * view, or null when the frame has no child.
     */
    public static ViewGroup getActivityView(Activity activity) {
        return (ViewGroup) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
    }

    /**
     * Walks the view's ancestors; the fragment root itself passed as view gives false because the
     * walk starts at the parent, and a fragment without a view never matches.
     */
    public static boolean isParentOf(Fragment fragment, View view) {
        boolean result = false;
        View parent = fragment.getView();
            for (ViewParent next = view.getParent(); next != null; next = next.getParent())
                if (next == parent) {
                    result = true;
                    break;
                }
        return result;
    }

    /**
     * Searches from the content frame, so decor views outside it are not considered.
     */
    @SuppressWarnings("unchecked")
    public static <T extends View> T findViewByClass(Activity activity, Class clazz) {
        return findViewByClass((ViewGroup) activity.findViewById(android.R.id.content), clazz);
    }

    /**
     * Depth-first, children in order; the first child whose class equals clazz or extends it is
     * returned, or null if none matches.
     */
    @SuppressWarnings("unchecked")
    public static <T extends View> T findViewByClass(ViewGroup viewGroup, Class clazz) {

        for (int i = 0; i < viewGroup.getChildCount(); i++) {
            View child = viewGroup.getChildAt(i);

            // A matching ViewGroup is returned without looking inside it.
            if (clazz.isAssignableFrom(child.getClass())) {
                return (T) viewGroup.getChildAt(i);
            } else if (child instanceof ViewGroup) {
                View result = findViewByClass((ViewGroup) child, clazz);
                if (result != null) {
                    return (T) result;
                }
            }
        }

        return null;
    }

    @SuppressWarnings("unchecked")
    public static <T extends View> List<T> findViewsByClass(Activity activity, Class clazz) {
        return findViewsByClass((ViewGroup) activity.findViewById(android.R.id.content), clazz);
    }

    /**
     * Collects matches in depth-first order into a new list; an empty list means none matched.
     */
    @SuppressWarnings("unchecked")
    public static <T extends View> List<T> findViewsByClass(ViewGroup viewGroup, Class clazz) {
        List<T> viewSet = new ArrayList<>();

        for (int i = 0; i < viewGroup.getChildCount(); i++) {
            View child = viewGroup.getChildAt(i);

            // A matching ViewGroup is added but not descended into, so a match nested inside
            // another match is not collected.
            if (clazz.isAssignableFrom(child.getClass())) {
                viewSet.add((T) child);
            } else if (child instanceof ViewGroup) {
                viewSet.addAll(findViewsByClass((ViewGroup) child, clazz));
            }
        }
        return viewSet;
    }

    /**
     * Reads, by reflection, the first field whose declared type is clazz or a subtype, starting at
     * the object's runtime class and moving up to its superclasses; returns null when no field
     * matches.
     */
    @SuppressWarnings("unchecked")
    public static <T> T getFieldValueByClass(Object object, Class clazz) {
        Field field = null;
        Class<?> currentClass = object.getClass();
        // Within one class the first candidate in getDeclaredFields order is taken, and that order
        // is not defined by the platform, so classes with several matching fields give no fixed
        // choice.
        for (; currentClass != null; currentClass = currentClass.getSuperclass()) {
            Field candidate = null;
            try {
                Field[] fields = currentClass.getDeclaredFields();
                for (Field f : fields) {
                    if (clazz.isAssignableFrom(f.getType())) {
                        candidate = f;
                        break;
                    }
                }
            } catch (SecurityException e) {
                continue;
            }
            // Classes with no matching field, or whose fields cannot be listed, are skipped in
            // favor of the superclass.
            if (candidate == null) {
                continue;
            }
            field = candidate;
            // If setAccessible throws, field still holds this candidate and the loop continues; a
            // later accessible candidate replaces it, otherwise this one is read and an
            // IllegalAccessException turns into null.
            try {
                candidate.setAccessible(true);
                break;
            } catch (SecurityException e) {
                // not accessible, keep looking in superclasses
            }
        }
        if (field != null) {
            try {
                return (T) field.get(object);
            } catch (IllegalAccessException e) {
                return null;
            }
        }
        return null;
    }

    public static void setImageResource(ImageView view, @DrawableRes int drawableId) {
        if (view != null) {
            view.setImageResource(drawableId);
        }
    }

    /**
     * tintColor is a color resource id, resolved through the view's resources. A fresh, mutated
     * drawable is loaded for each call, so tinting it does not change other holders.
     */
    public static void setImageResource(ImageView view, @DrawableRes int drawableId, @ColorRes int tintColor) {
        // The drawable is loaded with the application context, while the color is resolved with
        // the view's resources.
        if (view != null) {
            Drawable img = getDrawable(AppContextWrapper.getAppContext(), drawableId).mutate();
            TintUtils.tintDrawable(img, view.getResources().getColor(tintColor));
            view.setImageDrawable(img);
        }
    }

    public static void setVisible(ViewGroup viewGroup, int viewResId, boolean visible) {
        setVisible(findViewById(viewGroup, viewResId), visible);
    }

    public static void setVisible(View view, boolean visible) {
        setVisible(view, visible, false);
    }

    public static void setVisibleNoGone(View view, boolean visible) {
        setVisible(view, visible, true);
    }

    /**
     * Hiding uses GONE unless forceNoGone is set, in which case it uses INVISIBLE so the view
     * keeps its layout space.
     */
    private static void setVisible(View view, boolean visible, boolean forceNoGone) {
        if (view != null) {
            Executor.runInUIThread(() -> {
                // The current visibility is read inside the runnable, so the comparison uses the
                // state at the time it runs.
                int visibility = visible ? View.VISIBLE : forceNoGone ? View.INVISIBLE : View.GONE;
                if (view.getVisibility() != visibility) {
                    view.setVisibility(visibility);
                }
            });
        }
    }

    public static void setVisibleFade(View view, boolean visible) {
        setVisibleFade(view, visible, 200L, null);
    }

    /**
     * Fades the view in or out over duration milliseconds with no delay; onFinish runs when the
     * fade completes.
     */
    public static void setVisibleFade(View view, boolean visible, long duration, Runnable onFinish) {
        if (view != null) {
            Executor.runInUIThread(() -> {
                // A hidden view is made visible at alpha 0 first so the fade-in starts from
                // transparent instead of jumping to full opacity.
                if (visible && view.getVisibility() != View.VISIBLE) {
                    view.setAlpha(ALPHA_INVISIBLE);
                    view.setVisibility(View.VISIBLE);
                }
                // For a fade-out the completion sets GONE and puts alpha back to 1, so a later
                // plain setVisible(true) shows the view opaque.
                AnimateUtils.fade(view, visible, duration, 0L, visible ? onFinish : () -> {
                    view.setVisibility(View.GONE);
                    //for future visible state
                    view.setAlpha(ALPHA_NORMAL);
                    if (onFinish != null) {
                        onFinish.run();
                    }
                });
            });
        }
    }

    /**
     * Switches only alpha between 1 and 0; visibility is unchanged, so the view keeps its layout
     * space.
     */
    public static void setAlpha(View view, boolean visible) {
        if (view != null) {
            Executor.runInUIThread(() -> {
                float alpha = visible ? ALPHA_NORMAL : ALPHA_INVISIBLE;
                if (view.getAlpha() != alpha) {
                    view.setAlpha(alpha);
                }
            });
        }
    }

    public static void setEnabled(View view, boolean enabled) {
        setEnabled(view, enabled, false);
    }

    public static void setEnabledWithAlpha(View view, boolean enabled) {
        setEnabled(view, enabled, true);
    }

    /**
     * Nothing happens when the view already has the requested enabled state, and in that case its
     * children are not visited either.
     */
    private static void setEnabled(View view, boolean enabled, boolean setAlpha) {
        if (view != null) {
            Executor.runInUIThread(() -> {
                if (view.isEnabled() != enabled) {
                    view.setEnabled(enabled);
                    if (setAlpha) {
                        view.setAlpha(enabled ? ALPHA_NORMAL : ALPHA_DISABLED);
                    }
                    // Children are updated through setEnabled(View, boolean), so only the top view
                    // gets the alpha change; a child already in the target state stops the walk
                    // into its own subtree.
                    if (view instanceof ViewGroup) {
                        ViewGroup viewGroup = (ViewGroup) view;
                        for (int i = 0; i < viewGroup.getChildCount(); i++) {
                            setEnabled(viewGroup.getChildAt(i), enabled);
                        }
                    }
                }
            });
        }
    }

    public static void setSelected(View view, boolean selected) {
        if (view != null) {
            Executor.runInUIThread(() -> {
                if (view.isSelected() != selected) {
                    view.setSelected(selected);
                }
            });
        }
    }

    public static boolean isEnabled(View view) {
        boolean result = false;
        if (view != null) {
            result = view.isEnabled();
        }
        return result;
    }

    public static void setTextColor(TextView textView, @ColorInt int color) {
        if (textView != null) {
            textView.setTextColor(color);
        }
    }

    /**
     * TextUtils.equals compares characters, so equal text skips setText; a null text compared with
     * a null current value also skips.
     */
    public static void setText(TextView textView, CharSequence text) {
        if (textView != null) {
            Executor.runInUIThread(() -> {
                if (!TextUtils.equals(textView.getText(), text)) {
                    textView.setText(text);
                }
            });
        }
    }

    /**
     * A zero or negative id clears the text.
     */
    public static void setText(TextView textView, @StringRes int textId) {
        if (textId > 0) {
            setText(textView, AppContextWrapper.getAppContext().getString(textId));
        } else {
            setText(textView, null);
        }
    }

    public static void setMenuVisible(Menu menu, int menuItem, boolean isMenuItemVisible) {
        MenuItem item = menu.findItem(menuItem);
        if (item != null) {
            item.setVisible(isMenuItemVisible);
        }
    }

    public static void setMenuVisible(MenuItem item, boolean isMenuItemVisible) {
        if (item != null) {
            item.setVisible(isMenuItemVisible);
        }
    }

    public static void setMenuChecked(Menu menu, int menuItem, boolean checked) {
        MenuItem item = menu.findItem(menuItem);
        if (item != null) {
            item.setChecked(checked);
        }
    }

    /**
     * On API 17 and later this is the full display size including system bars; older versions fall
     * back to getDisplayViewSize.
     */
    public static Point getScreenSize() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
            Point size = new Point();
            ((WindowManager) AppContextWrapper.getAppContext().getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay().getRealSize(size);
            return size;
        } else {
            return getDisplayViewSize();
        }
    }

    /**
     * getSize reports the area available to the app, which can be smaller than the physical
     * display.
     */
    public static Point getDisplayViewSize() {
        Point size = new Point();
        ((WindowManager) AppContextWrapper.getAppContext().getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay().getSize(size);
        return size;
    }

    /**
     * Builds a typeface from the current family with BOLD or NORMAL style, so disabling also
     * removes other styles such as italic.
     */
    public static void setTextBold(TextView textView, boolean enable) {
        textView.setTypeface(Typeface.create(
                textView.getTypeface(),
                enable ? Typeface.BOLD : Typeface.NORMAL));
    }

    /**
     * The drawable comes from the shared cache of getDrawable(int), so the changes below on
     * pre-Lollipop are seen by every caller using that id; for cornerRadius 40 the gradient radius
     * becomes 10 and the size 40 by 40.
     */
    @SuppressWarnings("deprecation")
    public static Drawable getGradientDrawable(@DrawableRes int resId, float cornerRadius) {
        Drawable d = ViewUtils.getDrawable(resId);
        if (d instanceof GradientDrawable && Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            ((GradientDrawable) d).setGradientRadius(cornerRadius / 4f);
            ((GradientDrawable) d).setSize((int) cornerRadius, (int) cornerRadius);
        }
        return d;
    }

    /**
     * Uses the left slot of setPadding, so the change goes to the physical left side regardless of
     * layout direction.
     */
    public static void setPaddingStart(View view, int newStartPadding) {
        view.setPadding(newStartPadding, view.getPaddingTop(), view.getPaddingRight(), view.getPaddingBottom());
    }

    /**
     * Sets the physical right padding, not a direction-aware end value.
     */
    public static void setPaddingEnd(View view, int newEndPadding) {
        view.setPadding(view.getPaddingLeft(), view.getPaddingTop(), newEndPadding, view.getPaddingBottom());
    }

    public static void setPaddingBottom(View view, int newBottomPadding) {
        view.setPadding(view.getPaddingLeft(), view.getPaddingTop(), view.getPaddingRight(), newBottomPadding);
    }

    /**
     * The view must belong to an Activity context; current focus is cleared first so the
     * previously focused view gets its focus-lost callback before the new request.
     */
    public static void requestFocus(View view) {
        Activity activity = getParentActivity(view);
        View focusedView = activity.getCurrentFocus();
        if (focusedView != null) {
            focusedView.clearFocus();
        }
        view.requestFocus();
    }

    public static void makeTranslucent(Activity activity, boolean enabled) {
        makeTranslucentFull(activity, enabled, false);
    }

    public static void makeTranslucentFull(Activity activity, boolean enabled) {
        makeTranslucentFull(activity, enabled, true);
    }

    /**
     * Only acts on API 21 and later; setFlags with the same value as mask changes just that bit
     * and leaves other window flags alone.
     */
    private static void makeTranslucentFull(Activity activity, boolean enabled, boolean hideNavigation) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            Window window = activity.getWindow();
            if (enabled) {
                // makeTranslucent turns on only the status bar flag; the navigation flag is set or
                // cleared only through makeTranslucentFull.
                window.setFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS, WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
                if (hideNavigation) {
                    window.setFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_NAVIGATION, WindowManager.LayoutParams.FLAG_TRANSLUCENT_NAVIGATION);
                }
            } else {
                window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
                if (hideNavigation) {
                    window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_NAVIGATION);
                }

            }
        }
    }

    /**
     * Reads the platform dimen by name; returns 0 below Lollipop or when the platform has no such
     * resource.
     */
    public static int getStatusBarHeight() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            Context context = AppContextWrapper.getAppContext();
            int statusBarHeight = 0;
            int resourceId = context.getResources().getIdentifier("status_bar_height", "dimen", "android");
            if (resourceId > 0) {
                statusBarHeight = context.getResources().getDimensionPixelSize(resourceId);
            }
            return statusBarHeight;
        } else {
            return 0;
        }
    }

    /**
     * FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS must be set for the window to draw the status bar color;
     * nothing happens below Lollipop.
     */
    public static void setStatusBarColor(Activity activity, int color) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            Window window = activity.getWindow();
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            window.setStatusBarColor(color);
        }
    }

    /**
     * With addToCurrent the value is added to the existing top margin: top 8 and newTopMargin 4
     * give 12. Views whose params are not margin params are left unchanged.
     */
    public static void setMarginTop(View view, int newTopMargin, boolean addToCurrent) {
        if (view.getLayoutParams() instanceof ViewGroup.MarginLayoutParams) {
            ViewGroup.MarginLayoutParams params = (ViewGroup.MarginLayoutParams) view.getLayoutParams();
            params.setMargins(params.leftMargin, addToCurrent ? newTopMargin + params.topMargin : newTopMargin, params.rightMargin, params.bottomMargin);
        }
    }

    /**
     * Edits the params in place without calling requestLayout, so the new margin shows on the next
     * layout pass.
     */
    public static void setMarginBottom(View view, int newBottomMargin) {
        if (view.getLayoutParams() instanceof ViewGroup.MarginLayoutParams) {
            ViewGroup.MarginLayoutParams params = (ViewGroup.MarginLayoutParams) view.getLayoutParams();
            params.setMargins(params.leftMargin, params.topMargin, params.rightMargin, newBottomMargin);
        }
    }

    public static void setMarginRight(View view, int newRightMargin) {
        if (view.getLayoutParams() instanceof ViewGroup.MarginLayoutParams) {
            ViewGroup.MarginLayoutParams params = (ViewGroup.MarginLayoutParams) view.getLayoutParams();
            params.setMargins(params.leftMargin, params.topMargin, newRightMargin, params.bottomMargin);
        }
    }

    /**
     * A view without params gets plain ViewGroup.LayoutParams; otherwise the existing params are
     * edited in place and a layout is requested only when width or height changes.
     */
    public static void setLayoutParams(View view, int newWidth, int newHeight) {
        ViewGroup.LayoutParams params = view.getLayoutParams();
        if (params == null) {
            view.setLayoutParams(new ViewGroup.LayoutParams(newWidth, newHeight));
        } else {
            if (params.width != newWidth || params.height != newHeight) {
                params.width = newWidth;
                params.height = newHeight;
                view.requestLayout();
            }
        }
    }

    /**
     * Scales by densityDpi over the 160 dpi baseline and rounds: 16 dp at 420 dpi is 16 × 2.625 =
     * 42 px.
     */
    public static int dpToPx(int dp) {
        DisplayMetrics displayMetrics = AppContextWrapper.getAppContext().getResources().getDisplayMetrics();
        return Math.round(dp * (displayMetrics.densityDpi / 160f));
    }

    /**
     * Width and height in pixels returned by getScreenSizes and getSizes.
     */
    public static class ViewSizes {
        public int width;
        public int height;

        /**
         * A zero or negative dimension on either side counts as empty, which getSizes treats as
         * not yet laid out.
         */
        public boolean isEmpty() {
            return width <= 0 || height <= 0;
        }
    }

    /**
     * Collects all descendants depth-first, not the parent itself; a null or empty tag, as judged
     * by StringUtils.isEmpty, keeps every view.
     */
    public static List<View> getChildren(ViewGroup parentView, String tag) {
        int childCount = parentView.getChildCount();
        List<View> children = new ArrayList<>(childCount);
        for (int i = 0; i < childCount; i++) {
            View childView = parentView.getChildAt(i);
            // Unlike findViewsByClass, matching groups are still descended into, so nested matches
            // are included.
            if (StringUtils.isEmpty(tag) || tag.equals(childView.getTag())) {
                children.add(childView);
            }
            if (childView instanceof ViewGroup) {
                children.addAll(getChildren((ViewGroup) childView, tag));
            }
        }
        return children;
    }

    /**
     * Uses the current width and height, so before layout the rectangle is empty at the view's
     * screen position.
     */
    public static Rect getScreenBounds(View view) {
        final int[] coordinates = new int[2];
        view.getLocationOnScreen(coordinates);
        return new Rect(coordinates[0], coordinates[1], coordinates[0] + view.getWidth(), coordinates[1] + view.getHeight());
    }

    /**
     * A BitmapDrawable returns its own bitmap directly rather than drawing into a new one.
     */
    public static Bitmap drawableToBitmap(Drawable drawable) {
        if (drawable instanceof BitmapDrawable) {
            return ((BitmapDrawable) drawable).getBitmap();
        }

        int intrinsicWidth = drawable.getIntrinsicWidth();
        int intrinsicHeight = drawable.getIntrinsicHeight();

        // drawables without intrinsic size are drawn into a 1px bitmap
        Bitmap bitmap = Bitmap.createBitmap(intrinsicWidth > 0 ? intrinsicWidth : 1, intrinsicHeight > 0 ? intrinsicHeight : 1, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        // Setting the bounds to the bitmap size changes the bounds of the drawable passed in.
        drawable.setBounds(0, 0, canvas.getWidth(), canvas.getHeight());
        drawable.draw(canvas);

        return bitmap;
    }

    public static void showToast(@StringRes int messageId) {
        showToast(AppContextWrapper.getAppContext().getString(messageId));
    }

    /**
     * Long duration is the default for the overloads without a duration.
     */
    public static void showToast(String message) {
        showToast(message, Toast.LENGTH_LONG);
    }

    public static void showToast(@StringRes int messageId, @ToastDuration int duration) {
        showToast(AppContextWrapper.getAppContext().getString(messageId), duration);
    }

    /**
     * All overloads end here, so replacing the processor with setToastProcessor redirects every
     * toast.
     */
    public static void showToast(String message, @ToastDuration int duration) {
        sDefaultToastProcessor.showToast(message, duration);
    }

    /**
     * A negative argument leaves that property unchanged.
     */
    public static void setProgress(ProgressBar progressBar, int maxProgress, int progress, int secondarayProgress) {
        if (progressBar != null) {
            Executor.runInUIThread(() -> {
                // Max is set before progress because ProgressBar clamps progress to max: raising
                // max from 50 to 100 first lets progress 80 stick instead of being cut to 50.
                if (maxProgress >= 0 && progressBar.getMax() != maxProgress) {
                    progressBar.setMax(maxProgress);
                }
                if (secondarayProgress >= 0 && progressBar.getSecondaryProgress() != secondarayProgress) {
                    progressBar.setSecondaryProgress(secondarayProgress);
                }
                if (progress >= 0 && progressBar.getProgress() != progress) {
                    progressBar.setProgress(progress);
                }
            });
        }

    }

    /**
     * No API check here, unlike getStatusBarHeight; 0 when the platform defines no such dimen.
     */
    public static int getNavigationBarHeight() {
        Resources resources = AppContextWrapper.getAppContext().getResources();
        int result = 0;
        int resourceId = resources.getIdentifier("navigation_bar_height", "dimen", "android");
        if (resourceId > 0) {
            result = resources.getDimensionPixelSize(resourceId);
        }
        return result;
    }

    /**
     * Reads a boolean resource; a null context gives false.
     */
    public static boolean splitModeEnabled(Context context) {
        return context != null && context.getResources().getBoolean(R.bool.split_screen);
    }

    public static void makeActivityCancellableOutside(Activity activity) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            activity.setFinishOnTouchOutside(true);
        }
    }

    /**
     * INVISIBLE and GONE both count as hidden and become VISIBLE, while VISIBLE becomes GONE.
     */
    public static void toggleVisible(View view) {
        if (view != null) {
            setVisible(view, view.getVisibility() != View.VISIBLE);
        }
    }

    public static boolean isVisible(View view) {
        return view != null && view.getVisibility() == View.VISIBLE;
    }

    public static void setMenuTitle(Menu menu, int menuItemId, int titleId) {
        MenuItem menuItem = menu.findItem(menuItemId);
        if (menuItem != null) {
            menuItem.setTitle(titleId);
        }
    }

    /**
     * Parses the current text as HTML; toString drops any spans, so text already converted is
     * re-parsed as plain characters and earlier styling is not kept.
     */
    public static void updateHTMLText(TextView textView) {
        if (textView != null) {

            CharSequence text = Html.fromHtml(textView.getText().toString());
            textView.setText(text);

        }
    }

    public static void setUnderline(TextView textView) {
        if (textView != null) {
            textView.setPaintFlags(textView.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);
        }
    }

    /**
     * dimenId 0 sets the height to 0; the view must already have layout params, and the layout
     * request goes to the parent.
     */
    public static void setViewHeight(View view, @DimenRes int dimenId) {
        if (view == null) return;
        int height = 0;
        if (dimenId != 0) {
            height = view.getResources().getDimensionPixelSize(dimenId);
        }
        if (view.getLayoutParams().height != height) {
            view.getLayoutParams().height = height;
            view.getParent().requestLayout();
        }
    }

    /**
     * Each shadow view that the activity lacks comes back as null and is ignored by setVisible.
     */
    public static void setShadowVisible(Activity activity, boolean visible) {

        if (activity != null) {
            setVisible(activity.findViewById(R.id.shadow_left), visible);
            setVisible(activity.findViewById(R.id.shadow_right), visible);
            setVisible(activity.findViewById(R.id.shadow_top), visible);
            setVisible(activity.findViewById(R.id.shadow_bottom), visible);
        }
    }

    public static void setShadowVisible(View view, boolean visible) {
        if (view != null) {
            setVisible(view.findViewById(R.id.shadow_left), visible);
            setVisible(view.findViewById(R.id.shadow_right), visible);
            setVisible(view.findViewById(R.id.shadow_top), visible);
            setVisible(view.findViewById(R.id.shadow_bottom), visible);
        }
    }

    /**
     * On KitKat and later this only acts for an Activity context, and the listener is installed
     * before the flags change so it sees the resulting change.
     */
    public static void setSystemUiVisibility(Context context, boolean visible, View.OnSystemUiVisibilityChangeListener listener) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            if (context instanceof Activity) {
                Activity activity = (Activity) context;
                View decorView = activity.getWindow().getDecorView();
                decorView.setOnSystemUiVisibilityChangeListener(listener);
                // Showing passes 0, which clears every system UI flag; hiding uses sticky
                // immersive mode with fullscreen and hidden navigation.
                int uiOptions = visible ? 0 : View.SYSTEM_UI_FLAG_IMMERSIVE | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY | View.SYSTEM_UI_FLAG_FULLSCREEN | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION;
                decorView.setSystemUiVisibility(uiOptions);
            }
        } else {
            // Below KitKat the window is not touched; the state is only recorded for
            // isFullscreenMode.
            isFullscreenMode = !visible;
        }
    }

    /**
     * On KitKat and later any non-zero system UI flag counts as fullscreen, and a context that is
     * not an Activity throws IllegalArgumentException.
     */
    public static boolean isFullscreenMode(Context context) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            if (context instanceof Activity) {
                return ((Activity) context).getWindow().getDecorView().getSystemUiVisibility() != 0;
            } else {
                throw new IllegalArgumentException("Activity expected");
            }
        } else {
            return isFullscreenMode;
        }
    }

    public static boolean isLandscapeMode(Context context) {
        return context != null && context.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE;
    }

    /**
     * Returns true only when the screen size bucket is exactly SCREENLAYOUT_SIZE_LARGE and the
     * density is one of the listed values; other buckets, XLARGE included, give false.
     */
    public static boolean isTabletDevice(Context context) {
        boolean xlarge = ((context.getResources().getConfiguration().screenLayout &
                Configuration.SCREENLAYOUT_SIZE_MASK) ==
                Configuration.SCREENLAYOUT_SIZE_LARGE);
        if (xlarge) {
            DisplayMetrics metrics = new DisplayMetrics();
            // When the size test passes, the context must be an Activity for this cast.
            Activity activity = (Activity) context;
            activity.getWindowManager().getDefaultDisplay().getMetrics(metrics);

            if (metrics.densityDpi == DisplayMetrics.DENSITY_DEFAULT
                    || metrics.densityDpi == DisplayMetrics.DENSITY_HIGH
                    || metrics.densityDpi == DisplayMetrics.DENSITY_MEDIUM
                    || metrics.densityDpi == DisplayMetrics.DENSITY_TV
                    || metrics.densityDpi == DisplayMetrics.DENSITY_XHIGH) {
                return true;
            }
        }
        return false;

    }

    /**
     * getMetrics reports the app's display area, unlike the real size used by getScreenSize on
     * newer APIs.
     */
    public static ViewSizes getScreenSizes(Context context) {
        DisplayMetrics displayMetrics = new DisplayMetrics();
        WindowManager windowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        windowManager.getDefaultDisplay().getMetrics(displayMetrics);
        ViewSizes sizes = new ViewSizes();
        sizes.width = displayMetrics.widthPixels;
        sizes.height = displayMetrics.heightPixels;
        return sizes;
    }

    /**
     * Same conversion as dpToPx(int) but with the given context's metrics.
     */
    public static int dpToPx(Context context, int dp) {
        DisplayMetrics displayMetrics = context.getResources().getDisplayMetrics();
        return Math.round(dp * (displayMetrics.densityDpi / 160f));
    }

    /**
     * Returns the laid-out size when both sides are positive, otherwise a measured size.
     */
    public static ViewSizes getSizes(View view) {
        ViewSizes sizes = new ViewSizes();
        sizes.width = view.getWidth();
        sizes.height = view.getHeight();

        if (sizes.isEmpty()) {
            ViewGroup.LayoutParams params = view.getLayoutParams();
            if (params != null) {
                // The layout params sizes are used as AT_MOST limits: params of 200 by 100 let the
                // view measure up to 200 by 100.
                int widthSpec = View.MeasureSpec.makeMeasureSpec(params.width, View.MeasureSpec.AT_MOST);
                int heightSpec = View.MeasureSpec.makeMeasureSpec(params.height, View.MeasureSpec.AT_MOST);
                view.measure(widthSpec, heightSpec);
            }
            // With no params, the measured size from any earlier measure pass is used, which is 0
            // if the view was never measured.
            sizes.width = view.getMeasuredWidth();
            sizes.height = view.getMeasuredHeight();
        }

        return sizes;
    }

    /**
     * The view's parent must be a ViewGroup or null for the cast.
     */
    public static void detachView(View view) {
        Executor.doIfExists((ViewGroup) view.getParent(), parent -> parent.removeView(view));
    }

    /**
     * Moves the view into container, appending it as the last child; a view already in container
     * stays at its position.
     */
    public static void attachView(ViewGroup container, View view) {
        ViewGroup parent = (ViewGroup) view.getParent();
        if (parent != null) {
            if (parent == container) {
                return; //already attached
            } else {
                //remove from old parent
                parent.removeView(view);
            }
        }
        container.addView(view);
    }

    /**
     * Below KitKat only the parent is checked, so a view inside a hierarchy not attached to a
     * window still reports true.
     */
    public static boolean isViewAttached(View view) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            return view.isAttachedToWindow();
        } else {
            return view.getParent() != null;
        }
    }

    /**
     * Unwraps nested ContextWrapper layers until an Activity appears; a ContextThemeWrapper around
     * an activity is unwrapped once. Returns null for a null view or when no Activity is in the
     * chain.
     */
    public static Activity getParentActivity(View view) {
        if (view != null) {
            Context context = view.getContext();
            while (context instanceof ContextWrapper) {
                if (context instanceof Activity) {
                    return (Activity) context;
                }
                context = ((ContextWrapper) context).getBaseContext();
            }
        }
        return null;
    }

    /**
     * Unlike the ProgressBar overload, every value is applied, negative ones included, and the
     * calls are not wrapped in Executor.runInUIThread; max still comes first so progress is not
     * clamped to the old max.
     */
    public static void setProgress(SeekBar seekBar, int maxProgress, int progress, int secondarayProgress) {
        if (seekBar != null) {
            if (seekBar.getMax() != maxProgress) {
                seekBar.setMax(maxProgress);
            }
            if (seekBar.getSecondaryProgress() != secondarayProgress) {
                seekBar.setSecondaryProgress(secondarayProgress);
            }
            if (seekBar.getProgress() != progress) {
                seekBar.setProgress(progress);
            }
        }
    }

    /**
     * Restricts toast duration arguments to the two Toast constants at compile time; not kept at
     * runtime.
     */
    @Retention(RetentionPolicy.SOURCE)
    @IntDef(value = {Toast.LENGTH_LONG, Toast.LENGTH_SHORT})
    public @interface ToastDuration {
    }

    /**
     * Replaceable sink for toasts, installed with setToastProcessor.
     */
    public interface IToastProcessor {
        void showToast(String message, @ToastDuration int duration);
    }

    /**
     * Entries are added by getDrawable(int) and no code here removes them, so each id keeps its
     * first drawable instance.
     */
    private static final HashMap<Integer, Drawable> sDrawableCache = new HashMap<>(128);

    /**
     * Callers get the same Drawable instance for the same id, so state changes such as bounds,
     * tint or alpha on one holder show up in the others. A null load is stored but reloaded next
     * time, because get returns null again.
     */
    public static Drawable getDrawable(int id) throws Resources.NotFoundException {
        synchronized (sDrawableCache) {
            Drawable result = sDrawableCache.get(id);
            if (result == null) {
                result = AppCompatResources.getDrawable(AppContextWrapper.getAppContext(), id);
                sDrawableCache.put(id, result);
            }
            return result;
        }
    }

    /**
     * Clears listeners on the view and, recursively, its descendants; AdapterView children are
     * skipped.
     */
    public static void unBindListeners(View view) {
        if (view != null) {
            try {
                // Click and long-click listeners are cleared only when hasOnClickListeners or
                // isLongClickable report them.
                if (view.hasOnClickListeners()) {
                    view.setOnClickListener(null);
                }

                if (view.isLongClickable()) {
                    view.setOnLongClickListener(null);
                }

                view.setOnTouchListener(null);
                view.setOnDragListener(null);
                view.setOnFocusChangeListener(null);
                view.setOnGenericMotionListener(null);
                view.setOnSystemUiVisibilityChangeListener(null);

                if (view instanceof ViewGroup && !(view instanceof AdapterView)) {
                    int viewCount = ((ViewGroup) view).getChildCount();
                    for (int i = 0; i < viewCount; i++) {
                        unBindListeners(((ViewGroup) view).getChildAt(i));
                    }
                }
            } catch (Exception e) {
                // An exception is logged and stops clearing the rest of that subtree, while
                // siblings handled by a caller higher up are still processed.
                Log.e(TAG, e.getMessage(), e);
            }
        }
    }

    /**
     * Lazily builds one Picasso instance from the application context; the second null check
     * inside the lock keeps two threads from both building one.
     */
    public static Picasso getPicasso() {
        if (mPicasso == null) {
            synchronized (ViewUtils.class) {
                if (mPicasso == null) {
                    mPicasso = new Picasso.Builder(AppContextWrapper.getAppContext()).build();
                }
            }
        }
        return mPicasso;
    }

    private static Picasso mPicasso;


    /**
     * A null component gives false; an Activity, Fragment or View is checked by its helper, and
     * any other type counts as valid.
     */
    public static <T> boolean checkUIComponent(T uiComponent) {
        if (uiComponent != null) {
            if (uiComponent instanceof Activity) {
                return checkActivity((Activity) uiComponent);
            } else if (uiComponent instanceof Fragment) {
                return checkFragment((Fragment) uiComponent);
            } else if (uiComponent instanceof View) {
                return checkViewAttached((View) uiComponent);
            }
        } else {
            return false;
        }
        return true;
    }

    /**
     * Judges the view by its host activity's state, not by window attachment as checkViewAttached
     * does.
     */
    public static boolean checkView(View view) {
        boolean result = false;
        if (view != null) {
            Activity activity = getParentActivity(view);
            result = checkActivity(activity);
        }
        return result;
    }

    public static boolean checkViewAttached(View view) {
        return view != null && ViewCompat.isAttachedToWindow(view);
    }

    public static boolean checkActivity(Activity activity) {
        boolean result = false;
        if (activity != null) {
            if (!activity.isFinishing() &&
                    !isDestroyed(activity)) {
                result = true;
            }
        }
        return result;
    }

    /**
     * A fragment that is detached, being removed or without a host activity counts as invalid.
     */
    public static boolean checkFragment(Fragment fragment) {
        boolean result = false;
        if (fragment != null) {
            if (!fragment.isDetached() &&
                    !fragment.isRemoving()) {

                Activity activity = fragment.getActivity();
                result = checkActivity(activity);
            }
        }
        return result;
    }

    /**
     * Below API 17 the method does not exist, so the activity is treated as not destroyed.
     */
    private static boolean isDestroyed(Activity activity) {
        boolean result = false;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
            result = activity.isDestroyed();
        }
        return result;
    }

    /**
     * Replaces the sink for every later showToast call.
     */
    public static void setToastProcessor(IToastProcessor processor) {
        sDefaultToastProcessor = processor;
    }

    /**
     * A null array or any null element gives false; an empty array gives true because the loop has
     * nothing to reject.
     */
    public static boolean exist(View... views) {
        if (views == null) return false;

        for (View view : views) {
            if (view == null) {
                return false;
            }
        }

        return true;
    }
}
