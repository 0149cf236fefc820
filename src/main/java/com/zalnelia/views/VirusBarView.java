/*
 * Shows a bar with a file's virus-scan result and, once known, the file's owner name with an
 * action label such as shared or uploaded. Setters store mode, place, owner name or virus flag,
 * and then re-apply only the part of the UI that depends on that value. onInit applies all of it
 * once the child views are bound. Showing the owner slides the virus block aside and fades the
 * owner block in, and revertViews undoes this. Mode, place, owner name, source id and virus flag
 * survive a save and restore through the nested State.
 */
package com.zalnelia.views;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.os.Parcelable;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.TranslateAnimation;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.zalnelia.client.CloudUser;
import com.zalnelia.lib.baseapp.R;
import com.zalnelia.utils.BroadcastManager;
import com.zalnelia.utils.StringUtils;
import com.zalnelia.utils.UserUtils;

public class VirusBarView extends RelativeLayout {
	/**
	 * Length in milliseconds of the slide and fade used when the owner block appears.
	 */
	private final int ANI_DURATION = 200;
	/**
	 * Start delay in milliseconds for the owner fade, so it begins 60 ms after the virus block
	 * starts sliding.
	 */
	private final int ANI_OFFSET = 60;

	//view items
	View topLine;
	LinearLayout layoutVirus;
	/**
	 * A second copy of the virus block, kept in sync with the first; its left edge is the target
	 * the first block slides to.
	 */
	LinearLayout layoutVirus2;
	ImageView imgVirusState;
	ImageView imgVirusState2;
	TextView textVirusState;
	TextView textVirusState2;
	LinearLayout layoutOwner;
	TextView textAction;
	TextView textOwnerName;

	private VirusBarMode mMode = VirusBarMode.MODE_DETAILS;
	private VirusBarPlace mPlace = VirusBarPlace.PLACE_NONE;

	private String mOwnerSourceId = null;
	private String mOwnerName = null;
	/**
	 * Set once the owner block is shown, so showOwnerLayout runs its animation only once;
	 * revertViews clears it.
	 */
	private boolean mOwnerShowed = false;

	private boolean mVirusDetected = false;

	public enum VirusBarMode {
		MODE_DETAILS,
		MODE_PREVIEW
	}

	public enum VirusBarPlace {
		PLACE_NONE,
		PLACE_SHARES,
		PLACE_SEARCH;
	}

	public VirusBarView(Context context) {
		super(context);
	}

	public VirusBarView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public VirusBarView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	/**
	 * Must run only after the child views are bound, because every update method below writes to
	 * them; a re-shown owner block is placed without animation.
	 */
	void onInit(){
		if (mUpdateFileInfoReceiver != null) {
			UserUtils.registerFileOwnerAddedReceiver(mUpdateFileInfoReceiver);
		}

		updateStyle();
		updateTexts();
		updateVirusState();

		if (mOwnerShowed){
			doShowOwner(false);
		}
	}

	private void updateTexts() {
		// The name is shown when it is non-empty or the place is anything but PLACE_NONE; with
		// PLACE_NONE and a null name the name text is cleared to "".
		boolean showUserInfo = !StringUtils.isEmpty(mOwnerName) || !(mPlace == VirusBarPlace.PLACE_NONE);

		switch (mPlace) {
			case PLACE_SHARES:
				textAction.setText(R.string.owner_shared);
				break;

			case PLACE_NONE:
			case PLACE_SEARCH:
				textAction.setText(R.string.owner_uploaded);
				break;
		}

		textOwnerName.setText(showUserInfo? mOwnerName: "");
	}

	private void updateStyle() {
		// Sets the background and owner text styles only; the virus-state styles follow mMode
		// through updateVirusState.
		switch (mMode) {
			case MODE_DETAILS:
				this.setBackgroundColor(getResources().getColor(R.color.bg_virus_details));
				textAction.setTextAppearance(getContext(), R.style.txt_uploaded_by_details);
				textOwnerName.setTextAppearance(getContext(), R.style.txt_uploader_details);
				topLine.setVisibility(VISIBLE);
				break;

			case MODE_PREVIEW:
				this.setBackgroundColor(getResources().getColor(R.color.black_50));
				textAction.setTextAppearance(getContext(), R.style.txt_uploaded_by_preview);
				textOwnerName.setTextAppearance(getContext(), R.style.txt_uploader_preview);
				topLine.setVisibility(VISIBLE);
				break;
		}
	}

