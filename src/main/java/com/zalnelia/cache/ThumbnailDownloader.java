/*
 * Keeps bitmap thumbnails for cloud items, local files and media store items in FileCache,
 * returning cached ones at once and producing missing ones on a background pool. Lookups go
 * through internalGetThumbnail, which checks the exact size, then a source that already downloaded
 * the same thumbnail URL, then any other cached size, and may queue a ThumbnailDownloaderTask
 * tracked in mTasks. Each task calls updateThumbnailBg on the singleton. That method builds the
 * bitmap from a media store entry or a local file, or fetches it through a URL derived from the
 * item and writes it into a cache stream. sLoadCounter caps the attempts per source and size, and
 * each success sends an ACTION_DOWNLOAD_THUMBNAIL broadcast carrying the source id.
 */
package com.zalnelia.cache;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.ExifInterface;
import android.media.MediaMetadataRetriever;
import android.media.ThumbnailUtils;
import android.net.Uri;
import android.os.SystemClock;
import android.provider.MediaStore;

import com.lanvilor.sdk.apis.FilesRequestBuilder;
import com.lanvilor.sdk.apis.FilesRequestBuilder.ThumbnailSize;
import com.lanvilor.sdk.exceptions.AuthenticationException;
import com.lanvilor.sdk.exceptions.ForsharedSdkException;
import com.lanvilor.sdk.exceptions.ResourceNotCreatedException;
import com.lanvilor.sdk.exceptions.ResourceNotFoundException;
import com.lanvilor.sdk.exceptions.RestStatusCodeException;
import com.zalnelia.client.CloudFile;
import com.zalnelia.client.CloudFolder;
import com.zalnelia.client.CloudObject;
import com.zalnelia.client.RestClientUtils;
import com.zalnelia.core.ContentsCursor;
import com.zalnelia.executor.Executor;
import com.zalnelia.executor.SuspendValue;
import com.zalnelia.forshared.Api;
import com.zalnelia.forshared.utils.FileInfoUtils;
import com.zalnelia.platform.FileProcessor;
import com.zalnelia.platform.FolderProcessor;
import com.zalnelia.provider.tables.DiscoveryUtils;
import com.zalnelia.runnable.OnResult;
import com.zalnelia.utils.BroadcastManager;
import com.zalnelia.utils.CheckConnectionUtils;
import com.zalnelia.utils.GoogleAnalyticsUtils;
import com.zalnelia.utils.LifoBlockingDeque;
import com.zalnelia.utils.LocalFileUtils;
import com.zalnelia.utils.Log;
import com.zalnelia.utils.MediaStoreUtils;
import com.zalnelia.utils.MediaUtils;
import com.zalnelia.utils.ObjectUtils;
import com.zalnelia.utils.PackageUtils;
import com.zalnelia.utils.StringUtils;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Hashtable;
import java.util.List;
import java.util.Random;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;

import okhttp3.HttpUrl;
import okhttp3.Response;

/**
 * Singleton class to download images in the background without locking the application
 */
public class ThumbnailDownloader {

	/**
	 * Broadcast action and extra key used by notifyThumbnailUpdated; receivers read the updated
	 * source id from the PARAM_THUMBNAIL_ID extra.
	 */
	public static final String ACTION_DOWNLOAD_THUMBNAIL = "action_download_thumbnail";
	public static final String PARAM_THUMBNAIL_ID = "param_thumbnail_id";

	/**
	 * allowLoadThumbnail permits an attempt while the counter is at most this value, so a source
	 * and size get three attempts (counter 1, 2, 3) before the value 3 blocks further ones;
	 * stopOfRepeats jumps straight to 3.
	 */
	private static final int NUMBER_OF_REPEATS = 2;

	/**
	 * Holds only the cache key, so each getBitmap or getThumbnailStream call reads FileCache again
	 * rather than returning a held bitmap.
	 */
	public static class ThumbnailInfo {
		private final CacheFileType cacheFileType;
		private final String fileCacheKey;
		private final String sourceId;
		private final CacheType cacheType;

		public ThumbnailInfo(CacheFileType cacheFileType, String fileCacheKey, String sourceId, CacheType cacheType) {
			this.cacheFileType = cacheFileType;
			this.fileCacheKey = fileCacheKey;
			this.sourceId = sourceId;
			this.cacheType = cacheType;
		}

		public CacheFileType getCacheFileType() {
			return cacheFileType;
		}

		public InputStream getThumbnailStream() {
			return FileCache.getInstance().getStreamToRead(fileCacheKey, cacheType);
		}

		/**
		 * Do not forget to call bitmap.recycle() after bitmap using.
		 */
		public Bitmap getBitmap() {
			return FileCache.getInstance().getBitmap(fileCacheKey, cacheType);
		}

		public String getSourceId() {
			return sourceId;
		}

		public CacheType getCacheType() {
			return cacheType;
		}

		/**
		 * Compares size type, cache type and source id; fileCacheKey is left out because
		 * getThumbnailFromCache builds it from the source id and size type.
		 */
		@Override
		public boolean equals(Object obj) {
			boolean result = false;
			if (obj instanceof ThumbnailInfo) {
				ThumbnailInfo otherThumbInfo = (ThumbnailInfo) obj;
				if (otherThumbInfo.cacheFileType == this.cacheFileType &&
						this.cacheType == otherThumbInfo.cacheType &&
						StringUtils.equals(this.sourceId, otherThumbInfo.sourceId)) {
					result = true;
				}
			}
			return result;
		}
	}

	/**
	 * One reusable job per task hash in mTasks; it stays in the map after finishing, so
	 * updateThumbnail can read its completion time and rerun it after reset.
	 */
	private static class ThumbnailDownloaderTask implements Runnable {

		private final AtomicBoolean isCompleted = new AtomicBoolean(false);
		private final AtomicLong completedTime = new AtomicLong(0);

		private final String sourceId;
		private final CacheType cacheType;
		private final CacheFileType cacheFileType;

		public ThumbnailDownloaderTask(String sourceId, CacheType cacheType, CacheFileType cacheFileType) {
			this.sourceId = sourceId;
			this.cacheType = cacheType;
			this.cacheFileType = cacheFileType;
		}

		public boolean isCompleted() {
			return isCompleted.get();
		}

		public long getCompletedTime() {
			return completedTime.get();
		}

		public void reset() {
			isCompleted.set(false);
			completedTime.set(0);
		}

		/**
		 * The result of updateThumbnailBg is ignored, so a failed attempt is marked completed too
		 * and updateThumbnail does not queue it again until REFRESH_DELTA has passed.
		 * completedTime is written before isCompleted, so a caller that sees the flag also sees
		 * the time.
		 */
		@Override
		public void run() {
			ThumbnailDownloader.getInstance().updateThumbnailBg(sourceId, cacheType, cacheFileType);
			completedTime.set(System.currentTimeMillis());
			isCompleted.set(true);
		}
	}

	/**
	 * Key for mTasks; for example source "abc" with cache type X and THUMBNAIL_SMALL gives
	 * "abc:X:THUMBNAIL_SMALL", so the same source at another size or cache type gets its own task.
	 */
	public static String getTaskHash(String sourceId, CacheType cacheType, CacheFileType cacheFileType) {
		return sourceId + ":" + cacheType + ":" + cacheFileType;
	}

