/*
 * Schedules fullscreen and toolbar changes as delayed messages on one handler tied to the main
 * looper. The handler turns each message into a FullscreenModeChangeEvent, carrying the code and
 * source id, and posts it to the bus. A new request first removes the pending messages of both
 * codes in its pair, so only the latest request per pair survives and a later show cancels a
 * pending hide. The auto and toggle methods read the preview selection, split mode, fullscreen
 * state and toolbar visibility to choose which message to send.
 */
package com.zalnelia.utils;

import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.zalnelia.activities.IPreviewableActivity;
import com.zalnelia.bus.BusProvider;
import com.zalnelia.bus.FullscreenModeChangeEvent;
import com.zalnelia.fragments.IDetailsFragment;

// Message codes: 1/2 enable/disable fullscreen, 3/4 show/hide toolbar, 0 also forwarded to the bus.
public class FullScreenHelper {
    
    /**
     * Delay in milliseconds before automatic hiding, passed to sendMessageDelayed.
     */
    private static final int HIDE_TOOLBAR_TIMEOUT = 3000;

    /**
     * One shared handler on the main looper, so events reach the bus on the main thread whichever
     * thread schedules them.
     */
    private static final FullScreenMessageHandler mHandler = new FullScreenMessageHandler();

    public static void setFullscreenMode(String sourceId, boolean fullScreenEnabled, int delay) {
        // Clearing both codes makes enable and disable cancel each other; for example, enable
        // queued for 3000 ms and then disable with 0 leaves only the disable to fire.
        removeMessages(2);
        removeMessages(1);
        FullScreenMessageHandler messageHandler = mHandler;
        Message message = messageHandler.obtainMessage(fullScreenEnabled ? 1 : 2);
        Bundle extras = new Bundle();
        extras.putString(FullScreenMessageHandler.SOURCE_ID, sourceId);
        message.setData(extras);
        messageHandler.sendMessageDelayed(message, delay);
    }

    public static void setToolbarVisible(String sourceId, boolean toolbarVisible, int delay) {
        removeMessages(4);
        removeMessages(3);
        FullScreenMessageHandler messageHandler = mHandler;
        Message message = messageHandler.obtainMessage(toolbarVisible ? 3 : 4);
        Bundle extras = new Bundle();
        extras.putString(FullScreenMessageHandler.SOURCE_ID, sourceId);
        message.setData(extras);
        messageHandler.sendMessageDelayed(message, delay);
    }

    public static void removeMessages(int id) {
        mHandler.removeMessages(id);
    }


    /**
     * Also clears code 0, which none of the methods here send.
     */
    public static void removeAllMessages() {
        removeMessages(1);
        removeMessages(2);
        removeMessages(0);
        removeMessages(4);
        removeMessages(3);
    }


    public static boolean isToolbarVisible(Activity activity) {
        if (activity instanceof IPreviewableActivity) {
            // A missing details fragment counts as a hidden toolbar.
            IDetailsFragment detailsFragment = (IDetailsFragment) ((IPreviewableActivity) activity).getDetailsFragment(true);
            return detailsFragment != null && detailsFragment.isToolbarVisible();
        }
        return false;
    }


    public static void autoSwitchToFullscreen(Activity activity, String sourceId) {
        if (activity instanceof IPreviewableActivity) {
            IPreviewableActivity previewableActivity = (IPreviewableActivity) activity;
            // Acts only for the source being previewed and only when not already fullscreen. In
            // split mode only the toolbar is hidden, and only while the master panel is hidden.
            if (StringUtils.equals(previewableActivity.getSelectedPreviewSourceId(), sourceId) && !ViewUtils.isFullscreenMode(activity)) {
                if (ViewUtils.splitModeEnabled(activity)) {
                    if (!previewableActivity.isMasterPanelVisible()) {
                        setToolbarVisible(sourceId, false, HIDE_TOOLBAR_TIMEOUT);
                    }
                } else {
                    setFullscreenMode(sourceId, true, HIDE_TOOLBAR_TIMEOUT);
                }
            }
        }
    }

  
    public static void autoHideToolbar(Activity activity, String sourceId) {
        // Skipped in split mode, and the hide is queued only while the toolbar is showing.
        if (activity instanceof IPreviewableActivity &&
                StringUtils.equals(
                        ((IPreviewableActivity) activity).getSelectedPreviewSourceId(), sourceId) &&
                !ViewUtils.splitModeEnabled(activity)) {
            if (isToolbarVisible(activity)) {
                setToolbarVisible(sourceId, false, HIDE_TOOLBAR_TIMEOUT);
            }
        }
    }


    public static void showToolbar(String sourceId) {
        setToolbarVisible(sourceId, true, 0);
    }


    public static void toggleFullscreen(Activity activity, String sourceId, boolean allowKeepToolbar) {
        if (!ViewUtils.isFullscreenMode(activity)) {
            setFullscreenMode(sourceId, true, 0);
        } else if (allowKeepToolbar || !ViewUtils.splitModeEnabled(activity) || isToolbarVisible(activity)) {
            setFullscreenMode(sourceId, false, 0);
        } else {
            showToolbar(sourceId);
        }
    }

   
    public static class FullScreenMessageHandler extends Handler {
        public static final String SOURCE_ID = "sourceId";

        public FullScreenMessageHandler() {
            super(Looper.getMainLooper());
        }

        @Override
        public void handleMessage(Message msg) {
            FullscreenModeChangeEvent fullscreenModeChangeEvent = null;
            // Codes outside 0 to 4 produce no event; a message without a source id yields a null
            // id.
            switch (msg.what) {
                case 0:
                case 1:
                case 2:
                case 3:
                case 4: {
                    Bundle data = msg.getData();
                    fullscreenModeChangeEvent = new FullscreenModeChangeEvent(msg.what, data.getString(SOURCE_ID));
                    break;
                }
            }
            if (fullscreenModeChangeEvent != null) {
                BusProvider.getInstance().post(fullscreenModeChangeEvent);
            }
        }
    }
}
