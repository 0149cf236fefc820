/*
 * Builds a popup hint and keeps it pinned next to a target view. The constructor inflates the
 * layout, reads sizes and configures the PopupWindow. Callers then set an icon and text, and call
 * show, which posts the first placement to the target's queue. calculateTipLocation places the tip
 * above or below the target when the target's horizontal center leaves room for the arrow, and
 * otherwise to its left or right. As side effects it picks the visible arrow, the entry animation
 * and the window width. Layout listeners on the target and on the popup call relocate so the popup
 * follows the target. Dismissal unhooks the target listener and then notifies the
 * OnDismissListener.
 */
package com.zalnelia.tips;

import android.app.Activity;
import android.content.Context;
import android.graphics.Point;
import android.graphics.drawable.ColorDrawable;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.zalnelia.lib.baseapp.R;
import com.zalnelia.utils.Log;
import com.zalnelia.utils.ViewUtils;

public class Tip {
    private static final String TAG = "Tip";
    /**
     * Milliseconds after the popup appears during which touches are swallowed without dismissing
     * it, compared against System.currentTimeMillis.
     */
    private static final long ANIMATION_DURATION = 800;

    private final TextView textTextView;
    private final PopupWindow popupWindow;
    private View targetView;
    private final ImageView iconImageView;
    /**
     * Stays 0 until the popup is first shown.
     */
    private long animationStartTime;
    private final Context context;
    private final View popupView;
    private final View bottomArrow;
    private final View topArrow;
    private final View contentView;
    private final int arrowHeight;
    private final int arrowWidth;
    /**
     * Configured tip width, also used in place of the content's measured width before the first
     * layout.
     */
    private final int popupContentWidth;
    private final int screenPadding;
    private final int tipPadding;
    private final int screenHeight;
    private final int screenWidth;
    private final int screenCenterX;
    private final int screenCenterY;
    /**
     * Starts equal to popupContentWidth and is widened by the side placement to make room for the
     * arrow; relocate passes it to update.
     */
    private int popupWidth;
    /**
     * Last position applied; relocate skips update when the new Point equals it, so repeated
     * layout passes with no movement cost nothing.
     */
    private Point lastTipLocation;
    private final View leftArrow;
    private final View rightArrow;
    private OnDismissListener onDismissListener;

    public Tip(Activity activity) {
        // Resources and screen size are read through the application context, while the layout
        // below is inflated with the activity itself.
        context = activity.getApplicationContext();
        popupContentWidth = context.getResources().getDimensionPixelSize(R.dimen.tip_width);
        tipPadding = context.getResources().getDimensionPixelSize(R.dimen.tip_padding);
        arrowWidth = context.getResources().getDimensionPixelSize(R.dimen.tip_arrow_width_horizontal);
        arrowHeight = context.getResources().getDimensionPixelSize(R.dimen.tip_arrow_height_horizontal);
        screenPadding = context.getResources().getDimensionPixelSize(R.dimen.tip_screen_padding);
        popupWidth = popupContentWidth;
        popupView = View.inflate(activity, R.layout.tip, null);

        contentView = popupView.findViewById(R.id.tip_layout);
        iconImageView = ((ImageView) contentView.findViewById(R.id.icon));
        textTextView = ((TextView) contentView.findViewById(R.id.text));

        topArrow = popupView.findViewById(R.id.tip_top_arrow);
        bottomArrow = popupView.findViewById(R.id.tip_bottom_arrow);

        leftArrow = popupView.findViewById(R.id.tip_left_arrow);
        rightArrow = popupView.findViewById(R.id.tip_right_arrow);

        // Screen size and its center are final and read once here, so later placement always uses
        // these values.
        ViewUtils.ViewSizes sizes = ViewUtils.getScreenSizes(context);
        screenHeight = sizes.height;
        screenWidth = sizes.width;
        screenCenterX = screenWidth / 2;
        screenCenterY = screenHeight / 2;

        popupWindow = new PopupWindow(popupView, popupWidth, ViewGroup.LayoutParams.WRAP_CONTENT);
        popupWindow.setBackgroundDrawable(new ColorDrawable());
        // With clipping off, the window may be placed at coordinates that run past the screen
        // edges.
        popupWindow.setClippingEnabled(false);
        popupWindow.setFocusable(true);
        popupWindow.setOutsideTouchable(false);
        // Internal cleanup runs first, so the external listener is called after targetView has
        // already been cleared.
        popupWindow.setOnDismissListener(() -> {
            Tip.this.onDismiss();
            if (onDismissListener != null) {
                onDismissListener.onDismiss();
            }
        });
        // Touches are swallowed; they dismiss the tip only once the show animation is over
        popupWindow.setTouchInterceptor((v, event) -> {
            if (System.currentTimeMillis() > animationStartTime + ANIMATION_DURATION) {
                popupWindow.dismiss();
            }
            return true;
        });
    }

    public void setOnDismissListener(OnDismissListener onDismissListener) {
        this.onDismissListener = onDismissListener;
    }

    public Tip icon(int drawable) {
        iconImageView.setImageResource(drawable);
        return this;
    }