	private static final String THREAD_NAME = " ThumbnailDownloaderTask #";
	/**
	 * Thread names are the anonymous factory's class name followed by THREAD_NAME and a counter
	 * that starts at 1.
	 */
	private static final ThreadFactory sThreadFactory = new ThreadFactory() {

		private final AtomicInteger mCount = new AtomicInteger(1);

		@Override
		public Thread newThread(Runnable runnable) {
			return new Thread(runnable,
					getClass().getName() + THREAD_NAME + mCount.getAndIncrement());

		}
	};

	/**
	 * Static, so every pool built here uses this same queue, including the replacement created in
	 * cancelUpdateThumbnails.
	 */
	private static final BlockingQueue<Runnable> sPoolWorkQueue = new LifoBlockingDeque<Runnable>();

	/**
	 * Up to MAXIMUM_POOL_SIZE worker threads; allowCoreThreadTimeOut lets even the four core
	 * threads end after KEEP_ALIVE seconds idle, so an idle downloader holds no threads.
	 */
	private static class ThumbnailDownloaderThreadPoolExecutor extends ThreadPoolExecutor {

		private static final int CORE_POOL_SIZE = 4;
		private static final int MAXIMUM_POOL_SIZE = 8;
		private static final int KEEP_ALIVE = 10;

		public ThumbnailDownloaderThreadPoolExecutor() {
			super(CORE_POOL_SIZE, MAXIMUM_POOL_SIZE, KEEP_ALIVE,
					TimeUnit.SECONDS, sPoolWorkQueue, sThreadFactory);
			allowCoreThreadTimeOut(true);
		}
	}

	/**
	 * Not final because cancelUpdateThumbnails swaps in a new executor; updateThumbnail and
	 * cancelUpdateThumbnails both use it only while holding the mTasks lock.
	 */
	private static ThumbnailDownloaderThreadPoolExecutor threadPoolExecutor = new ThumbnailDownloaderThreadPoolExecutor();

	/**
	 * updateThumbnail adds entries, and only cancelUpdateThumbnails drops them, all at once; every
	 * check-then-act on this map runs inside synchronized (mTasks).
	 */
	private static final Hashtable<String, ThumbnailDownloaderTask> mTasks = new Hashtable<String, ThumbnailDownloaderTask>(128);

	private static final String TAG = Log.getTag(ThumbnailDownloader.class);

	private static final long REFRESH_DELTA = 60000; // 1 min. Force update thumbnails older 1 minute

	/**
	 * Marker prefixes returned by getThumbnailUrl; they are not requested as URLs but choose the
	 * branch in downloadThumbnailBySourceId.
	 */
	private static final String THUMB_4SHARED = "thumb://4shared/";
	private static final String THUMB_CLOUD_CATEGORY = "thumb://category/";
	/**
	 * Size tokens that the URL builders below swap into remote image links; each builder replaces
	 * the default token with the one for the requested size.
	 */
	private static final String SC_THUMB_LARGE_SUFFIX = "-large.";
	private static final String SC_THUMB_T67X67 = "-t67x67.";
	private static final String SC_THUMB_T300X300 = "-t300x300.";
	private static final String SC_THUMB_T500X500 = "-t500x500.";

	private static final String DZ_THUMB_56X56 = "/56x56-";
	private static final String DZ_THUMB_250X250 = "/250x250-";
	private static final String DZ_THUMB_500X500 = "/500x500-";
	private static final String DZ_THUMB_1000X1000 = "/1000x1000-";

	private static final String THUMB_HTTPS = "https://";
	private static final String THUMB_HTTP = "http://";

	/**
	 * Attempt counter per source id and size type; MapObject leaves out the cache type, so one
	 * source shares a single count across cache types. A successful download removes the entry.
	 */
	private static final ConcurrentHashMap<MapObject, Integer> sLoadCounter = new ConcurrentHashMap<MapObject, Integer>(128);

	/**
	 * Singleton Instance ********
	 */

	private static final SuspendValue<ThumbnailDownloader> sInstance = SuspendValue.of(ThumbnailDownloader::new);

	public static ThumbnailDownloader getInstance() {
		return sInstance.get();
	}

	/**
	 * Utils for getting thumbnails *******
	 */

	public static int getThumbnailSize(ThumbnailSize thumbnailSize) {
		// Uses the shorter side, for example a 300 by 200 size gives 200.
		return Math.min(thumbnailSize.getWidth(), thumbnailSize.getHeight());
	}

	/**
	 * Pixel edge used when decoding local previews; THUMBNAIL_SMALL and any type not listed, such
	 * as THUMBNAIL_BLUR, keep the default 240.
	 */
	public static int getThumbnailSize(CacheFileType cacheFileType) {
		int size = 240;
		switch (cacheFileType) {
		case THUMBNAIL_XSMALL:
			size = 72;
			break;
		case THUMBNAIL_SMEDIUM:
			size = 480;
			break;
		case THUMBNAIL_MEDIUM:
			size = 750;
			break;
		case THUMBNAIL_LARGE:
			size = 1080;
			break;
		case THUMBNAIL_XLARGE:
			size = 1600;
			break;
		}
		return size;
	}

	/**
	 * Inverse of get4ShThumbnailSize; any size not listed falls back to THUMBNAIL_SMALL.
	 */
	public static CacheFileType getThumbnailCacheType(ThumbnailSize thumbnailSize) {
		CacheFileType cacheFileType;
		switch (thumbnailSize) {
		case XSMALL:
			cacheFileType = CacheFileType.THUMBNAIL_XSMALL;
			break;
		case SMALL:
			cacheFileType = CacheFileType.THUMBNAIL_SMALL;
			break;
		case SMEDIUM:
			cacheFileType = CacheFileType.THUMBNAIL_SMEDIUM;
			break;
		case MEDIUM:
			cacheFileType = CacheFileType.THUMBNAIL_MEDIUM;
			break;
		case LARGE:
			cacheFileType = CacheFileType.THUMBNAIL_LARGE;
			break;
		case XLARGE:
			cacheFileType = CacheFileType.THUMBNAIL_XLARGE;
			break;
		default:
			cacheFileType = CacheFileType.THUMBNAIL_SMALL;
			break;
		}
		return cacheFileType;
	}

	/**
	 * Methods for creating thumbnail from downloaded element ********
	 */

	private static boolean checkLocalFile(String localPath) {
		// True only for a non-empty path naming an existing file of at least one byte.
		boolean result = false;
		if (!StringUtils.isEmpty(localPath)) {
			File downloadedFile = new File(localPath);
			if (downloadedFile.exists()) {
				if (downloadedFile.length() > 0) {
					result = true;
				}
			}
		}
		return result;
	}

	/**
	 * Returns the embedded EXIF thumbnail only when its larger side is at least size, so a 160
	 * pixel thumbnail is rejected for size 240; any exception is logged and gives null.
	 */
	private static Bitmap getExifBitmap(String localPath, int size) {
		try {
			ExifInterface exifInterface = new ExifInterface(localPath);
			if (exifInterface.hasThumbnail()) {
				byte[] bytes = exifInterface.getThumbnail();
				if (bytes != null) {
					Bitmap bmp = BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
					if (size <= Math.max(bmp.getHeight(), bmp.getWidth())) {
						return bmp;
					}
				}
			}
		} catch (Exception e) {
			Log.e(TAG, String.format("Get EXIF for %s fail", localPath), e);
		}
		return null;
	}

