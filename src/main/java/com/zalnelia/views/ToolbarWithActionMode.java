/*
 * Hosts two Toolbars stacked in a FrameLayout: a regular toolbar, and an optional action-mode
 * toolbar that stays GONE until startActionMode shows it in the same area. Both are inflated from
 * layout ids read from XML attributes or set in code, and each replaces any previously added one.
 * A single ActionMode object forwards title, subtitle and menu calls to the action-mode toolbar.
 * It routes clicks to the ActionMode.Callback stored by the latest startActionMode, so finishing
 * the mode needs a prior start. The container can also be shown, hidden or slid vertically, and it
 * takes an optional companion view from IToolbarManagementCallback along with it.
 */
package com.zalnelia.views;

import android.app.Activity;
import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.TranslateAnimation;
import android.widget.FrameLayout;

import androidx.appcompat.view.ActionMode;
import androidx.appcompat.widget.Toolbar;

import com.zalnelia.lib.baseapp.R;
import com.zalnelia.utils.Log;

/**
 * Toolbar with ActionMode support.
 */
public class ToolbarWithActionMode extends FrameLayout {

    private static final String TAG = "ToolbarWithActionMode";

    private Toolbar actionModeToolbar;
    private Toolbar toolbar;
    private Drawable toolbarNavigationIcon;
    private ActionMode.Callback callback;
    private int toolbarInsetLeft;
    private int defaultContentInsentLeft;
    /**
     * One instance serves every action mode, and each startActionMode returns it again. Its title,
     * subtitle and menu all live on actionModeToolbar, so that toolbar must exist before any
     * method here is used.
     */
    private ActionMode actionMode = new ActionMode() {
        @Override
        public void setTitle(CharSequence title) {
            actionModeToolbar.setTitle(title);
        }

        @Override
        public void setTitle(int resId) {
            actionModeToolbar.setTitle(resId);
        }

        @Override
        public void setSubtitle(CharSequence subtitle) {
            actionModeToolbar.setSubtitle(subtitle);
        }

        @Override
        public void setSubtitle(int resId) {
            actionModeToolbar.setSubtitle(resId);
        }

        @Override
        public void setCustomView(View view) {
            actionModeToolbar.addView(view);
        }

        @Override
        public void invalidate() {
            // Re-runs the callback's onPrepareActionMode against the action-mode toolbar's current
            // menu, using the callback from the last startActionMode.
            callback.onPrepareActionMode(this, actionModeToolbar.getMenu());
        }

        @Override
        public void finish() {
            finishActionMode();
        }

        @Override
        public Menu getMenu() {
            return actionModeToolbar.getMenu();
        }

        @Override
        public CharSequence getTitle() {
            return actionModeToolbar.getTitle();
        }

        @Override
        public CharSequence getSubtitle() {
            return actionModeToolbar.getSubtitle();
        }

        @Override
        public View getCustomView() {
            return null;
        }

        @Override
        public MenuInflater getMenuInflater() {
            // Needs the view's Context to be an Activity; any other Context makes this cast throw
            // ClassCastException.
            return ((Activity) getContext()).getMenuInflater();
        }
    };

    public ToolbarWithActionMode(Context context) {
        this(context, null);
    }

    public ToolbarWithActionMode(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public ToolbarWithActionMode(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context, attrs, defStyleAttr, 0);
    }

