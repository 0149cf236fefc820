package com.zalnelia.components;

import static org.junit.Assert.assertEquals;

import android.net.Uri;

import com.zalnelia.utils.AppContextWrapper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.concurrent.TimeUnit;

/** A local audio file is opened by ExoPlayer through the app's player and ends ready, paused. */
@RunWith(RobolectricTestRunner.class)
public class ExoMediaPlayerTest {

    /** One second of 8 kHz mono 16-bit silence as a WAV file. */
    private static File silentWav() throws Exception {
        int dataSize = 16000;
        ByteBuffer b = ByteBuffer.allocate(44 + dataSize).order(ByteOrder.LITTLE_ENDIAN);
        b.put("RIFF".getBytes()).putInt(36 + dataSize).put("WAVEfmt ".getBytes())
                .putInt(16).putShort((short) 1).putShort((short) 1).putInt(8000).putInt(16000)
                .putShort((short) 2).putShort((short) 16).put("data".getBytes()).putInt(dataSize);
        File file = File.createTempFile("track", ".wav");
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(b.array());
        }
        return file;
    }

    @Test
    public void localFileIsPreparedAndReadyPaused() throws Exception {
        AppContextWrapper.setAppContext(RuntimeEnvironment.getApplication());
        ExoMediaPlayer player = ExoMediaPlayer.getInstance();
        player.setDataSource("track-1", Uri.fromFile(silentWav()));

        long deadline = System.currentTimeMillis() + 10_000;
        while (player.getState() != IMediaPlayer.State.STATE_PAUSED
                && System.currentTimeMillis() < deadline) {
            // Robolectric's clock moves only when told; the player's threads wait on it.
            ShadowLooper.idleMainLooper(10, TimeUnit.MILLISECONDS);
            Thread.sleep(5);
        }
        assertEquals(IMediaPlayer.State.STATE_PAUSED, player.getState());
        assertEquals(1000, player.getDuration());
    }
}
