/*
 * Static helpers shared across the app, most of them reading or writing keys in the default
 * SharedPreferences: the download directory, the last folder picked for adding to the account, a
 * cached cloud-history count and the last discovery page. File icons come from two maps parsed
 * once from XML resources: one keyed by MIME type, consulted first, and one keyed by extension,
 * used only when the MIME lookup gives the unknown-file icon. Other helpers map a file name to a
 * MIME type, list a directory sorted and unbox a Long collection.
 */
package com.zalnelia.core;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Environment;
import android.webkit.MimeTypeMap;

import com.zalnelia.client.CloudFolder;
import com.zalnelia.download.Helpers;
import com.zalnelia.executor.Executor;
import com.zalnelia.forshared.utils.FileInfoUtils;
import com.zalnelia.lib.baseapp.R;
import com.zalnelia.platform.FolderProcessor;
import com.zalnelia.platform.HistoryProcessor;
import com.zalnelia.utils.LocalFileUtils;
import com.zalnelia.utils.PackageUtils;
import com.zalnelia.utils.StringUtils;
import com.zalnelia.utils.UserUtils;

import java.io.File;
import java.io.FileFilter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Iterator;
import java.util.Map;

import org.xmlpull.v1.XmlPullParserException;

public class Utils {
	
	private static final String TAG = "Utils";
	
	private static class MimeType {
		protected String contentType;
		protected String subtype;
		
		public MimeType(final String mimeType) {
			int slashIndex = mimeType.indexOf('/');
			contentType = mimeType.substring(0, slashIndex);
			subtype = mimeType.substring(slashIndex + 1, mimeType.length());
		}
		
		@Override
		public String toString() {
			return contentType + File.separator + subtype; 
		}

		public String getContentType() {
			return contentType + "/*";
		}
	}

	/**
	 * Unboxes in the collection's iteration order; a null element makes longValue() throw a
	 * NullPointerException.
	 */
	public static long[] toPrimitiveLongArray(final Collection<Long> values) {
		final long[] longArray = new long[values.size()];
		    
		int i = 0;
		for (final Long element : values) {
			longArray[i++] = element.longValue();
		}
		    
		return longArray;
	}
	
