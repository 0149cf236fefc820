/*
 * Shows a full-screen tip overlay that teaches a tap and then a swipe, at either the center or the
 * bottom of the screen. showTipIfNeed checks stored property flags and the static mShown flag,
 * then schedules a delayed start of TipsActivity_ with the tip type as an extra. onCreate reads
 * that type and finishes at once for NONE; otherwise it sets icon alpha, visibility and hint text
 * from mClickedOnce. The first tap on the root animates from the tap hint to the swipe hint, and
 * the second tap closes the screen. onResume records the tip as shown, onStop clears mShown, and
 * finish sends ACTION_SHOWED_TIPS.
 */
package com.zalnelia.app;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.zalnelia.activities.LockingActivity;
import com.zalnelia.animations.AnimationUtils;
import com.zalnelia.executor.Executor;
import com.zalnelia.lib.baseapp.R;
import com.zalnelia.prefs.Properties_;
import com.zalnelia.runnable.RunnableOnActivity;
import com.zalnelia.utils.BroadcastManager;
import com.zalnelia.utils.PackageUtils;

public class TipsActivity extends LockingActivity {

	public static final String ACTION_SHOWED_TIPS = "ACTION_SHOWED_TIPS";
	/**
	 * Alpha given to the icon that is not the current step.
	 */
	private static final float TIPS_DISABLED = 0.15f;
	private static final String TIPS_TYPE = "tips_type";
	/**
	 * Full length of the icon alpha animations; the hint fade-out and fade-in each take half, so
	 * 200 each.
	 */
	private static final int TIPS_ANIMATION = 400;

	public enum TipsType {
		NONE(0), TIPS_CENTER(1), TIPS_BOTTOM(2);
		private int mValue = 0;

		TipsType(int val) {
			mValue = val;
		}

		public int toInt() {
			return mValue;
		}

		/**
		 * Codes with no match fall back to NONE; fromInt(5) gives NONE, and onCreate then
		 * finishes.
		 */
		public static TipsType fromInt(int code) {
			for (TipsType t : TipsType.values()) {
				if (t.toInt() == code) {
					return t;
				}
			}
			return NONE;
		}
	}

	public interface IExpandable {
		boolean isExpanded();
	}

	/**
	 * Static, so it is shared by every call and instance: set just before a start and cleared in
	 * onStop, it blocks any further tip while one is pending or on screen.
	 */
	private static boolean mShown = false;

	private View root;
	private ImageView centerTap;
	private ImageView centerSwipe;
	private ImageView bottomTap;
	private ImageView bottomSwipe;
	private TextView centerHint;
	private TextView bottomHint;

	private TipsType mTipsType = TipsType.NONE;

