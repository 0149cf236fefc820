/*
 * Requests audio focus for media playback and reports the outcome through optional callbacks. The
 * shorter overloads pass null for the callbacks they lack and end in the five-argument method.
 * That method uses the AudioFocusRequest API on Android 8.0 (API 26) and newer, and the
 * stream-based call below that. It then runs firstGranted on an immediate grant, or onFailed with
 * the raw result code otherwise.
 */
package com.zalnelia.components;

import android.media.AudioAttributes;
import android.media.AudioFocusRequest;
import android.media.AudioManager;
import android.os.Build;

import com.zalnelia.runnable.ObjRunnable;

public class AudioFocusHelper {
    public static void requestAudioFocus(AudioManager am, AudioManager.OnAudioFocusChangeListener listener, int durationHint) {
        requestAudioFocus(am, listener, durationHint, null);
    }

    public static void requestAudioFocus(AudioManager am, AudioManager.OnAudioFocusChangeListener listener, int durationHint, Runnable focusGranted) {
        requestAudioFocus(am, listener, durationHint, focusGranted, null);
    }

    public static void requestAudioFocus(AudioManager am, AudioManager.OnAudioFocusChangeListener listener, int durationHint, Runnable firstGranted, ObjRunnable<Integer> onFailed) {
        int result;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            result = requestAudioFocus26Impl(am, listener, durationHint);
        } else {
            result = am.requestAudioFocus(listener, AudioManager.STREAM_MUSIC, durationHint);
        }
        if (result == AudioManager.AUDIOFOCUS_REQUEST_GRANTED) {
            if (firstGranted != null) {
                firstGranted.run();
            }
        } else {
            if (onFailed != null) {
                onFailed.run(result);
            }
        }
    }

    private static int requestAudioFocus26Impl(AudioManager am, AudioManager.OnAudioFocusChangeListener listener, int durationHint) {
        AudioAttributes playbackAttributes = new AudioAttributes.Builder()
                .setUsage(AudioAttributes.USAGE_MEDIA)
                .setContentType(AudioAttributes.CONTENT_TYPE_MUSIC)
                .build();
        AudioFocusRequest.Builder focusRequestBuilder = new AudioFocusRequest
                .Builder(durationHint)
                .setAudioAttributes(playbackAttributes)
                .setAcceptsDelayedFocusGain(listener != null);
        if (listener != null) {
            focusRequestBuilder.setOnAudioFocusChangeListener(listener);
        }
        AudioFocusRequest focusRequest = focusRequestBuilder.build();
        return am.requestAudioFocus(focusRequest);
    }
}
