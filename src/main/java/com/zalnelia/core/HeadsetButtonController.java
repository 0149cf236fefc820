/*
 * Turns media-button broadcasts into AudioPlayer commands. Dedicated play, pause, stop, next,
 * previous and play-pause keys act at once on key release, while the headset hook key is counted:
 * taps that follow each other quickly raise a click count, and the action for that count runs 1000
 * ms after the last tap, each new tap cancelling the pending one. Key-down time, tap time and
 * click count live in fields that the next event reads.
 */
package com.zalnelia.core;

import android.content.Intent;
import android.os.Handler;
import android.view.KeyEvent;

import com.zalnelia.components.AudioPlayer;
import com.zalnelia.utils.Log;
import com.zalnelia.utils.StringUtils;

@Deprecated
public class HeadsetButtonController {

    private static final String TAG = HeadsetButtonController.class.getName();
    private Handler handler = new Handler();
    /**
     * Time of the last ACTION_DOWN; a release more than CANCELED_TAP later counts as no tap.
     */
    private long lastClicked;
    private static final long DOUBLE_TAP_TIMEOUT = 500;
    private static final long TAP_TIMEOUT = 1_000;
    private static final long CANCELED_TAP = 1_000;
    private int clickCount;
    private long lastTap;


    public void onReceiver(Intent intent) {
        if (intent != null && !StringUtils.isEmpty(intent.getAction())
                && StringUtils.equals(intent.getAction(), Intent.ACTION_MEDIA_BUTTON)) {

            KeyEvent event = intent.getParcelableExtra(Intent.EXTRA_KEY_EVENT);

            //проверка на то что кнопка отжата
            switch (event.getAction()) {
                case KeyEvent.ACTION_DOWN: {
                    // Only the press time is recorded here; every action happens on release.
                    lastClicked = System.currentTimeMillis();
                    break;
                }
                case KeyEvent.ACTION_UP: {
                    switch (event.getKeyCode()) {
                        case KeyEvent.KEYCODE_HEADSETHOOK: {
                            handlingActionUp();
                            break;
                        }
                        case KeyEvent.KEYCODE_MEDIA_PLAY: {
                            AudioPlayer.getInstance().start();
                            break;
                        }
                        case KeyEvent.KEYCODE_MEDIA_NEXT: {
                            AudioPlayer.getInstance().playNextTrack();
                            break;
                        }
                        case KeyEvent.KEYCODE_MEDIA_PAUSE:
                        case KeyEvent.KEYCODE_MEDIA_STOP: {
                            AudioPlayer.getInstance().pause();
                            break;

                        }
                        case KeyEvent.KEYCODE_MEDIA_PREVIOUS: {
                            AudioPlayer.getInstance().playPrevTrack();
                            break;
                        }
                        case KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE: {
                            if (AudioPlayer.getInstance().isPlaying())
                                AudioPlayer.getInstance().pause();
                            else
                                AudioPlayer.getInstance().start();
                            break;
                        }
                    }
                    break;
                }
            }
        }
    }

    private void handlingActionUp() {
        if (measuredClickCount()) {
            switch (clickCount) {
                // Reached for a count of 1 and also for 4 or more, toggling play and pause.
                default: {
                    // Drops any action still pending from earlier taps, so only the final count
                    // acts.
                    handler.removeCallbacksAndMessages(null);
                    handler.postDelayed(() -> {
                        Log.d(TAG, "single click");
                        AudioPlayer.getInstance().tooglePlayPause();
                    }, TAP_TIMEOUT);
                    break;
                }
                case 2: {
                    handler.removeCallbacksAndMessages(null);
                    handler.postDelayed(() -> {
                        Log.d(TAG, "double click");
                        AudioPlayer.getInstance().playNextTrack();
                    }, TAP_TIMEOUT);
                    break;
                }
                case 3: {
                    handler.removeCallbacksAndMessages(null);
                    handler.postDelayed(() -> {
                        Log.d(TAG, "triple click");
                        AudioPlayer.getInstance().playPrevTrack();
                    }, TAP_TIMEOUT);
                    break;
                }
            }
        }
    }

    private boolean measuredClickCount() {
        long now = System.currentTimeMillis();
        // A press held longer than CANCELED_TAP resets the sequence and is not treated as a tap.
        if (now - lastClicked > CANCELED_TAP) {
            clickCount = 0;
            lastTap = 0;
            return false;
        }

        // A tap within DOUBLE_TAP_TIMEOUT of the previous one extends the count. Example: releases
        // at 0, 300 and 600 ms give counts 1, 2 and 3, and 1000 ms after the third playPrevTrack
        // runs; a gap of 500 ms or more restarts at 1.
        if (clickCount > 0 && (now - lastTap < DOUBLE_TAP_TIMEOUT))
            clickCount++;
        else clickCount = 1;

        lastTap = System.currentTimeMillis();
        return true;
    }
}