	public static String getSystemDownloadsDir() {
		return Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS).getPath();
	}

	public static final String PREFERENCES_KEY_DOWNLOAD_DIR_LOCATION = "download_dir_location";
	public static final String PREFERENCES_KEY_DOWNLOAD_DIR_ASK = "download_dir_ask";

	/**
	 * Stores the location and the ask flag in one editor, so apply() writes both together.
	 */
	public static void setDownloadsDir(final String location, final boolean ask) {
		final SharedPreferences prefs = PackageUtils.getDefaultSharedPreferences();
		final SharedPreferences.Editor editor = prefs.edit();
		editor.putString(PREFERENCES_KEY_DOWNLOAD_DIR_LOCATION, location);
		editor.putBoolean(PREFERENCES_KEY_DOWNLOAD_DIR_ASK, ask);
		editor.apply();
	}

	/**
	 * Returns the stored download path, or a path derived from the user's folders when that is
	 * empty or not local; with mkdirs set, also tries to make sure the directory exists.
	 */
	public static String getDownloadsDir(boolean mkdirs) {
		final SharedPreferences prefs = PackageUtils.getDefaultSharedPreferences();

		String ret = prefs.getString(PREFERENCES_KEY_DOWNLOAD_DIR_LOCATION, "");
		// The fallback prefers the playlists folder id, then the root folder id; only when both
		// are empty does it use the public Downloads directory.
		if (StringUtils.isEmpty(ret) || !Helpers.isPathLocal(ret)) {
			final String playlistFolderId = !StringUtils.isEmpty(UserUtils.getUserPlaylistsFolderId()) ?
					UserUtils.getUserPlaylistsFolderId() : UserUtils.getUserRootFolderId();
			if (!StringUtils.isEmpty(playlistFolderId)) {
				ret = Helpers.getLocalPathBySourceId(playlistFolderId, false);
			} else {
				ret = getSystemDownloadsDir();
			}
			if (StringUtils.isEmpty(ret)) {
				ret = "";
			}
			// The derived value is saved so later calls read it directly; an empty result is saved
			// too, and it triggers the fallback again on the next call.
			prefs.edit().putString(PREFERENCES_KEY_DOWNLOAD_DIR_LOCATION, ret).apply();
		}

		if (mkdirs) {
			boolean dirCreated = false;
			int tries = 0;
			String genDir = ret;
			// Stays the original path unless a new directory was actually created
			String result = ret;
			// At most 5 attempts: a path that exists as a directory ends the loop; a failed mkdirs
			// or a plain file in the way moves to the next generated name. If no attempt creates
			// anything, the original path is returned.
			do {
				final File file = new File(genDir);
				if (!file.exists()) {
					dirCreated = file.mkdirs();
					if (dirCreated) {
						result = genDir;
					} else {
						genDir = FileInfoUtils.generateNextName(genDir);
					}
				} else {
					dirCreated = true;
				}
				if (file.exists() && file.isFile()) {
					genDir = FileInfoUtils.generateNextName(genDir);
					dirCreated = false;
				}
				tries++;
			} while (!dirCreated && tries < 5);
			return result;
		}

		return ret;
	}


	public static final String PREFERENCES_KEY_ADD_TO_ACCOUNT_LAST_FOLDER_ID = "add_to_account_folder_id";

	/**
	 * Defaults to the playlists folder id; any id whose folder is missing or whose status is not
	 * "normal" yields "my_account" instead.
	 */
	public static String getAddToAccountLastFolderId() {
		final SharedPreferences prefs = PackageUtils.getDefaultSharedPreferences();
		final String ret = prefs.getString(PREFERENCES_KEY_ADD_TO_ACCOUNT_LAST_FOLDER_ID, UserUtils.getUserPlaylistsFolderId());
		
		CloudFolder folder = FolderProcessor.getCloudFolder(ret, false);
		return folder != null && folder.getStatus().equals("normal") ? ret : "my_account";
	}

	public static void setAddToAccountLastFolderId(final String folderId) {
		final SharedPreferences prefs = PackageUtils.getDefaultSharedPreferences();
		final SharedPreferences.Editor editor = prefs.edit();
		editor.putString(PREFERENCES_KEY_ADD_TO_ACCOUNT_LAST_FOLDER_ID, folderId);
		editor.apply();
	}