	/**
	 * The first pass with inJustDecodeBounds reads only the header, which gives the MIME type and
	 * dimensions without allocating pixels.
	 */
	private static Bitmap getScaledBitmap(String filePath, int size) {
		try {
			BitmapFactory.Options options = new BitmapFactory.Options();
			options.inJustDecodeBounds = true;

			BitmapFactory.decodeFile(filePath, options);

			if (FileInfoUtils.isImageFile(options.outMimeType)) {
				if ((options.outHeight > 0) && (options.outWidth > 0)) {
					int maxWidth = Math.max(options.outHeight, options.outWidth);
					options = new BitmapFactory.Options();

					// Integer ratio of the larger side to the target: a 4000 pixel side with size
					// 750 gives 5. A side smaller than size gives 0, which BitmapFactory treats
					// like 1, decoding at full size. The result is not cropped to size here.
					int inSampleSize = maxWidth / size;
					options.inSampleSize = inSampleSize;

					return BitmapFactory.decodeFile(filePath, options);
				}
			}
		} catch (Exception e) {
			Log.e(TAG, String.format("Get preview for %s fail", filePath), e);
		}
		return null;
	}

	/**
	 * ThumbnailUtils.extractThumbnail scales and center-crops to a size by size square, so a 1920
	 * by 1080 frame with size 240 becomes 240 by 240.
	 */
	private static Bitmap getScaledBitmap(Bitmap bitmap, int size) {
		try {
			if ((bitmap != null) && (bitmap.getHeight() > 0) && (bitmap.getWidth() > 0)) {
				return ThumbnailUtils.extractThumbnail(bitmap, size, size);
			}
		} catch (Exception e) {
			Log.e(TAG, "getScaledBitmap fail", e);
		}
		return null;
	}

	/**
	 * Tries the EXIF thumbnail first because it needs no full decode, otherwise decodes the file
	 * subsampled. The static lock lets only one image preview run at a time across pool threads.
	 */
	private static synchronized Bitmap createImagePreview(String localPath, int size) {
		Bitmap bitmap = getExifBitmap(localPath, size);
		if (bitmap == null) {
			bitmap = getScaledBitmap(localPath, size);
		}
		return bitmap;
	}

	/**
	 * Picks the media store kind by requested size: SMALL through MEDIUM use MINI_KIND, LARGE and
	 * XLARGE use FULL_SCREEN_KIND, and XSMALL or any other type uses MICRO_KIND. The bitmap is
	 * recycled once putBitmap returns, so the cache has to be done with it by then.
	 */
	private synchronized boolean createMediaPreview(String sourceId, CacheType cacheType, CacheFileType cacheFileType) {
		int kind;
		switch (cacheFileType) {
		case THUMBNAIL_SMALL:
		case THUMBNAIL_SMEDIUM:
		case THUMBNAIL_MEDIUM:
			kind = MediaStore.Video.Thumbnails.MINI_KIND;
			break;
		case THUMBNAIL_LARGE:
		case THUMBNAIL_XLARGE:
			kind = MediaStore.Video.Thumbnails.FULL_SCREEN_KIND;
			break;
		default:
			kind = MediaStore.Video.Thumbnails.MICRO_KIND;
			break;
		}
		Bitmap mediaThumbnail = MediaStoreUtils.getMediaThumbnail(sourceId, kind);
		if (mediaThumbnail != null) {
			try {
				String key = FileCache.getKey(sourceId, cacheFileType);
				return FileCache.getInstance().putBitmap(key, mediaThumbnail, cacheType);
			} finally {
				mediaThumbnail.recycle();
			}
		}
		return false;
	}

	private synchronized Bitmap createVideoPreview(String localPath, int size) {
		MediaMetadataRetriever media = new MediaMetadataRetriever();
		try {
			Bitmap result = null;
			try {
				media.setDataSource(localPath);
				// A negative time lets the retriever return any frame it considers representative
				// instead of the frame at a set position.
				Bitmap frameAtTime = media.getFrameAtTime(-1);
				if (frameAtTime != null) {
					result = getScaledBitmap(frameAtTime, size);
				}
			} finally {
				// release runs before the scaled result is returned and also when setDataSource
				// throws; that exception then reaches the outer catch and yields null.
				media.release();
			}
			return result;
		} catch (Exception e) {
			Log.e(TAG, String.format("Create video preview for %s fail", localPath), e);
		}
		return null;
	}

	private synchronized Bitmap createAudioPreview(String localPath, int size) {
		// Embedded artwork, if any, is cropped to a square the same way as a video frame.
		Bitmap bitmap = MediaUtils.getEmbeddedThumbnail(new File(localPath));
		if (bitmap != null) {
			return getScaledBitmap(bitmap, size);
		}
		return null;
	}

	// method for create thumbnail for downloaded cloud file
	private boolean makeThumbnail(String sourceId, String localPath, String mimeType, CacheFileType cacheFileType, CacheType cacheType) {
		// Builds previews only from a local copy that passes checkLocalFile, with separate
		// decoders for audio, image and video. Any other MIME type or a failed decode calls
		// stopOfRepeats, so allowLoadThumbnail refuses later requests for this source and size.
		boolean result = false;
		if (checkLocalFile(localPath)) {
			Bitmap previewBitmap = null;
			if (FileInfoUtils.isAudioFile(mimeType)) {
				previewBitmap = createAudioPreview(localPath, getThumbnailSize(cacheFileType));
			} else if (FileInfoUtils.isImageFile(mimeType)) {
				previewBitmap = createImagePreview(localPath, getThumbnailSize(cacheFileType));
			} else if (FileInfoUtils.isVideoFile(mimeType)) {
				previewBitmap = createVideoPreview(localPath, getThumbnailSize(cacheFileType));
			}

			if (previewBitmap != null) {
				try {
					String key = FileCache.getKey(sourceId, cacheFileType);
					result = FileCache.getInstance().putBitmap(key, previewBitmap, cacheType);
				} finally {
					previewBitmap.recycle();
				}
			} else {
				stopOfRepeats(sourceId, cacheFileType);
			}
		}

		return result;
	}

	/**
	 * The cache key comes from the source id that LocalFileUtils derives for the file, and the
	 * MIME type is read from the file as well.
	 */
	private boolean makeThumbnail(File file, CacheType cacheType, CacheFileType cacheFileType) {
		boolean result = false;
		if (file.exists()) {
			String itemId = LocalFileUtils.getSourceIdForLocalFile(file);
			String mimeType = LocalFileUtils.getMimeType(file);
			result = makeThumbnail(itemId, file.getAbsolutePath(), mimeType, cacheFileType, cacheType);
		}
		return result;
	}

	/**
	 * Sends the broadcast itself on success; updateThumbnailBg returns right after, so each
	 * success gives one broadcast.
	 */
	private boolean makeMediaThumbnail(String sourceId, CacheFileType cacheFileType, CacheType cacheType) {
		if (createMediaPreview(sourceId, cacheType, cacheFileType)) {
			ThumbnailDownloader.notifyThumbnailUpdated(sourceId);
			return true;
		}
		return false;
	}