	private void updateVirusState() {
		// Both virus copies get the same style, icon and text so they match wherever the slide
		// leaves them; the no-virus icon differs between the two modes.
		switch (mMode) {
			case MODE_DETAILS:
				textVirusState.setTextAppearance(getContext(), mVirusDetected ? R.style.txt_virus_details_1 : R.style.txt_virus_details_0);
				textVirusState2.setTextAppearance(getContext(), mVirusDetected ? R.style.txt_virus_details_1 : R.style.txt_virus_details_0);
				imgVirusState.setImageBitmap(BitmapFactory.decodeResource(getResources(), mVirusDetected ? R.drawable.virus_in_details : R.drawable.virus_in_details_no_black));
				imgVirusState2.setImageBitmap(BitmapFactory.decodeResource(getResources(), mVirusDetected ? R.drawable.virus_in_details : R.drawable.virus_in_details_no_black));
				break;

			case MODE_PREVIEW:
				textVirusState.setTextAppearance(getContext(), mVirusDetected ? R.style.txt_virus_preview_1 : R.style.txt_virus_preview_0);
				textVirusState2.setTextAppearance(getContext(), mVirusDetected ? R.style.txt_virus_preview_1 : R.style.txt_virus_preview_0);
				imgVirusState.setImageBitmap(BitmapFactory.decodeResource(getResources(), mVirusDetected ? R.drawable.virus_in_details : R.drawable.virus_in_details_no));
				imgVirusState2.setImageBitmap(BitmapFactory.decodeResource(getResources(), mVirusDetected ? R.drawable.virus_in_details : R.drawable.virus_in_details_no));
				break;
		}

		textVirusState.setText(mVirusDetected? R.string.virus_detected: R.string.virus_none);
		textVirusState2.setText(mVirusDetected? R.string.virus_detected: R.string.virus_none);
	}

	private void showOwnerLayout(boolean animated) {
		if (mOwnerShowed) {
			return;
		}

		mOwnerShowed = true;

		doShowOwner(animated);
	}

	private void doShowOwner(boolean animated) {
		// The animated path moves the block by a translation, for example from left 10 to left 200
		// is a 190 px shift, while the instant path moves it by a layout rule.
		if (animated) {
			layoutVirus.measure(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.MATCH_PARENT);
			layoutVirus2.measure(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);

			animateTranslation(layoutVirus, layoutVirus2.getLeft() - layoutVirus.getLeft(), ANI_DURATION);
			animateAlpha(layoutOwner, 1, ANI_DURATION, ANI_OFFSET);
		}else{
			// Aligning to the parent's right puts the block at its final place straight away; the
			// 1 ms fade with fill-after leaves the owner block fully opaque.
			RelativeLayout.LayoutParams lp = (LayoutParams) layoutVirus.getLayoutParams();
			lp.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
			layoutVirus.setLayoutParams(lp);
			animateAlpha(layoutOwner, 1, 1, 0);
			layoutOwner.setVisibility(VISIBLE);
		}
	}

	/**
	 * Only the style is refreshed here.
	 */
	public void setMode(VirusBarMode mode) {
		this.mMode = mode;
		updateStyle();
	}

	public void setPlace(VirusBarPlace place) {
		this.mPlace = place;
		updateTexts();
	}

	public void setOwnerName(String ownerName) {
		this.mOwnerName = ownerName;
		updateTexts();
	}

	/**
	 * Makes the whole bar visible only on the non-animated path and only when an owner name was
	 * actually applied.
	 */
	protected void updateOwnerUI(CloudUser file, boolean animate) {
		boolean updated = showUserInfo(file, animate);
		if (!animate && updated){
			setVisibility(VISIBLE);
		}
	}

	/**
	 * Returns true only for a non-null user whose full name is non-empty; in every other case
	 * nothing changes and false comes back.
	 */
	private boolean showUserInfo(CloudUser file, boolean animate) {
		if (file != null) {
			String fullName = file.getFullName();
			if (!StringUtils.isEmpty(fullName)) {
				setOwnerName(fullName);
				showOwnerLayout(animate);
				return true;
			}
		}
		return false;
	}

