/*
 * Runs one SegmentTask on the test thread against a stub executor, which records the Range header
 * and answers 206 with fixed bytes, and a proxy controller that only hands out that executor and
 * applies segment state changes. The seeded temp file, segment bounds and loaded size are chosen
 * so the assertions check the request offset, the write position and the size counts together.
 */
package com.lanvilor.sdk.download.core.tasks;

import static org.junit.Assert.assertEquals;

import android.net.Uri;

import com.lanvilor.sdk.download.Segment;
import com.lanvilor.sdk.download.Task;
import com.lanvilor.sdk.download.core.DownloadState;
import com.lanvilor.sdk.download.core.DownloadType;
import com.lanvilor.sdk.download.core.ICloudRequestExecutor;
import com.lanvilor.sdk.download.core.IDownloadController;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.lang.reflect.Proxy;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Map;

import okhttp3.MediaType;
import okhttp3.Protocol;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.ResponseBody;

/**
 * A resumed segment asks for its range from one byte before its loaded end, writes the answer at
 * that offset of the temp file, and counts only the bytes past what it had.
 */
@RunWith(RobolectricTestRunner.class)
public class SegmentTaskTest {

    @Test
    public void resumedSegmentRequestsItsRangeAndWritesAtItsOffset() throws Exception {
        File folder = Files.createTempDirectory("dl").toFile();
        Task task = new Task(Uri.parse("https://cdn.example.test/f.bin"), folder.getPath(), "f.bin");
        task.setDownloadState(DownloadState.DOWNLOADING);
        // Bytes 0 to 5 hold 012345, 6 to 9 the placeholder xxxx and 10 to 11 AB, so a write
        // anywhere but offsets 5 to 9 would show in the final content.
        Files.write(task.getTmpFile().toPath(), "012345xxxxAB".getBytes(StandardCharsets.US_ASCII));

        Segment segment = new Segment(1L);
        segment.setId(7L);
        segment.setBegin(4);
        segment.setEnd(9);
        // Begin 4 with 2 loaded means bytes 4 and 5 are done and 6 is next; the request starts at
        // 5, one byte back.
        segment.setLoadedSize(2);

        final String[] range = new String[1];
        ICloudRequestExecutor executor = new ICloudRequestExecutor() {
            @Override
            public Response request(Uri uri, Map<String, String> headers) {
                range[0] = headers.get("Range");
                return new Response.Builder()
                        .request(new Request.Builder().url(uri.toString()).build())
                        .protocol(Protocol.HTTP_1_1).code(206).message("Partial Content")
                        .body(ResponseBody.create(MediaType.parse("application/octet-stream"), "56789"))
                        .build();
            }

            @Override
            public Uri getDownloadUrl(Task t) {
                return null;
            }

            @Override
            public String getServerMd5(Task t) {
                return null;
            }

            @Override
            public void resolveContentInfo(Task t) {
            }
        };
        // Every other controller call returns null, so only the executor lookup and segment state
        // updates take effect.
        IDownloadController controller = (IDownloadController) Proxy.newProxyInstance(
                getClass().getClassLoader(), new Class[]{IDownloadController.class}, (proxy, method, args) -> {
                    if (method.getName().equals("getCloudRequestExecutor")) {
                        return executor;
                    }
                    if (method.getName().equals("setSegmentState")) {
                        ((Segment) args[1]).setDownloadState((DownloadState) args[2]);
                    }
                    return null;
                });

        new SegmentTask(controller, task, segment).run();

        // The end 9 is inclusive, so the segment spans offsets 4 to 9, six bytes.
        assertEquals("bytes=5-9", range[0]);
        assertEquals("0123456789AB", new String(Files.readAllBytes(task.getTmpFile().toPath()), StandardCharsets.US_ASCII));
        assertEquals(DownloadState.COMPLETED, segment.getDownloadState());
        // 2 loaded plus the 5 bytes received, minus the one overlapping byte, gives 6, the whole
        // segment.
        assertEquals(6, segment.getLoadedSize());
        // The task counts only the 4 bytes new to it, offsets 6 through 9.
        assertEquals(4, task.getLoadedSize());
    }
}