	/**
	 * Tries the downloaded copy only when downloadStatus is 200, 201 or 299 and a local path is
	 * set. If that is skipped or fails, it falls back to downloadThumbnail, which uses the file's
	 * own cache type.
	 */
	private boolean makeThumbnail(CloudFile cloudFile, CacheFileType cacheFileType) {
		boolean result = false;
		if ((cloudFile.downloadStatus == 201) || (cloudFile.downloadStatus == 200) || (cloudFile.downloadStatus == 299)) {
			String itemId = cloudFile.getSourceId();
			String localPath = cloudFile.getLocalPath();

			if (!StringUtils.isEmpty(localPath)) {
				result = makeThumbnail(itemId, localPath, cloudFile.getMimeType(), cacheFileType, cloudFile.getCacheType());
				if (result) {
					Log.d(TAG, String.format("Created image preview for %s (%s) from original file", itemId, cacheFileType.toString()));
					ThumbnailDownloader.notifyThumbnailUpdated(itemId);
				}
			}
		}
		if (!result) {
			result = downloadThumbnail(cloudFile, cacheFileType);
		}
		return result;
	}

	private boolean downloadThumbnail(CloudFile cloudFile, CacheFileType cacheFileType) {
		if (downloadThumbnailBySourceId(cloudFile.getSourceId(), cloudFile.getCacheType(), cacheFileType)) {
			ThumbnailDownloader.notifyThumbnailUpdated(cloudFile.getSourceId());
			return true;
		}
		return false;
	}

	/**
	 * Methods for downloading thumbnails *******
	 */

	private boolean downloadThumbnailByUri(Uri url, File file) {
		// FileOutputStream creates or truncates the file; when it cannot be opened, the
		// FileNotFoundException is logged, reported to analytics, and the method returns false.
		boolean result = false;
		try {
			result = downloadThumbnailByUri(url, new BufferedOutputStream(new FileOutputStream(file)));
		} catch (FileNotFoundException e) {
			Log.e(TAG, e);
			GoogleAnalyticsUtils.getInstance().eventException(e.getClass().getName(), e.getMessage(), Log.getStackTraceString(e));
		}
		return result;
	}

	/**
	 * Returns false at once when offline. The caller's stream is closed here after copying,
	 * together with the body stream and the response; IOException and IllegalArgumentException are
	 * logged, reported, and give false.
	 */
	private boolean downloadThumbnailByUri(Uri thumbUrl, OutputStream outputStream) {
		if (!CheckConnectionUtils.isOnline()) {
			return false;
		}
		Log.d(TAG, "downloadThumbnailByUri: ", thumbUrl);
		try {
			Response response = RestClientUtils.getHttpConnection(thumbUrl, null);
			try {
				InputStream inputStream = response.body().byteStream();
				try {
					try {
						loadStream(inputStream, outputStream);
					} finally {
						outputStream.close();
					}
				} finally {
					inputStream.close();
				}
			} finally {
				RestClientUtils.close(response);
			}
			return true;
		} catch (IOException | IllegalArgumentException e) {
			Log.e(TAG, e);
			GoogleAnalyticsUtils.getInstance().eventException(e.getClass().getName(), e.getMessage(), Log.getStackTraceString(e));
		}
		return false;
	}

	/**
	 * Copies in 8 KiB chunks until end of stream. A write error is logged and ends the copy
	 * without throwing; only read errors propagate as IOException. Closing the buffered wrapper
	 * also closes is.
	 */
	private static void loadStream(InputStream is, OutputStream os) throws IOException {
		BufferedInputStream bis = new BufferedInputStream(is);
		byte[] buffer = new byte[8 * 1024];
		try {
			while (true) {
				int bytes = bis.read(buffer);
				if (bytes == -1) {
					break;
				}
				try {
					os.write(buffer, 0, bytes);
				} catch (Exception exc) {
					Log.e(TAG, exc);
					break;
				}
			}
		} finally {
			bis.close();
		}
	}

	/**
	 * Methods for getting thumbnail url ********
	 */

	private static String getSoundCloudThumbUrl(String thumb, CacheFileType cacheFileType) {
		// Replaces every SC_THUMB_LARGE_SUFFIX in the link: XSMALL gets the 67 token, SMALL the
		// 300 token, and all other sizes the 500 token. For example "x-large.jpg" for SMALL
		// becomes "x-t300x300.jpg"; an empty link gives null.
		String sizeAppendix;
		switch (cacheFileType) {
		case THUMBNAIL_XSMALL:
			sizeAppendix = SC_THUMB_T67X67;
			break;
		case THUMBNAIL_SMALL:
			sizeAppendix = SC_THUMB_T300X300;
			break;
		default:
			sizeAppendix = SC_THUMB_T500X500;
			break;
		}

		String thumbUrl = null;
		if (!StringUtils.isEmpty(thumb)) {
			thumbUrl = thumb.replace(SC_THUMB_LARGE_SUFFIX, sizeAppendix);
		}
		return thumbUrl;
	}

	/**
	 * XSMALL returns the link unchanged, even when empty. SMALL, SMEDIUM and every other size swap
	 * DZ_THUMB_56X56 for the 250, 500 and 1000 tokens, so ".../56x56-a.jpg" for MEDIUM becomes
	 * ".../1000x1000-a.jpg".
	 */
	private static String getDeezerThumbUrl(String thumb, CacheFileType cacheFileType) {
		String sizeAppendix;
		switch (cacheFileType) {
		case THUMBNAIL_XSMALL:
			return thumb;
		case THUMBNAIL_SMALL:
			sizeAppendix = DZ_THUMB_250X250;
			break;
		case THUMBNAIL_SMEDIUM:
			sizeAppendix = DZ_THUMB_500X500;
			break;
		default:
			sizeAppendix = DZ_THUMB_1000X1000;
			break;
		}

		String thumbUrl = null;
		if (!StringUtils.isEmpty(thumb)) {
			thumbUrl = thumb.replace(DZ_THUMB_56X56, sizeAppendix);
		}
		return thumbUrl;
	}

	/**
	 * Builds a marker, not a network URL; downloadThumbnailBySourceId sees the THUMB_4SHARED
	 * prefix and requests the image through the Api with the source id instead.
	 */
	private static String get4sharedThumbUrl(String sourceId) {
		return THUMB_4SHARED + "?sourceId=" + sourceId;
	}

	/**
	 * Marker that routes to makeThumbnailForCategory, which draws from bundled assets instead of
	 * the network.
	 */
	private static String getCloudCategoryThumbUrl(String sourceId) {
		return THUMB_CLOUD_CATEGORY + "?sourceId=" + sourceId;
	}

	/**
	 * XSMALL keeps the stored link; other sizes replace each "1.jpg" in it with "5.jpg", and an
	 * empty link gives null.
	 */
	private static String getTeltaVikThumbUrl(String thumb, CacheFileType cacheFileType) {
		switch (cacheFileType) {
		case THUMBNAIL_XSMALL:
			return thumb;
		}

		String thumbUrl = null;
		if (!StringUtils.isEmpty(thumb)) {
			thumbUrl = thumb.replace("1.jpg", "5.jpg");
		}
		return thumbUrl;
	}

