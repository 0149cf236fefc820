/*
 * Holds a single process-wide tapped item id, answers whether a given id is the tapped one, and
 * broadcasts ACTION_ITEM_TAPPED with the id each time the tapped id changes. A clear can be
 * immediate or scheduled on the main looper. Any new tap cancels a scheduled clear so it cannot
 * wipe the newer id. Neither the lazy singleton nor the id is guarded, so callers stay on one
 * thread.
 */
package com.zalnelia.controllers;

import android.os.Handler;
import android.os.Looper;

import com.zalnelia.utils.BroadcastManager;
import com.zalnelia.utils.StringUtils;
import com.zalnelia.views.items.IItemsPresenter;

/**
 * Track tap event on items in items list. Thread-safe is not maintained.
 */
public class ItemInteractionController {

    private static ItemInteractionController sInstance;

    public final static String ACTION_ITEM_TAPPED = "ACTION_ITEM_TAPPED";
    public final static String EXTRA_ITEM_SOURCE_ID = "EXTRA_ITEM_SOURCE_ID";

    private String mTappedSourceId = null;
    private android.os.Handler mHandler = null;
    /**
     * Kept as one instance so removeCallbacks can find and cancel the exact runnable that
     * clearTappedItem(long) posted.
     */
    protected Runnable mCleanRunnable = ItemInteractionController.this::clearTappedItem;

    private ItemInteractionController() {
    }

    public static ItemInteractionController getInstance() {
        if (sInstance == null) {
            sInstance = new ItemInteractionController();
        }

        return sInstance;
    }

    protected Handler getHandler() {
        if (mHandler == null) {
            mHandler = new Handler(Looper.getMainLooper());
        }

        return mHandler;
    }

    public void setItemTapped(final String sourceId) {
        // Skips both the update and the broadcast when nothing would change: null to null, a value
        // to the same value, or two ids that both count as empty.
        if ((StringUtils.isEmpty(sourceId) && StringUtils.isEmpty(mTappedSourceId))
                || StringUtils.equals(sourceId, mTappedSourceId)) {
            return;
        }

        // A pending delayed clear would otherwise fire later and erase this newer id.
        getHandler().removeCallbacks(mCleanRunnable);
        mTappedSourceId = sourceId;

        // Also runs for a clear, where sourceId is null, so listeners learn that no item is
        // tapped.
        sendTapEvent(sourceId);
    }

    public void clearTappedItem() {
        setItemTapped(null);
    }

    /**
     * Clear tapped item with delay
     *
     * @param delay in milliseconds
     */
    public void clearTappedItem(long delay) {
        getHandler().removeCallbacks(mCleanRunnable);
        getHandler().postDelayed(mCleanRunnable, delay);
    }

    public boolean isItemTapped(final String sourceId) {
        return !StringUtils.isEmpty(sourceId) && StringUtils.equals(mTappedSourceId, sourceId);
    }

    protected void sendTapEvent(final String sourceId) {
        BroadcastManager.action(ACTION_ITEM_TAPPED)
                .withExtraIfExists(EXTRA_ITEM_SOURCE_ID, sourceId)
                .send();
    }

    /**
     * Joins the id with the template's string form; id "42" and a template whose string form is
     * LIST give "42LIST".
     */
    public String getTapKey(final IItemsPresenter.Template template, final String id) {
        return id + template;
    }
}