////////////////////////////////////////////////////////////////////////////////
///// Images for files

	private static Map<String, Integer> extensionToIconMap;
	
	/**
	 * The extension map is consulted only when the MIME lookup falls back to file_unknown, and its
	 * value replaces the icon only when the extension is listed.
	 */
	public static int getImageForMimeType(final String mimeType, final String filename) {
		int image = getImageForMimeType(mimeType);
		
		if (image == R.drawable.file_unknown) {
			if (extensionToIconMap == null) {
				// Double-checked lazy load so the XML is parsed once; parser failures are rethrown
				// unchecked.
				synchronized (Utils.class) {
					if (extensionToIconMap == null) {
						try {
							final Context ctx = PackageUtils.getAppContext();
							extensionToIconMap = new IconTypeParser(
								ctx, ctx.getPackageName(), IconTypeParser.ParserType.extensions
							).fromXmlResource(ctx.getResources().getXml(R.xml.extensions));
						} catch (PackageManager.NameNotFoundException e) {
							throw new RuntimeException(e);
						} catch (IOException e) {
							throw new RuntimeException(e);
						} catch (XmlPullParserException e) {
							throw new RuntimeException(e);
						}
					}
				}
			}
			
			final Integer extensionImage = extensionToIconMap.get(FileInfoUtils.getFileExtension(filename));
			if (extensionImage != null) {
				image = extensionImage;
			}
		}

		return image;
	}

	private static Map<String, Integer> sMimeTypesMap;
	
	public static int getImageForMimeType(final String mimeType) {
		if (!StringUtils.isEmpty(mimeType)) {
			try {
				if (sMimeTypesMap == null) {
					synchronized (Utils.class) {
						if (sMimeTypesMap == null) {
							final Context app = PackageUtils.getAppContext();
							sMimeTypesMap = new IconTypeParser(app, app.getPackageName(),
									IconTypeParser.ParserType.mimeTypes).
									fromXmlResource(app.getResources().getXml(R.xml.mimetypes));
						}
					}
				}

				Integer ret = sMimeTypesMap.get(mimeType);
				if (ret == null)
				{
					final Utils.MimeType generic = new Utils.MimeType(mimeType);
					ret = sMimeTypesMap.get(generic.getContentType());
				}

				if (ret != null) {
					return ret;
				}
			} catch (PackageManager.NameNotFoundException e) {
				throw new RuntimeException(e);
			} catch (IOException e) {
				throw new RuntimeException(e);
			} catch (XmlPullParserException e) {
				throw new RuntimeException(e);
			}
		}
		return R.drawable.file_unknown;
	}

	public static String getMimeTypeForFile(final String filename) {
		String extension = LocalFileUtils.getExtension(filename);
		if (extension != null) {
			// MimeTypeMap keys are lowercase, so "MP3" is lowered to match "mp3"; a null extension
			// is passed through unchanged.
			extension = extension.toLowerCase();
		}
		return MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension);
	}

	public static final String PREFERENCES_KEY_ADD_RECENTLY_PLAYED = "add_recently_played";

	private static final int RECENTLY_PLAYED_SHOW_LIMIT = 7;

	/**
	 * True once the cached history count has reached 7.
	 */
	public static boolean hasRecentlyPlayed() {
		final SharedPreferences preferences = PackageUtils.getDefaultSharedPreferences();
		return preferences.getInt(PREFERENCES_KEY_ADD_RECENTLY_PLAYED, 0) >= RECENTLY_PLAYED_SHOW_LIMIT;
	}

	public static void checkRecentlyPlayed() {
		final SharedPreferences preferences = PackageUtils.getDefaultSharedPreferences();
		final int oldValue = preferences.getInt(PREFERENCES_KEY_ADD_RECENTLY_PLAYED, 0);
		// Once the cached count reaches 7 it stops refreshing, so hasRecentlyPlayed stays true
		// without further queries.
		if (oldValue < RECENTLY_PLAYED_SHOW_LIMIT) {
			Executor.runInBackground(new Runnable() {
				@Override
				public void run() {
					// Counted on a background thread and written only when it differs from the
					// value read before scheduling.
					final int newValue = HistoryProcessor.getCloudHistoryCount();
					if (newValue != oldValue) {
						final SharedPreferences preferences = PackageUtils.getDefaultSharedPreferences();
						final SharedPreferences.Editor editor = preferences.edit();
						editor.putInt(PREFERENCES_KEY_ADD_RECENTLY_PLAYED, newValue);
						editor.apply();
					}
				}
			});
		}
	}

	public static final String PREFERENCES_KEY_DISCOVERY_PAGE = "last_discovery_page";

	public static String getLastDiscoveryPage(String defaultPage) {
		final SharedPreferences preferences = PackageUtils.getDefaultSharedPreferences();
		return preferences.getString(PREFERENCES_KEY_DISCOVERY_PAGE, defaultPage);
	}

	public static void setLastDiscoveryPage(String lastPage) {
		final SharedPreferences preferences = PackageUtils.getDefaultSharedPreferences();
		// Skips the write when the stored page already equals lastPage.
		if (!StringUtils.equals(preferences.getString(PREFERENCES_KEY_DISCOVERY_PAGE, ""), lastPage)) {
			SharedPreferences.Editor editor = preferences.edit();
			editor.putString(PREFERENCES_KEY_DISCOVERY_PAGE, lastPage);
			editor.apply();
		}
	}

	/**
	 * The entries of a directory that pass the filter, sorted; empty when it can't be listed.
	 */
	public static List<File> directoryContents(final String path, final Comparator<File> comparator, final FileFilter filter) {
		// listFiles returns null when the path is not a readable directory; copying into an
		// ArrayList also gives the caller a list it can grow.
		final File[] files = new File(path).listFiles(filter);
		final List<File> list = files == null ? new ArrayList<File>() : new ArrayList<File>(Arrays.asList(files));
		Collections.sort(list, comparator);
		return list;
	}

	@Deprecated public static void shareLink(Activity act, String pageTitle, String link, Uri OGimage) {
	}
}