	/**
	 * Returns true as soon as the folder is found, whether or not an asset bitmap was written;
	 * other category types or an unknown folder give false. The asset is re-encoded as JPEG at
	 * quality 90 into the cache stream, which saveBitmapToFile closes.
	 */
	private boolean makeThumbnailForCategory(String sourceId, OutputStream outputStream) {
		int categoryType = DiscoveryUtils.getDiscoveryCategoryType(sourceId);
		// Only FOLDER_TYPE_DISCOVERY_GENRES and FOLDER_TYPE_DISCOVERY_MOODS get a bundled asset
		// image. The asset path is built from the type name and the lower-cased folder name.
		if ((categoryType == CloudFolder.FOLDER_TYPE_DISCOVERY_GENRES) || (categoryType == CloudFolder.FOLDER_TYPE_DISCOVERY_MOODS)) {

			CloudFolder cloudFolder = FolderProcessor.getCloudFolder(sourceId, false);
			if (cloudFolder != null) {
				// For example a genres folder named "Jazz" gives "categories/", the type name,
				// then "/jazz.png".
				String assetPath = "categories" + "/" + DiscoveryUtils.getDiscoveryCategoryTypeName(categoryType)
						+ "/" + cloudFolder.getName().toLowerCase() + ".png";
				Bitmap bitmap = PackageUtils.getAssetDrawable(assetPath);
				if (bitmap != null) {
					saveBitmapToFile(bitmap, outputStream);
				}
				return true;
			}
		}

		return false;
	}

	/**
	 * Methods work with default bitmap ********
	 */

	/**
	 * Detect and create path for default image from assets. If this path already is cached then return null.
	 */

	public String getAssetBitmapPath(String sourceId, boolean isThumbnailCached) {
		// Ids accepted by either radio check take a picture chosen from the folder name through
		// getRadioThumbnailPath. Other ids accepted by isDeezerSourceId get one from the whole
		// genres listing. Any other id gives null.
		String assetPath = null;
		if (!isThumbnailCached) {
			if ((CloudObject.isDeezerRadioSourceId(sourceId)) || (CloudObject.isDeezerTopRadioSourceId(sourceId))) {
				assetPath = getRadioThumbnailPath(sourceId);
			} else if (CloudObject.isDeezerSourceId(sourceId)) {
				assetPath = getPlaylistIdThumbnailPath(sourceId);
			}
		}
		return assetPath;
	}

	/**
	 * Needs the folder's name from FolderProcessor; a missing folder or a blank name gives null.
	 */
	public String getRadioThumbnailPath(String radioSourceId) {
		String radioThumbnailPath = null;
		CloudFolder cloudFolder = FolderProcessor.getCloudFolder(radioSourceId, false);
		if ((cloudFolder != null) && (!StringUtils.isEmpty(cloudFolder.getName()))) {
			radioThumbnailPath = getPlaylistIdThumbnailPath(radioSourceId, cloudFolder.getName());
		}
		return radioThumbnailPath;
	}

	/**
	 * Seeding with the source id's hash makes the pick repeatable, so the same id always gets the
	 * same value in [minValue, maxValue]; for example 1 to 5 calls nextInt(5) and adds 1.
	 */
	private int getGenreRandomValue(String sourceId, int minValue, int maxValue) {
		Random random = new Random(sourceId.hashCode());
		return minValue + random.nextInt(maxValue - minValue + 1);
	}

	/**
	 * Filled lazily from the "genres" asset folder listing; an IOException leaves an empty list
	 * stored, so the listing is not tried again.
	 */
	private List<String> mGenresThumbs = null;

	private List<String> getGenresThumbs() {
		if (mGenresThumbs == null) {
			try {
				Context appContext = PackageUtils.getAppContext();
				mGenresThumbs = Arrays.asList(appContext.getAssets().list("genres"));
			} catch (IOException e) {
				Log.e(TAG, e);
				mGenresThumbs = new ArrayList<String>(0);
			}
		}
		return mGenresThumbs;
	}

	public String getPlaylistIdThumbnailPath(String sourceId) {
		return getPlaylistIdThumbnailPath(sourceId, null);
	}

	/**
	 * With genre name "Rock" and value 3 the path is "genres/rock-03.png", with a fixed file name
	 * of the same number as fallback when that asset is missing. Without a name, one entry of the
	 * genres listing is picked by the seeded index. A path that fails the final existence check
	 * gives null.
	 */
	private String getPlaylistIdThumbnailPath(String sourceId, String genreName) {
		String assetPath = null;
		if (!StringUtils.isEmpty(genreName)) {
			int randomValue = getGenreRandomValue(sourceId, 1, 5);
			assetPath = "genres" + "/" + genreName.toLowerCase() + "-" + "0" + randomValue + ".png";
			if (!PackageUtils.isAssetExists(assetPath)) {
				assetPath = "genres" + "/" + "2015" + "-" + "0" + randomValue + ".png";
			}
		} else {
			List<String> genresThumbs = getGenresThumbs();
			if (genresThumbs.size() > 0) {
				int randomValue = getGenreRandomValue(sourceId, 0, genresThumbs.size() - 1);
				assetPath = "genres" + "/" + genresThumbs.get(randomValue);
			}
		}
		if (!PackageUtils.isAssetExists(assetPath)) {
			return null;
		}
		return assetPath;
	}

	/**
	 * Writes the bitmap as JPEG to the stream and closes the stream.
	 */
	private static void saveBitmapToFile(Bitmap bmp, OutputStream outputStream) {
		try {
			try {
				bmp.compress(Bitmap.CompressFormat.JPEG, 90, outputStream);
			} finally {
				outputStream.close();
			}
		} catch (IOException e) {
			Log.e(TAG, e);
		}
	}

	/**
	 * Methods for updating thumbnails ********
	 */

	private String getThumbnailUrl(String sourceId, CacheFileType cacheFileType) {
		// Treats a source as a file when it is local or not a folder. Files derive the URL from
		// their stored thumbnail link or get a marker, and folders use the folder link or a
		// category marker. No matching branch, or a missing file or folder, gives null, which
		// downloadThumbnailBySourceId treats as nothing to fetch.
		String result = null;
		boolean isFile = CloudObject.isLocalSourceId(sourceId) || !CloudFolder.isFolder(sourceId);
		if (isFile) {
			CloudFile file = FileProcessor.getCloudFile(sourceId);
			if (file != null) {
				if (CloudObject.isSoundCloudSourceId(sourceId) || CloudObject.isCloudSongSourceId(sourceId)) {
					result = getSoundCloudThumbUrl(file.getLargeThumbnail(), cacheFileType);
				} else if (CloudObject.isFeedEntrySourceId(sourceId)) {
					result = file.getLargeThumbnail();
				} else if (CloudObject.isDeezerTrackSourceId(sourceId)) {
					result = getDeezerThumbUrl(file.getSmallThumbnail(), cacheFileType);
				} else if (CloudObject.isTeltaVikProvider(sourceId)) {
					result = getTeltaVikThumbUrl(file.getSmallThumbnail(), cacheFileType);
				} else if (CloudObject.is4sharedSourceId(sourceId)) {
					result = get4sharedThumbUrl(sourceId);
				}
			}
		} else {
			if (CloudObject.isCloudPlaylistSourceId(sourceId)) {
				CloudFolder folder = FolderProcessor.getCloudFolder(sourceId, false);
				if (folder != null) {
					result = getSoundCloudThumbUrl(folder.getFolderLink(), cacheFileType);
				}
			} else if (CloudObject.isDeezerPlaylist(sourceId)) {
				CloudFolder folder = FolderProcessor.getCloudFolder(sourceId);
				if (folder != null) {
					result = getDeezerThumbUrl(folder.getFolderLink(), cacheFileType);
				}
			} else if (CloudObject.isCloudCategorySourceId(sourceId)) {
				result = getCloudCategoryThumbUrl(sourceId);
			}
		}
		return result;
	}