	/**
	 * Package-visible so the subclass can save and restore it; after a restore with true, the
	 * screen opens directly in the swipe step.
	 */
	boolean mClickedOnce = false;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.tips_activity);

		root = findViewById(R.id.tips_root);
		centerTap = (ImageView) findViewById(R.id.center_tap);
		centerSwipe = (ImageView) findViewById(R.id.center_swipe);
		bottomTap = (ImageView) findViewById(R.id.bottom_tap);
		bottomSwipe = (ImageView) findViewById(R.id.bottom_swipe);
		centerHint = (TextView) findViewById(R.id.text_hint_center);
		bottomHint = (TextView) findViewById(R.id.text_hint_bottom);

		// A missing extra defaults to NONE.
		int tipsType = getIntent().getIntExtra(TIPS_TYPE, TipsType.NONE.toInt());
		mTipsType = TipsType.fromInt(tipsType);

		if(mTipsType == TipsType.NONE) {
			finish();
			return;
		}

		// Before the first tap, tap icons are at 1 and swipe icons at 0.15; after it, this is
		// reversed.
		centerTap.setAlpha(!mClickedOnce ? 1.f : TIPS_DISABLED);
		centerSwipe.setAlpha(mClickedOnce ? 1.f : TIPS_DISABLED);
		bottomTap.setAlpha(!mClickedOnce ? 1.f : TIPS_DISABLED);
		bottomSwipe.setAlpha(!mClickedOnce ? TIPS_DISABLED : 1.f);

		centerTap.setVisibility(mTipsType == TipsType.TIPS_CENTER ? View.VISIBLE : View.GONE);
		centerSwipe.setVisibility(mTipsType == TipsType.TIPS_CENTER ? View.VISIBLE : View.GONE);
		bottomTap.setVisibility(mTipsType == TipsType.TIPS_BOTTOM ? View.VISIBLE : View.GONE);
		bottomSwipe.setVisibility(mTipsType == TipsType.TIPS_BOTTOM ? View.VISIBLE : View.GONE);

		centerHint.setVisibility(mTipsType == TipsType.TIPS_CENTER ? View.VISIBLE : View.GONE);
		bottomHint.setVisibility(mTipsType == TipsType.TIPS_BOTTOM ? View.VISIBLE : View.GONE);

		centerHint.setText(mClickedOnce ? R.string.tips_swipe : R.string.tips_center_tap);
		bottomHint.setText(mClickedOnce ? R.string.tips_swipe : R.string.tips_bottom_tap);

		root.setOnClickListener(view -> {
			if (mClickedOnce) {
				finish();
			} else {
				mClickedOnce = true;
				switch (mTipsType) {
				case TIPS_CENTER:
					AnimationUtils.alphaAnimation(centerTap, TIPS_ANIMATION, TIPS_DISABLED);
					AnimationUtils.alphaAnimation(centerSwipe, TIPS_ANIMATION, 1.f);
					// The hint fades out, then the callback swaps its text and fades it back in,
					// so the text changes while it is hidden.
					AnimationUtils.hideAnimation(centerHint, 0.f, TIPS_ANIMATION / 2, 0, 0,
							()-> {
								centerHint.setText(R.string.tips_swipe);
								AnimationUtils.visibleAnimation(centerHint, TIPS_ANIMATION / 2);
							});
					break;
				case TIPS_BOTTOM:
					AnimationUtils.alphaAnimation(bottomTap, TIPS_ANIMATION, TIPS_DISABLED);
					AnimationUtils.alphaAnimation(bottomSwipe, TIPS_ANIMATION, 1.f);
					AnimationUtils.hideAnimation(bottomHint, 0.f, TIPS_ANIMATION / 2, 0, 0,
							() -> {
								bottomHint.setText(R.string.tips_swipe);
								AnimationUtils.visibleAnimation(bottomHint, TIPS_ANIMATION / 2);
							});
					break;
				default:
					break;

				}
			}
		});
	}

	@Override
	protected void onResume() {
		super.onResume();
		// The tip is recorded as soon as it is visible, so needShowTip returns false for it
		// afterwards, even if the user leaves without tapping.
		setTipShown(mTipsType);
	}

	@Override
	protected void onStop() {

		super.onStop();
		// Lets a later showTipIfNeed call show a tip again.
		mShown = false;
	}

	private static boolean needShowTip(TipsType tip, IExpandable player) {

		if (mShown) {
			return false;
		}

		Properties_ prop = PackageUtils.getAppProperties();

		switch (tip) {
		case TIPS_CENTER:
			// The center tip needs the bottom tip already recorded, the center tip not yet
			// recorded and the player expanded; with playerShown false, the recursive call returns
			// true, so this returns false. A null player also gives false.
			return (!needShowTip(TipsType.TIPS_BOTTOM, null) && !prop.playerExpanded().getOr(false))
					&& (player != null ? player.isExpanded() : false);
		case TIPS_BOTTOM:
			return !prop.playerShown().getOr(false);
		case NONE:
		default:
			return false;
		}
	}

	private static void setTipShown(TipsType tip) {
		Properties_ prop = PackageUtils.getAppProperties();
		switch (tip) {
		case TIPS_CENTER:
			prop.playerExpanded().put(true);
			break;
		case TIPS_BOTTOM:
			prop.playerShown().put(true);
			break;
		case NONE:
		default:
			break;
		}
	}

	public static boolean showTipIfNeed(Activity activity, TipsType tipsType, long delay,
			IExpandable playerView) {
		// The check runs now and again when the task runs, since the flags can change during the
		// delay; true means only that the start was scheduled.
		if (null != activity && needShowTip(tipsType, playerView)) {
			Executor.runInUIThreadAsync(new RunnableOnActivity(activity) {

				@Override
				public void run(Activity activity) {
					if (needShowTip(tipsType, playerView)) {
						mShown = true;
						// Starts the subclass, which restores mClickedOnce on recreation.
						activity.startActivity(new Intent(activity, TipsActivity_.class).putExtra(TIPS_TYPE, tipsType.toInt()));
					}
				}
			}, delay);
			return true;
		}
		return false;
	}

	@Override
	public void finish() {
		super.finish();
		// Sent on every finish, including the early exit for NONE in onCreate.
		BroadcastManager.sendLocalBroadcast(ACTION_SHOWED_TIPS);
	}
}
