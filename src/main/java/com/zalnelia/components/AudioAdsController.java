/*
 * Pauses the shared AudioPlayer while an interstitial is on screen and resumes it when the
 * interstitial closes, but only if audio was playing or preparing when the interstitial appeared.
 * Two static flags carry that state from the SHOWN event to the CLOSE event.
 */
package com.zalnelia.components;

import com.zalnelia.executor.EventsController;

import zalnelia.adsbase.interstitial.OnInterstitialStateChanged;

public class AudioAdsController {
    private static final Object holder = new Object();
    private static boolean adsShown;
    private static boolean playOnAdsClose;

    public static void initInterstitialReceiver() {
        EventsController.onReceiveEventAsync(holder, OnInterstitialStateChanged.class, it -> {
            switch (it.getState()) {
                case SHOWN:
                    // Repeated SHOWN events before a CLOSE are ignored, so the remembered play
                    // state is not overwritten by reading the player it already paused.
                    if (!adsShown) {
                        adsShown = true;
                        playOnAdsClose =  AudioPlayer.getInstance().isPlayingOrPreparing();
                        if (playOnAdsClose) {
                            AudioPlayer.getInstance().pause();
                        }
                    }
                    break;
                case CLOSE:
                    adsShown = false;
                    if (playOnAdsClose) {
                        playOnAdsClose = false;
                        AudioPlayer.getInstance().start();
                    }
                    break;
            }
        });
    }
}