	/**
	 * Mirror of getThumbnailCacheType; THUMBNAIL_SMALL and any unlisted type, such as
	 * THUMBNAIL_BLUR, ask for SMALL.
	 */
	private static ThumbnailSize get4ShThumbnailSize(CacheFileType cacheFileType) {
		ThumbnailSize thumbnailSize;
		switch (cacheFileType) {
		case THUMBNAIL_XSMALL:
			thumbnailSize = ThumbnailSize.XSMALL;
			break;
		case THUMBNAIL_SMEDIUM:
			thumbnailSize = ThumbnailSize.SMEDIUM;
			break;
		case THUMBNAIL_MEDIUM:
			thumbnailSize = ThumbnailSize.MEDIUM;
			break;
		case THUMBNAIL_LARGE:
			thumbnailSize = ThumbnailSize.LARGE;
			break;
		case THUMBNAIL_XLARGE:
			thumbnailSize = ThumbnailSize.XLARGE;
			break;
		default:
			thumbnailSize = ThumbnailSize.SMALL;
			break;
		}
		return thumbnailSize;
	}

	/**
	 * Repeats the Api request within one call while online and while allowLoadThumbnail permits,
	 * and each permitted retry raises the counter. A thumbnail still being created waits 500 ms
	 * before the next try; not found calls stopOfRepeats, which ends the loop and refuses later
	 * requests. With the counter at 1 after updateThumbnailBg, the loop makes at most three
	 * requests.
	 */
	private boolean downloadThumbnailFrom4shared(String sourceId, CacheFileType cacheFileType, OutputStream output) {
		if (CheckConnectionUtils.isOnline()) {
			do {
				try {
					ThumbnailSize thumbnailSize = get4ShThumbnailSize(cacheFileType);
					Api.getInstance().files().getThumbnail(sourceId, true, thumbnailSize, output);
					return true;
				} catch (AuthenticationException e) {
					Log.e(TAG, e);

				} catch (RestStatusCodeException e) {
					if (e instanceof ResourceNotCreatedException) {
						Log.w(TAG, String.format("Thumbnail for file %s creating. Repeat request.", sourceId), e);
						SystemClock.sleep(500 /*msec*/);
					} else if (e instanceof ResourceNotFoundException) {
						Log.w(TAG, String.format("Thumbnail for file %s not found.", sourceId), e);
						stopOfRepeats(sourceId, cacheFileType);
					} else {
						Log.e(TAG, String.format("Download thumbnail for file %s fail", sourceId), e);
					}

				} catch (ForsharedSdkException e) {
					Log.e(TAG, String.format("Download thumbnail for file %s fail", sourceId), e);

				} catch (IOException e) {
					Log.e(TAG, String.format("Request thumbnail for file %s fail", sourceId), e);
				}
			} while (CheckConnectionUtils.isOnline() && allowLoadThumbnail(sourceId, cacheFileType));
		}
		return false;
	}

	/**
	 * If another source already downloaded the same URL and still has a valid cache entry for this
	 * size, records a link from this id to it and returns true without downloading;
	 * internalGetThumbnail then serves that entry. Otherwise it writes into a cache stream by a
	 * route chosen from the URL prefix.
	 */
	private boolean downloadThumbnailBySourceId(String sourceId, CacheType cacheType, CacheFileType cacheFileType) {
		Log.d(TAG, "Start downloading thumbnail for item: ", sourceId);

		boolean downloaded = false;

		String thumbUrl = getThumbnailUrl(sourceId, cacheFileType);
		if (!StringUtils.isEmpty(thumbUrl)) {
			// Keyed by the URL's hash, so equal URLs from different sources meet here; a link that
			// points back to this same source is ignored.
			String originalSourceId = linkedUrlBySourceId.get(thumbUrl.hashCode());
			if (originalSourceId != null && !StringUtils.equals(sourceId, originalSourceId)) {
				String cacheKey = FileCache.getKey(originalSourceId, cacheFileType);
				if (FileCache.getInstance().getInfo(cacheKey, cacheType).isValid()) {// Check exist cached file
					linkedSourceIdsMap.put(sourceId.hashCode(), originalSourceId);
					Log.i(TAG, "Link cached thumbnail: ", originalSourceId, " -> ", sourceId);
					return true;
				}
			}
			String cacheKey = FileCache.getKey(sourceId, cacheFileType);
			OutputStream outputStream = FileCache.getInstance().getOrCreateStreamToWrite(cacheKey, cacheType);
			if (outputStream != null) {
				try {
					// Routes by prefix: Api marker, category marker, or an http or https URL that
					// must pass checkUrlIsProper; anything else is logged and counts as not
					// downloaded.
					if (thumbUrl.startsWith(THUMB_4SHARED)) {
						downloaded = downloadThumbnailFrom4shared(sourceId, cacheFileType, outputStream);
					} else if (thumbUrl.startsWith(THUMB_CLOUD_CATEGORY)) {
						downloaded = makeThumbnailForCategory(sourceId, outputStream);
					} else if (StringUtils.startsWithIgnoreCase(thumbUrl, THUMB_HTTPS) || StringUtils.startsWithIgnoreCase(thumbUrl, THUMB_HTTP)) {
						if (checkUrlIsProper(thumbUrl)) {
							downloaded = downloadThumbnailByUri(Uri.parse(thumbUrl), outputStream);
						}
					} else {
						Log.i(TAG, "Unknown thumbnail url: ", thumbUrl);
					}
				} finally {
					MemOutputStream.close(outputStream);
				}
			}
			// The stream is already closed, and commit runs only on success, so a failed attempt
			// leaves the entry uncommitted here.
			if (downloaded) {
				FileCache.getInstance().commit(cacheKey, cacheType);
				sLoadCounter.remove(new MapObject(sourceId, cacheFileType));
				// Recording the URL after a success is what lets later sources with the same URL
				// link to this one.
				linkedUrlBySourceId.put(thumbUrl.hashCode(), sourceId);
			}
		}

		return downloaded;
	}

	/**
	 * False for an empty string or when HttpUrl.parse throws; any parse that does not throw counts
	 * as proper.
	 */
	private static boolean checkUrlIsProper(String thumbUrl) {
		if (StringUtils.isNotEmpty(thumbUrl)) {
			try {
				HttpUrl.parse(thumbUrl);
			} catch (Throwable e) {
				Log.e(TAG, "Invalid thumbnail download url: ", thumbUrl);
				return false;
			}
		} else {
			return false;
		}

		return true;
	}

