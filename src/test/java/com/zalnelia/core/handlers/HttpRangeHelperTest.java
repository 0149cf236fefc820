package com.zalnelia.core.handlers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.util.concurrent.atomic.AtomicBoolean;

/** The local proxy answers the player's Range requests through these rules. */
@RunWith(RobolectricTestRunner.class)
public class HttpRangeHelperTest {

    @Test
    public void openAndSuffixRangesResolveAgainstTheTotal() throws Exception {
        HttpRangeHelper.Range open = HttpRangeHelper.parseHttpRange("bytes=100-");
        HttpRangeHelper.ContentRange tail = new HttpRangeHelper.ContentRange(open.start, open.end, 1000);
        assertEquals(100, tail.start);
        assertEquals(999, tail.end);
        assertEquals(900, tail.length);

        HttpRangeHelper.Range suffix = HttpRangeHelper.parseHttpRange("bytes=-200");
        HttpRangeHelper.ContentRange last = new HttpRangeHelper.ContentRange(suffix.start, suffix.end, 1000);
        assertEquals(800, last.start);
        assertEquals(200, last.length);

        assertNull(HttpRangeHelper.parseHttpRange("bytes=0-1,5-6"));
        assertEquals("bytes=5-", HttpRangeHelper.createRangeHeaderValue(new HttpRangeHelper.Range(5, -1)));
    }

    @Test(expected = HttpRangeHelper.RangeNotSatisfiableException.class)
    public void aStartPastTheEndIsNotSatisfiable() throws Exception {
        new HttpRangeHelper.ContentRange(1000, -1, 1000);
    }

    @Test
    public void copySendsOnlyTheRequestedBytes() throws Exception {
        byte[] data = new byte[100];
        for (int i = 0; i < data.length; i++) {
            data[i] = (byte) i;
        }
        HttpRangeHelper.ContentRange range = new HttpRangeHelper.ContentRange(10, 19, 100);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        HttpRangeHelper.copy(range, range.length, new ByteArrayInputStream(data), out, new AtomicBoolean());
        byte[] sent = out.toByteArray();
        assertEquals(10, sent.length);
        assertEquals(10, sent[0]);
        assertEquals(19, sent[9]);
    }
}
