/*
 * Parses and builds single HTTP byte ranges in the "bytes=start-end" form, fits them to a resource
 * size, and streams the chosen bytes. parseHttpRange returns a Range that uses -1 for a missing
 * bound. ContentRange turns it into inclusive offsets within total. copy writes either the whole
 * stream or the slice from start, and stops early once the shared stop flag is set.
 */
package com.zalnelia.core.handlers;

import android.os.SystemClock;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.concurrent.atomic.AtomicBoolean;

public class HttpRangeHelper {

	public static class RangeNotSatisfiableException extends Exception {

	}

	public static class Range {
		public long start;
		public long end;

		public Range(final long start, final long end) {
			this.start = start;
			this.end = end;
		}
		
		@Override
		public String toString() {
			return "Range{start=" + start + ", end=" + end + "}";
		}
	}

	public static class ContentRange {
		public long start;
		public long end;
		public long length;
		public long total;

		public ContentRange(final long start, final long end, final long total)
				throws RangeNotSatisfiableException {
			// block for start and end offsets
			if (start == -1l) {
				this.start = total - end;
				this.end = total - 1;
			} else {
				this.start = start;
				// An open or oversized end is clamped to the last byte, so "bytes=900-" on total
				// 1000 gives 900–999.
				if (end == -1 || end > total - 1)
					this.end = total - 1;
				else
					this.end = end;
			}
			// check the new values
			if (this.start > this.end) {
				throw new RangeNotSatisfiableException();
			}
			// Offsets are inclusive, hence the +1.
			this.length = this.end - this.start + 1;
			this.total = total;
		}
		
		@Override
		public String toString() {
			return "ContentRange{start=" + start 
					+ ", end=" + end 
					+ ", length=" + length 
					+ ", total=" + total + "}";
		}
	}

	private final static int DEFAULT_BUF_SIZE = 16 * 1024;
	

	public static String createRangeHeaderValue(final Range range) {
		if ((range != null) && (range.start >= 0l)) {
			if (range.end >= 0l) {
				return "bytes=" + range.start + "-" + range.end;
			} else {
				return "bytes=" + range.start + "-";
			}
		}
		return null;
	}

	public static Range parseHttpRange(final String rangeString) {
		//skip bytes=
		final String rng = rangeString.substring(6);
		final String parts[] = rng.split(",");
		// We only support single range
		if (parts.length == 1) {
			final String rangeStr = parts[0];
			final long start = sublong(rangeStr, 0, rangeStr.indexOf("-"));
			final long end = sublong(rangeStr,
					rangeStr.indexOf("-") + 1, rangeStr.length());

			return new Range(start, end);
		}
		return null;
	}

	private static long sublong(final String value, final int beginIndex,
			final int endIndex) {
		final String substring = value.substring(beginIndex, endIndex);
		// An empty side of the dash becomes -1.
		return (substring.length() > 0) ? Long.parseLong(substring) : -1;
	}

	public static void copy(final ContentRange range,
                            final long rangeAvailable, final InputStream in, final OutputStream out, AtomicBoolean stop)
			throws IOException {
		byte buf[] = new byte[DEFAULT_BUF_SIZE];

		if (rangeAvailable == range.total) {
			for (int bytes = 0; (bytes = in.read(buf)) > 0 && !stop.get();) {
				SystemClock.sleep(10);
				out.write(buf, 0, bytes);		 
				out.flush();
			}
		} else {
			long toSkip = range.start;
			while (toSkip > 0) {
				long skipped = in.skip(toSkip);
				if (skipped <= 0) {
					// When skip makes no progress, one read consumes a byte or detects end of
					// stream.
					if (in.read() < 0)
						break;
					skipped = 1;
				}
				toSkip -= skipped;
			}
			// Counts down the bytes still wanted, and the final chunk is trimmed by the overshoot:
			// with 20000 wanted and 16384-byte reads, 16384 then 3616 bytes are written.
			long totalRead = rangeAvailable;
			for (int bytes; (bytes = in.read(buf)) > 0 && !stop.get();) {
				totalRead -= bytes;
				if (totalRead <= 0) {
					out.write(buf, 0, bytes + (int) totalRead);
					out.flush();
					break;
				} else {
					out.write(buf, 0, bytes);
					out.flush();
				}
			}
		}
	}
}