	/**
	 * Broadcasts that the thumbnail for the given source id was updated
	 */
	private static void notifyThumbnailUpdated(String sourceId) {
		Log.d(TAG, "notifyThumbnailUpdated: ", sourceId);
		BroadcastManager.action(ThumbnailDownloader.ACTION_DOWNLOAD_THUMBNAIL).withExtra(ThumbnailDownloader.PARAM_THUMBNAIL_ID, sourceId).send();
	}

	/**
	 * The lock makes the check and the increment one step, so two threads cannot both pass at the
	 * same count. Every permitted call raises the counter, the first attempt as well as each
	 * retry.
	 */
	private boolean allowLoadThumbnail(String sourceId, CacheFileType cacheFileType) {
		synchronized (sLoadCounter) {
			if (allowUpdateThumbnail(sourceId, cacheFileType)) {
				incrementNumberOfRepeats(sourceId, cacheFileType);
				return true;
			}
			return false;
		}
	}

	/**
	 * Read-only check: a missing count, or one of at most NUMBER_OF_REPEATS, allows; 3 or more
	 * refuses.
	 */
	private boolean allowUpdateThumbnail(String sourceId, CacheFileType cacheFileType) {
		Integer count = sLoadCounter.get(new MapObject(sourceId, cacheFileType));
		if (count != null) {
			if (count > NUMBER_OF_REPEATS) {
				Log.d(TAG, "Number of repeats is exceeded for sourceId=", sourceId);
				return false;
			}
		}
		return true;
	}

	/**
	 * Handles three cases under the mTasks lock. With no task yet, it creates and queues one. A
	 * pending task is queued again only if it was still waiting, since remove returns false once
	 * it is running. A finished task reruns only when it finished more than REFRESH_DELTA ago;
	 * otherwise the request is dropped.
	 */
	private void updateThumbnail(String sourceId, CacheType cacheType, CacheFileType cacheFileType) {
		synchronized (mTasks) {
			ThumbnailDownloaderTask task = mTasks.get(getTaskHash(sourceId, cacheType, cacheFileType));
			if (task == null) {
				Log.d(TAG, "Request update thumbnail for ", sourceId, ", size: ", cacheFileType);

				task = new ThumbnailDownloaderTask(sourceId, cacheType, cacheFileType);
				mTasks.put(getTaskHash(sourceId, cacheType, cacheFileType), task);
				// add new task and task will started alone later
				threadPoolExecutor.execute(task);
			} else if (!task.isCompleted()) {
				// move task to top of queue in LIFO executor(change order tasks
				// in queue)
				if (threadPoolExecutor.remove(task)) {
					Log.d(TAG, "Change priority in queue for ", sourceId, ", size: ", cacheFileType);
					threadPoolExecutor.execute(task);
				}
			} else if (System.currentTimeMillis() - task.getCompletedTime() > REFRESH_DELTA) {
				// update current task for download newest thumbnail
				Log.d(TAG, "Force update thumbnail for ", sourceId, ", size: ", cacheFileType);
				// reset clears the flag before the task is queued again, so a request arriving in
				// between takes the pending branch.
				task.reset();
				threadPoolExecutor.execute(task);
			} else {
				Log.d(TAG, "Skip update. Thumbnail for ", sourceId, " loaded, size: ", cacheFileType);
			}
		}
	}

	/**
	 * shutdown stops the old executor from accepting new tasks; clearing mTasks makes later
	 * requests for the same items create fresh tasks on the new executor.
	 */
	public void cancelUpdateThumbnails() {
		Log.d(TAG, "Cancel update Thumbnails");
		synchronized (mTasks) {
			threadPoolExecutor.shutdown();
			threadPoolExecutor = new ThumbnailDownloaderThreadPoolExecutor();
			mTasks.clear();
		}
	}

	/**
	 * Uses up one attempt before doing anything, then tries, in order, the media store item, the
	 * local file, and the remote download. Each success broadcasts the source id;
	 * makeMediaThumbnail sends its own broadcast.
	 */
	private boolean updateThumbnailBg(String sourceId, CacheType cacheType, CacheFileType cacheFileType) {
		if (allowLoadThumbnail(sourceId, cacheFileType)) {
			if (MediaStoreUtils.isMediaStoreItem(sourceId)) {
				return makeMediaThumbnail(sourceId, cacheFileType, cacheType);
			} else {
				if (LocalFileUtils.isLocalFileId(sourceId)) {
					File localFile = LocalFileUtils.getLocalFileBySourceId(sourceId);
					if (localFile != null && makeThumbnail(localFile, cacheType, cacheFileType)) {
						ThumbnailDownloader.notifyThumbnailUpdated(sourceId);
						return true;
					}
				} else {
					if (downloadThumbnailBySourceId(sourceId, cacheType, cacheFileType)) {
						ThumbnailDownloader.notifyThumbnailUpdated(sourceId);
						return true;
					}
				}
			}
		}
		return false;
	}

	/**
	 * Walks ThumbnailSize values in declaration order and returns the first whose width holds the
	 * shorter side and whose height holds the longer one, falling back to XLARGE when none fits. A
	 * zero or negative dimension gives null.
	 */
	public static CacheFileType getThumbnailSize(int swidth, int sheight) {
		if ((swidth > 0) && (sheight > 0)) {
			ThumbnailSize[] thumbnailSizes = FilesRequestBuilder.ThumbnailSize.values();
			for (ThumbnailSize thumbnailSize : thumbnailSizes) {
				int minValue = Math.min(swidth, sheight);
				int maxValue = Math.max(swidth, sheight);
				if ((minValue <= thumbnailSize.getWidth()) && (maxValue <= thumbnailSize.getHeight())) {
					return getThumbnailCacheType(thumbnailSize);
				}
			}
			return getThumbnailCacheType(ThumbnailSize.XLARGE);
		}
		return null;
	}

	/**
	 * Square request: the same value is used for both sides.
	 */
	public static CacheFileType getThumbnailSize(int size) {
		return getThumbnailSize(size, size);
	}

	/**
	 * Yields info only for a valid entry of this exact source and size; no other sizes or linked
	 * sources are tried here.
	 */
	public ThumbnailInfo getThumbnailFromCache(String sourceId, CacheType cacheType, CacheFileType cacheFileType) {
		String fileCacheKey = FileCache.getKey(sourceId, cacheFileType);
		if (FileCache.getInstance().getInfoWithOffline(fileCacheKey, cacheType).isValid()) {
			return new ThumbnailInfo(cacheFileType, fileCacheKey, sourceId, cacheType);
		}
		return null;
	}

	/**
	 * Walks every CacheFileType in declaration order, so the list is sorted by ordinal, which
	 * internalGetThumbnail relies on when it picks a size.
	 */
	public List<ThumbnailInfo> getExistingThumbnails(String sourceId, CacheType cacheType) {
		List<ThumbnailInfo> bitmapThumbInfos = new ArrayList<ThumbnailInfo>(8);
		for (CacheFileType cacheFileType : CacheFileType.values()) {
			ThumbnailInfo info = getThumbnailFromCache(sourceId, cacheType, cacheFileType);
			if (info != null) {
				bitmapThumbInfos.add(info);
			}
		}
		return bitmapThumbInfos;
	}