    public Tip text(int text) {
        textTextView.setText(text);
        return this;
    }

    public Tip text(String text) {
        textTextView.setText(text);
        return this;
    }

    /**
     * Registers both layout listeners and defers the first placement; returns this so it can end a
     * chain such as icon(..).text(..).show(view).
     */
    public Tip show(View targetView) {
        this.targetView = targetView;
        targetView.getViewTreeObserver().addOnGlobalLayoutListener(onTargetViewGlobalLayoutListener);
        popupView.getViewTreeObserver().addOnGlobalLayoutListener(() -> relocate(targetView));
        // The post runs after work already queued on the target's thread. If the target is hidden
        // by then, calculateTipLocation returns null and nothing is shown.
        targetView.post(() -> {
            Point tipLocation = calculateTipLocation(targetView);
            if (tipLocation == null) {
                return;
            }

            int x = tipLocation.x;
            int y = tipLocation.y;
            popupWindow.showAtLocation(targetView, Gravity.NO_GRAVITY, x, y);
            // Starts the window in which the touch interceptor ignores taps.
            animationStartTime = System.currentTimeMillis();
        });
        return this;
    }


    public void dismiss() {
        popupWindow.dismiss();
    }

    private void relocate(View targetView) {
        Point location = calculateTipLocation(targetView);
        if (location == null) {
            return;
        }

        int x = location.x;
        int y = location.y;

        // On the first call lastTipLocation is null, so equals is false and the update goes
        // through.
        if (location.equals(lastTipLocation)) {
            return;
        }

        lastTipLocation = location;

        Log.i(TAG, "Showing tip at: " + location);

        popupWindow.update(x, y, popupWidth, ViewGroup.LayoutParams.MATCH_PARENT);
    }

    /**
     * Returns the popup's top-left corner in screen coordinates, or null when the target is not
     * shown. It also sets the animation style, the visible arrow and, for side placement,
     * popupWidth.
     */
    private Point calculateTipLocation(View targetView) {
        // When a listener is set, it is told the target was hidden and the tip is dismissed; in
        // every case null tells the caller to skip placement.
        if (!targetView.isShown()) {
            Log.w(TAG, "Target view became hidden");
            if (onDismissListener != null) {
                onDismissListener.onTargetViewHidden();
                dismiss();
            }
            return null;
        }

        Point tipLocation = new Point();

        int[] targetCoordinates = new int[2];
        targetView.getLocationOnScreen(targetCoordinates);
        int targetViewCenterX = targetCoordinates[0] + targetView.getMeasuredWidth() / 2;
        int targetViewCenterY = targetCoordinates[1] + targetView.getMeasuredHeight() / 2;

        // Before the content is measured, its width and height are 0. The configured width stands
        // in for the width, and the popup's own layout listener corrects the height-based position
        // once measured.
        int tipMeasuredWidth = contentView.getMeasuredWidth() == 0 ? popupContentWidth : contentView.getMeasuredWidth();
        int tipMeasuredHeight = contentView.getMeasuredHeight();
        int targetViewX = targetCoordinates[0];
        int targetViewY = targetCoordinates[1];

        boolean showUp;
        // Placement above or below is tried first; side placement is used only when the arrow
        // cannot sit under the target's center.
        if (canLocateVertically(targetViewCenterX)) {
            showUp = targetViewCenterY > screenCenterY;
            boolean showToTheLeft = targetViewCenterX > screenCenterX;

            int arrowShiftRight = 0;
            if (showToTheLeft) { // показываем справа от центра
                // Example with screenWidth 700, screenPadding 16, tipPadding 24, arrowWidth 20,
                // tip width 600 and target center 580: x = 580 - 600 + 24 + 10 = 14, shift = 16 -
                // 14 = 2, so x becomes 16 and the arrow moves 2 px further in.
                tipLocation.x = targetViewCenterX - tipMeasuredWidth + tipPadding + arrowWidth / 2;
                arrowShiftRight = screenPadding - tipLocation.x;
                if (arrowShiftRight > 0) {
                    tipLocation.x += arrowShiftRight;
                }
            } else {
                tipLocation.x = targetViewCenterX - tipPadding - arrowWidth / 2;
                // Mirror of the case above: the overflow past the right padding is pulled back and
                // added to the arrow's margin.
                arrowShiftRight = (tipLocation.x + tipMeasuredWidth) - (screenWidth - screenPadding);
                if (arrowShiftRight > 0) {
                    tipLocation.x -= arrowShiftRight;
                }
            }

            if (showUp) { // показываем над таргетом
                // The tip's bottom sits arrowHeight above the target's top, which leaves room for
                // the arrow below the content.
                tipLocation.y = targetViewY - arrowHeight - tipMeasuredHeight;
                setPopupWindowAnimationStyle(showToTheLeft ? R.style.Tip_Animation_Top_Left : R.style.Tip_Animation_Top_Right);
            } else {
                tipLocation.y = targetViewY + targetView.getMeasuredHeight();
                setPopupWindowAnimationStyle(showToTheLeft ? R.style.Tip_Animation_Bottom_Left : R.style.Tip_Animation_Bottom_Right);
            }
            // A negative shift means no clamping happened, so it is treated as 0 and the arrow
            // margin stays at tipPadding.
            showHorizontalArrow(showUp, showToTheLeft, Math.max(0, arrowShiftRight));
        } else if (canLocateHorizontally(tipMeasuredWidth, targetViewX, targetViewX + targetView.getMeasuredWidth())) {
            // A target right of the screen center gets the tip on its left side, and the reverse.
            boolean showRight = targetViewCenterX > screenCenterX;


            if (showRight) {
                tipLocation.x = targetViewX - arrowHeight - tipMeasuredWidth;
            } else {
                tipLocation.x = targetViewX + targetView.getMeasuredWidth();
            }

            setPopupWindowAnimationStyle(showRight ? R.style.Tip_Animation_Left : R.style.Tip_Animation_Right);

            tipLocation.y = targetViewCenterY - tipMeasuredHeight / 2;

            showSideArrow(!showRight);

            // The window is widened by the arrow's length so the side arrow fits beside the
            // content.
            popupWidth = tipMeasuredWidth + arrowHeight;
        } else {
            // Neither placement fits; tipLocation is still (0, 0) and is returned, so the popup
            // goes to the screen origin.
            Log.e(TAG, "Cannot locate tip on screen");
        }
        return tipLocation;
    }