    /**
     * Initialize widget, apply provided attributes.
     */
    private void init(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {

        // The constructors always pass defStyleRes 0, so styling comes only from attrs and
        // defStyleAttr.
        TypedArray a = context.getTheme().obtainStyledAttributes(attrs, R.styleable.ToolbarWithActionMode, defStyleAttr, defStyleRes);
        try {
            // A missing toolbarLayout attribute yields 0, which is still passed to
            // setToolbarLayoutId; unlike the action-mode setter, that method has no early return
            // for 0.
            int toolbarLayout = a.getResourceId(R.styleable.ToolbarWithActionMode_toolbarLayout, 0);
            setToolbarLayoutId(toolbarLayout);
            int actionModeToolbarLayout = a.getResourceId(R.styleable.ToolbarWithActionMode_actionModeToolbarLayout, 0);
            setActionModeToolbarLayoutId(actionModeToolbarLayout);
            if (a.hasValue(R.styleable.ToolbarWithActionMode_toolbarTitle)) {
                setTitle(a.getString(R.styleable.ToolbarWithActionMode_toolbarTitle));
            }
        } catch (Exception e) {
            // Any failure while applying attributes is logged and rethrown wrapped, so
            // construction fails. This includes the IllegalArgumentException from a layout whose
            // root is not a Toolbar. The finally block recycles the TypedArray either way.
            Log.e(TAG, "Error applying provided attributes");
            throw new RuntimeException(e);
        } finally {
            a.recycle();
        }

        // In the layout editor preview, init stops here and defaultContentInsentLeft stays 0.
        if(isInEditMode()) {
            return;
        }

        defaultContentInsentLeft = context.getResources().getDimensionPixelSize(R.dimen.pb_actionbar_padding);
    }

    public void setToolbarLayoutId(int id) {
        // Inflating with a null root returns the layout's root view itself, and that root must be
        // a Toolbar.
        View toolbar = inflate(getContext(), id, null);
        if (toolbar instanceof Toolbar) {
            if(this.toolbar != null) {
                //If setToolbarLayoutId called twice force remove old toolbar
                this.removeView(this.toolbar);
            }
            // setToolbar captures the navigation icon and left inset before the view is added to
            // this layout.
            setToolbar((Toolbar) toolbar);
            this.addView(this.toolbar, generateDefaultLayoutParams());
        } else {
            // Only the editor preview tolerates a null result; a root that is not a Toolbar, or
            // null at runtime, throws.
            if(isInEditMode() && (toolbar == null)) {
                return;
            }
            throw new IllegalArgumentException("toolbarLayout must contain only Toolbar as root element, but was:" + toolbar);
        }
    }

    /**
     * Stores the toolbar and snapshots its navigation icon and left content inset, which
     * setDisplayHomeAsUpEnabled restores later. It does not add the view to this layout;
     * setToolbarLayoutId does that.
     */
    public void setToolbar(Toolbar toolbar) {
        this.toolbar = toolbar;
        this.toolbarNavigationIcon = toolbar.getNavigationIcon();
        this.toolbarInsetLeft = toolbar.getContentInsetLeft();
    }

    public void setActionModeToolbarLayoutId(int id) {
        if(id == 0) {
            //nothing to set
            return;
        }
        View actionModeToolbar = inflate(getContext(), id, null);
        if (actionModeToolbar instanceof Toolbar) {
            if(this.actionModeToolbar != null) {
                //If setActionModeToolbarLayoutId called twice force remove old toolbar
                this.removeView(this.actionModeToolbar);
            }
            setActionModeToolbar((Toolbar) actionModeToolbar);
            if(this.actionModeToolbar != null) {
                this.addView(this.actionModeToolbar, generateDefaultLayoutParams());
                // Added as GONE, so only the regular toolbar shows until startActionMode.
                this.actionModeToolbar.setVisibility(View.GONE);
            }
        } else {
            throw new IllegalArgumentException("toolbarLayout must containt only Toolbar as root element");
        }
    }

    /**
     * Set Toolbar to be used in ActionMode, overrides {@link #setActionModeToolbarLayoutId}
     */
    public void setActionModeToolbar(Toolbar actionModeToolbar) {
        // Only replaces the reference. The view is not added to or removed from this layout, so
        // the caller must place it.
        this.actionModeToolbar = actionModeToolbar;
    }

    public ActionMode startActionMode(ActionMode.Callback callback) {
        // Without an action-mode toolbar nothing can host the mode, so the else branch throws
        // IllegalStateException.
        if(actionModeToolbar != null) {
            this.callback = callback;
            // The listeners are installed again on each start and call through this.callback,
            // which is the callback of the latest start.
            actionModeToolbar.setNavigationOnClickListener(view -> finishActionMode());
            actionModeToolbar.setOnMenuItemClickListener(item -> {
                // A true result closes the mode.
                boolean finishActionMode = this.callback.onActionItemClicked(actionMode, item);
                if(finishActionMode) {
                    finishActionMode();
                }
                return finishActionMode;
            });
            // Clearing first drops items from a previous mode. onCreateActionMode then fills the
            // menu, and invalidate runs onPrepareActionMode, so the toolbar appears with a
            // prepared menu.
            actionMode.getMenu().clear();
            this.callback.onCreateActionMode(actionMode, actionMode.getMenu());
            actionMode.invalidate();
            actionModeToolbar.setVisibility(View.VISIBLE);
        } else {
            throw new IllegalStateException("You must set ActionModeToolbar before starting Action Mode!");
        }
        return actionMode;
    }

    private void finishActionMode() {
        // Hides the action-mode toolbar and notifies the callback. callback is only set by
        // startActionMode, so calling this earlier throws a NullPointerException. The menu stays
        // as it is until the next start clears it.
        actionModeToolbar.setVisibility(View.GONE);
        this.callback.onDestroyActionMode(actionMode);
    }

    public Toolbar getToolbar() {
        return toolbar;
    }

    public void setDisplayHomeAsUpEnabled(boolean enabled) {
        // When enabled, restores the icon and inset captured by setToolbar. When disabled, removes
        // the icon and uses the pb_actionbar_padding pixel size instead, e.g. 72 px captured
        // versus that dimension.
        toolbar.setNavigationIcon(enabled ? toolbarNavigationIcon : null);
        // Integer.MIN_VALUE is Toolbar's undefined marker, so only the left inset changes and the
        // right inset keeps its value.
        toolbar.setContentInsetsAbsolute(enabled ? toolbarInsetLeft : defaultContentInsentLeft, Integer.MIN_VALUE);
    }

    public void show() {
        setVisibility(View.VISIBLE);
        // The companion view is optional; with no callback, or one that returns null, only this
        // container changes.
        if(mToolbarManagementCallback != null && mToolbarManagementCallback.getViewUnderToolbar() != null) {
            mToolbarManagementCallback.getViewUnderToolbar().setVisibility(View.VISIBLE);
        }
    }

    public void hide() {
        setVisibility(View.GONE);
        if(mToolbarManagementCallback != null && mToolbarManagementCallback.getViewUnderToolbar() != null) {
            mToolbarManagementCallback.getViewUnderToolbar().setVisibility(View.GONE);
        }
    }

    public void animatedHide(long duration) {
        // Runs only from VISIBLE, so calls made while already hidden do nothing.
        if (getVisibility() == View.VISIBLE) {
            // Slides up from its place by getBottom() pixels. For a bar at the parent's top with a
            // bottom of 168 px, that is 0 to -168, fully out of view. The companion view gets the
            // same offset so both move together.
            startAnimation(getAnimationHide(this, duration, 0, -getBottom()));
            if(mToolbarManagementCallback != null && mToolbarManagementCallback.getViewUnderToolbar() != null) {
                Animation animationHide = getAnimationHide(mToolbarManagementCallback.getViewUnderToolbar(), duration, 0, -getBottom());
                mToolbarManagementCallback.getViewUnderToolbar().startAnimation(animationHide);
            }
        }
    }

    public void animatedShow(long duration) {
        // Starts at -getBottom() and slides down to 0, the reverse of animatedHide; it runs only
        // when not already VISIBLE.
        if (getVisibility() != View.VISIBLE) {
            startAnimation(getAnimationShow(this, duration, -getBottom(), 0));
            if(mToolbarManagementCallback != null && mToolbarManagementCallback.getViewUnderToolbar() != null) {
                Animation animationHide = getAnimationShow(mToolbarManagementCallback.getViewUnderToolbar(), duration, -getBottom(), 0);
                mToolbarManagementCallback.getViewUnderToolbar().startAnimation(animationHide);
            }
        }
    }

    /**
     * Builds a decelerating vertical slide from the third argument to the fourth, since
     * TranslateAnimation takes the start Y and then the end Y. The view becomes VISIBLE when the
     * slide starts so it is drawn during the motion, and fillAfter keeps the end offset of 0.
     */
    private Animation getAnimationShow(final View view, long duration, float toY, float fromY) {
        Animation animation = new TranslateAnimation(0, 0, toY, fromY);
        animation.setInterpolator(new DecelerateInterpolator());
        animation.setDuration(duration);
        animation.setFillAfter(true);
        animation.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
                view.setVisibility(View.VISIBLE);
            }

            @Override
            public void onAnimationEnd(Animation animation) {

            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }
        });
        return animation;
    }

    private Animation getAnimationHide(final View view, long duration, float toY, float fromY) {
        // The same slide, but without an interpolator; fillAfter holds the off-screen position
        // until the end listener hides the view.
        final Animation animation = new TranslateAnimation(0, 0, toY, fromY);
        animation.setDuration(duration);
        animation.setFillAfter(true);
        animation.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {

            }

            @Override
            public void onAnimationEnd(Animation animation) {
                // Hidden only after the slide ends, so the motion stays visible; visibility is
                // left GONE and the kept translation is cleared so a later show() draws in place.
                view.setVisibility(View.GONE);
                view.clearAnimation();
            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }
        });
        return animation;
    }

    public void setTitle(CharSequence title) {
        toolbar.setTitle(title);
    }

    public void setTitle(int titleResId) {
        toolbar.setTitle(titleResId);
    }

    /**
     * Optional; set through setToolbarManagementCallback and read by show, hide and the animated
     * variants.
     */
    private IToolbarManagementCallback mToolbarManagementCallback;

    public void setToolbarManagementCallback(IToolbarManagementCallback playlistViewAndToolbarCallback) {
        mToolbarManagementCallback = playlistViewAndToolbarCallback;
    }

    public interface IToolbarManagementCallback {
        View getViewUnderToolbar();
    }
}