	/**
	 * Maps a thumbnail URL's hash to the source id that last downloaded it;
	 * downloadThumbnailBySourceId writes it after each success.
	 */
	private final ConcurrentHashMap<Integer, String> linkedUrlBySourceId = new ConcurrentHashMap<Integer, String>(8 * 1024);
	/**
	 * Maps a source id's hash to the source whose cached thumbnail it shares; internalGetThumbnail
	 * reads it. Both maps live only in memory on the singleton.
	 */
	private final ConcurrentHashMap<Integer, String> linkedSourceIdsMap = new ConcurrentHashMap<Integer, String>(8 * 1024);

	public ThumbnailInfo getThumbnail(ContentsCursor cursor, CacheFileType cacheFileType, boolean updateInMemory) {
		return internalGetThumbnail(cursor, cacheFileType, updateInMemory);
	}

	/**
	 * An invalid cursor state gives null without touching the cache.
	 */
	private ThumbnailInfo internalGetThumbnail(ContentsCursor cursor, CacheFileType cacheFileType, boolean updateInMemory) {
		ThumbnailInfo thumbInfo;
		if (!cursor.isValidCursorState()) {
			thumbInfo = null;
		} else {
			thumbInfo = internalGetThumbnail(cursor.getSourceId(), cursor.getCacheType(), cacheFileType, updateInMemory);
		}
		return thumbInfo;
	}

	public ThumbnailInfo getThumbnail(String sourceId, CacheType cacheType, CacheFileType cacheFileType, boolean mayUpdate) {
		return internalGetThumbnail(sourceId, cacheType, cacheFileType, mayUpdate);
	}

	private ThumbnailInfo internalGetThumbnail(String sourceId, CacheType cacheType, CacheFileType cacheFileType, boolean mayUpdate) {
		ThumbnailInfo info = getThumbnailFromCache(sourceId, cacheType, cacheFileType);
		String originSourceId;
		// The linked id is read only when the exact lookup missed; with no link, originSourceId
		// stays this source.
		if ((info != null) || ((originSourceId = linkedSourceIdsMap.get(sourceId.hashCode())) == null)) {
			originSourceId = sourceId;
		} else {
			Log.i(TAG, "Found cached thumbnail: ", sourceId, " -> ", originSourceId);
			info = getThumbnailFromCache(originSourceId, cacheType, cacheFileType);
		}

		// On a miss, except for THUMBNAIL_BLUR, picks the first cached size whose ordinal is at
		// least the requested one, else the largest smaller one. If the enum declares SMALL,
		// MEDIUM, LARGE in that order, requesting MEDIUM with SMALL and LARGE cached returns
		// LARGE, and with only SMALL cached returns SMALL. An update is still queued when
		// mayUpdate is set, because only the exact size counts as a hit.
		if (info == null && cacheFileType != CacheFileType.THUMBNAIL_BLUR) {
			List<ThumbnailInfo> existingThumbnails = getExistingThumbnails(originSourceId, cacheType);
			if (existingThumbnails.size() > 0) {
				for (ThumbnailInfo item : existingThumbnails) { // detect and return optimized thumbnail
					if (item.getCacheFileType().ordinal() >= cacheFileType.ordinal()) {
						info = item;
						break;
					}
				}
				if (info == null) {// otherwise return the last existing thumbnail
					info = existingThumbnails.get(existingThumbnails.size() - 1);
				}
			}
			if (mayUpdate) {
				updateThumbnail(sourceId, cacheType, cacheFileType);
			}
		}
		return info;
	}

	/**
	 * Blocking variant: when nothing or only a smaller size is cached, it runs updateThumbnailBg
	 * on the calling thread, which may mean network and decoding work. If the attempt counter
	 * refuses or the attempt fails, the earlier result is returned.
	 */
	public ThumbnailInfo getThumbnailDirect(String sourceId, CacheType cacheType, CacheFileType cacheFileType) {
		ThumbnailInfo cachedThumb = internalGetThumbnail(sourceId, cacheType, cacheFileType, false);
		if (((cachedThumb == null) || (cachedThumb.getCacheFileType().ordinal() < cacheFileType.ordinal()))
				&& cacheFileType != CacheFileType.THUMBNAIL_BLUR) {

			if (updateThumbnailBg(sourceId, cacheType, cacheFileType)) {
				// The result is re-read through the link map. A success that only linked to
				// another source's cache returns that source's cached thumbnail.
				cachedThumb = internalGetThumbnail(sourceId, cacheType, cacheFileType, false);
			}
		}

		return cachedThumb;
	}

	/**
	 * Runs getThumbnailDirect through Executor.runInBackground and passes its result, possibly
	 * null, to result.
	 */
	public void requestThumbnail(String sourceId, CacheType cacheType, CacheFileType cacheFileType, OnResult<ThumbnailInfo> result) {
		Executor.runInBackground(() -> result.of(getThumbnailDirect(sourceId, cacheType, cacheFileType)));
	}

	/**
	 * Helping Class ********
	 */

	private static class MapObject {

		private final String sourceId;
		private final CacheFileType cacheFileType;

		public MapObject(String sourceId, CacheFileType cacheFileType) {
			this.sourceId = sourceId;
			this.cacheFileType = cacheFileType;
		}

		/**
		 * Equal when size type and source id match; the cache type is not part of the key.
		 */
		@Override
		public boolean equals(Object obj) {
			return ObjectUtils.equals(this, obj, (objA, objB) -> ((MapObject) objA).cacheFileType == ((MapObject) objB).cacheFileType
					&& StringUtils.equals(((MapObject) objA).sourceId, ((MapObject) objB).sourceId));
		}

		/**
		 * Built from the same two fields as equals, so equal keys hash alike in sLoadCounter.
		 */
		@Override
		public int hashCode() {
			return ObjectUtils.getHashCodeInt(cacheFileType, sourceId);
		}
	}

	/**
	 * Not atomic on its own; allowLoadThumbnail calls it while holding the sLoadCounter lock. A
	 * missing entry becomes 1.
	 */
	private void incrementNumberOfRepeats(String sourceId, CacheFileType cacheFileType) {
		MapObject key = new MapObject(sourceId, cacheFileType);

		Integer count = sLoadCounter.get(key);
		int newCount = 1;
		if (count != null) {
			newCount = count + 1;
		}
		sLoadCounter.put(key, newCount);
	}

	/**
	 * Blocks further attempts to download thumbnail
	 */
	private void stopOfRepeats(String sourceId, CacheFileType cacheFileType) {
		// Writes NUMBER_OF_REPEATS + 1, which is 3, the first value allowUpdateThumbnail refuses;
		// only a successful download removes it.
		MapObject key = new MapObject(sourceId, cacheFileType);
		sLoadCounter.put(key, NUMBER_OF_REPEATS + 1);
	}

	/**
	 * Shorthand for a THUMBNAIL_MEDIUM lookup that may queue an update.
	 */
	public static ThumbnailInfo getThumbnailInfo(String sourceId, CacheType cacheType) {
		return getInstance().getThumbnail(sourceId, cacheType, CacheFileType.THUMBNAIL_MEDIUM, true);
	}
}