    /**
     * The style is set only while the popup is not showing, so relocations after show keep the
     * animation chosen for the first placement.
     */
    private void setPopupWindowAnimationStyle(int animationStyle) {
        if (!popupWindow.isShowing()) {
            popupWindow.setAnimationStyle(animationStyle);
        }
    }

    /**
     * True when the arrow's center, tipPadding + arrowWidth / 2 from the tip edge, can line up
     * with the target's center inside the padded screen. With width 1080, padding 16, tipPadding
     * 24 and arrowWidth 20, the center must lie in 50..1030.
     */
    private boolean canLocateVertically(int targetViewCenterX) {
        return (targetViewCenterX + tipPadding + arrowWidth / 2) <= screenWidth - screenPadding &&
                (targetViewCenterX - tipPadding - arrowWidth / 2) >= screenPadding;
    }

    /**
     * The third argument receives the target's right edge from the caller; true when the tip plus
     * arrow fits either left of the target or right of it within the padding.
     */
    private boolean canLocateHorizontally(int tipMeasuredWidth, int targetViewX, int targetViewCenterX) {
        return targetViewX > screenPadding + tipMeasuredWidth + arrowHeight ||
                targetViewCenterX + tipMeasuredWidth + arrowHeight + screenPadding < screenWidth;
    }

    /**
     * top means the tip is above the target, so the arrow shown is the one on the tip's bottom.
     * The right argument receives showToTheLeft and anchors the arrow to the tip's right edge. The
     * margin is tipPadding plus the clamp shift.
     */
    private void showHorizontalArrow(boolean top, boolean right, int arrowShiftRight) {
        View arrow;
        if (top) {
            arrow = bottomArrow;
        } else {
            arrow = this.topArrow;
        }
        RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) arrow.getLayoutParams();
        if (right) {
            layoutParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
            layoutParams.rightMargin = tipPadding + arrowShiftRight;
        } else {
            layoutParams.leftMargin = tipPadding + arrowShiftRight;
        }
        arrow.setLayoutParams(layoutParams);
        // All four arrows are hidden before the chosen one is shown, so only one is visible after
        // any relocation.
        hideAllArrows();
        arrow.setVisibility(View.VISIBLE);
    }

    private void showSideArrow(boolean left) {
        View arrow = left ? leftArrow : rightArrow;
        hideAllArrows();
        arrow.setVisibility(View.VISIBLE);
    }

    private void hideAllArrows() {
        topArrow.setVisibility(View.GONE);
        bottomArrow.setVisibility(View.GONE);
        leftArrow.setVisibility(View.GONE);
        rightArrow.setVisibility(View.GONE);
    }

    /**
     * Unhooks the target listener and clears targetView, so later target layout passes no longer
     * call relocate.
     */
    private void onDismiss() {
        if (targetView != null) {
            targetView.getViewTreeObserver().removeGlobalOnLayoutListener(onTargetViewGlobalLayoutListener);
            targetView = null;
        }
    }

    /**
     * Kept in a field so that onDismiss can remove this exact instance. The null check covers
     * layout passes that arrive after onDismiss cleared targetView.
     */
    private ViewTreeObserver.OnGlobalLayoutListener onTargetViewGlobalLayoutListener = new ViewTreeObserver.OnGlobalLayoutListener() {
        @Override
        public void onGlobalLayout() {
            if (targetView != null) {
                relocate(targetView);
            }
        }
    };

    interface OnDismissListener {
        void onDismiss();

        /**
         * Called from calculateTipLocation when the target view is no longer shown.
         */
        void onTargetViewHidden();
    }

    @Override
    public String toString() {
        return "Tip{" +
                "textTextView=" + textTextView.getText().toString() +
                ", targetView=" + targetView +
                '}';
    }
}