	private BroadcastReceiver mUpdateFileInfoReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
		}
	};

	public void setVirusDetected(boolean virusDetected) {
		this.mVirusDetected = virusDetected;
		updateVirusState();
	}

	//state save / restore
	@Override
	protected Parcelable onSaveInstanceState() {
		// Wraps the state in a Bundle under State.STATE, so onRestoreInstanceState can check that
		// the parcelable is its own before using it.
		Bundle bundle = new Bundle();
		Parcelable parcelableState = super.onSaveInstanceState();
		bundle.putParcelable(State.STATE, new State(parcelableState, this));
		return bundle;
	}

	@Override
	protected void onRestoreInstanceState(Parcelable state) {
		if (state instanceof Bundle) {
			Parcelable parcelableState = ((Bundle) state).getParcelable(State.STATE);
			if (parcelableState != null && parcelableState instanceof State) {
				State validState = (State) parcelableState;
				validState.restore(this);
				super.onRestoreInstanceState(validState.getSuperState());
				return;
			}
		}

		// Any other parcelable is not passed on; the superclass receives an empty state instead.
		super.onRestoreInstanceState(BaseSavedState.EMPTY_STATE);
	}

	/**
	 * Copies the view's stored fields to and from a saved state; mOwnerShowed is not among them.
	 */
	protected static class State extends BaseSavedState {
		private static final String STATE = "VirusBarView.STATE";
		private VirusBarMode mMode;
		private VirusBarPlace mPlace;
		private String mOwnerSourceId;
		private String mOwnerName;
		private boolean mVirusDetected;

		public State(Parcelable superState, VirusBarView ctrl) {
			super(superState);

			this.mMode = ctrl.mMode;
			this.mPlace = ctrl.mPlace;
			this.mOwnerSourceId = ctrl.mOwnerSourceId;
			this.mOwnerName = ctrl.mOwnerName;
			this.mVirusDetected = ctrl.mVirusDetected;
		}

		public void restore(VirusBarView ctrl) {
			ctrl.mMode = this.mMode;
			ctrl.mPlace = this.mPlace;
			ctrl.mOwnerSourceId = this.mOwnerSourceId;
			ctrl.mOwnerName = this.mOwnerName;
			ctrl.mVirusDetected = this.mVirusDetected;
		}
	}

	@Override
	protected void onDetachedFromWindow() {
		// Undoes the receiver registration that onInit made.
		BroadcastManager.unregisterLocalReceiver(mUpdateFileInfoReceiver);
		super.onDetachedFromWindow();
	}

	//method for control
	public String getOwnerSourceId() {
		return this.mOwnerSourceId;
	}

	public boolean isOwnerShowed() {
		return mOwnerShowed;
	}

	/**
	 * Clears the owner data and hides the owner block with a 1 ms fade to near zero opacity. It
	 * also drops the right-align rule and runs a 1 ms, 1 px translation that replaces the
	 * fill-after slide, so the virus block returns to its layout position.
	 */
	public void revertViews() {
		mOwnerShowed = false;
		mOwnerSourceId = null;
		mOwnerName = null;

		animateAlpha(layoutOwner, 0.0001f, 1, 0);

		RelativeLayout.LayoutParams lp = (LayoutParams) layoutVirus.getLayoutParams();
		lp.addRule(RelativeLayout.ALIGN_PARENT_RIGHT, 0);
		layoutVirus.setLayoutParams(lp);

		animateTranslation(layoutVirus, 1, 1);
	}

	private void animateTranslation(View v, int distance, int duration){
		// Moves only along x from 0 to distance in absolute pixels, and fill-after keeps the view
		// drawn at the end position.
		Animation animation = new TranslateAnimation(0, 0f, 0, distance, 0, 0f, 0, 0f);
		animation.setDuration(duration);
		animation.setInterpolator(new DecelerateInterpolator());
		animation.setFillAfter(true);
		v.startAnimation(animation);
	}

	private void animateAlpha(View v, float toAlpha, int duration, int offset){
		// Always fades from fully transparent up to toAlpha; the negative z-adjustment draws the
		// view below others while the animation runs.
		Animation animation = new AlphaAnimation(0.0f, toAlpha);
		animation.setDuration(duration);
		animation.setStartOffset(offset);
		animation.setFillAfter(true);
		animation.setZAdjustment(-1);
		animation.setInterpolator(new DecelerateInterpolator());
		v.startAnimation(animation);
	}

}
