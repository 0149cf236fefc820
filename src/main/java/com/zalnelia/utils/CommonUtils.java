/*
 * Static helpers shared across the app: a last-feed-visit timestamp kept in the default
 * SharedPreferences, date parsing and time-zone shifting, screen-size and storage-path lookups,
 * file-name validation, an email drop-down filled from device accounts, readable file sizes,
 * ringtone search strings from audio tags, and bracket stripping for text. Most methods stand
 * alone. getLogFilePath builds on getLogFileDirPath, and setVisibilityOfRingtone builds on
 * getRingtoneRequest. fillDropDownAccounts shares the static mFirstClick flag with the touch
 * listener it installs.
 */
package com.zalnelia.utils;

import android.accounts.Account;
import android.annotation.SuppressLint;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.os.Build;
import android.os.Environment;
import android.util.Patterns;
import android.view.MenuItem;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.Toast;

import com.zalnelia.core.ContentsCursor;
import com.zalnelia.executor.Executor;
import com.zalnelia.forshared.utils.Authenticator;
import com.zalnelia.forshared.utils.FileInfoUtils;
import com.zalnelia.lib.core.R;

import java.io.File;
import java.io.IOException;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashSet;
import java.util.Locale;
import java.util.Set;
import java.util.TimeZone;
import java.util.regex.Pattern;

public class CommonUtils {
    /**
     * Preference key that holds the last feed visit in epoch milliseconds; 0 means no visit is
     * recorded.
     */
    public static final String PREFERENCES_LAST_FEED_VISIT = "last_feed_visit";

	private static final String TAG = "CommonUtils";
    /**
     * True while the account field shows an address that was filled in automatically, so the first
     * touch clears it; every call to fillDropDownAccounts shares this one flag.
     */
    private static boolean mFirstClick;

    /**
     * Returns 0 when the key was never written or was reset by clearLastFeedVisitTime.
     */
    public static long getLastFeedVisitTime() {
        SharedPreferences preferences = PackageUtils.getDefaultSharedPreferences();
        return preferences.getLong(PREFERENCES_LAST_FEED_VISIT, 0);
    }

    public static void setLastFeedVisitTime() {
        SharedPreferences preferences = PackageUtils.getDefaultSharedPreferences();
        SharedPreferences.Editor edit = preferences.edit();
        edit.putLong(PREFERENCES_LAST_FEED_VISIT, System.currentTimeMillis());
        edit.apply();
    }

    public static void clearLastFeedVisitTime() {
        SharedPreferences preferences = PackageUtils.getDefaultSharedPreferences();
        SharedPreferences.Editor edit = preferences.edit();
        edit.putLong(PREFERENCES_LAST_FEED_VISIT, 0);
        edit.apply();
    }

    /**
     * Adds the default zone's offset at that instant to the timestamp before formatting, so a
     * formatter working in UTC prints local wall time; with an offset of +2 hours, 10:00 UTC
     * prints as 12:00. Any exception, including one from a null date or format, yields an empty
     * string.
     */
    public static String getDateCurrentTimeZone(Date date, DateFormat dateFormat) {
		try {
			Calendar cal = Calendar.getInstance();
			TimeZone tz = TimeZone.getDefault();
			cal.setTimeInMillis(date.getTime());
			cal.add(Calendar.MILLISECOND, tz.getOffset(cal.getTimeInMillis()));
			return dateFormat.format(cal.getTime());
		} catch (Exception e) {
			return "";
		}
	}

	/**
	 * Parses UTC timestamps of the form year-month-dayThour:minute:second.millis followed by a
	 * literal Z; empty input returns null, and so does a parse failure, which is logged.
	 */
	public static Date getDateFromString(String date) {
		if (!StringUtils.isEmpty(date))	{
			SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.US);
			sdf.setTimeZone(TimeZone.getTimeZone("UTC"));
			try {
				return sdf.parse(date);
			} catch (ParseException e) {
				Log.e(TAG, e.getMessage(), e);
			}
		}

		return null;
	}

	/**
	 * Reads the system-wide configuration rather than an activity's, and is true for the large or
	 * extra-large screen size classes.
	 */
	public static boolean isScreenSizeLarge() {

		Configuration configuration = Resources.getSystem().getConfiguration();
		return ((configuration.screenLayout & Configuration.SCREENLAYOUT_SIZE_LARGE) ==
				Configuration.SCREENLAYOUT_SIZE_LARGE)
				|| ((configuration.screenLayout & Configuration.SCREENLAYOUT_SIZE_XLARGE) ==
				Configuration.SCREENLAYOUT_SIZE_XLARGE);
	}

    public static File getExternalCacheDir() {
        return ExternalStorageHelper.getCacheDir();
    }

    /**
     * Builds the app-specific external files path by hand for platforms older than Froyo, where
     * Context.getExternalFilesDir is not available.
     */
    @SuppressLint("SdCardPath") // For API < 8 to detect external storage
    private static File getExternalFilesDir() {
        String appPak = PackageUtils.getPackageName();
        File externalDir = Environment.getExternalStorageDirectory();
        String filesDir = externalDir.getAbsolutePath() + "/Android/data/" + appPak + "/files";
        return new File(filesDir);
    }

    /**
     * Throws IOException when no external files directory can be resolved, for example when
     * external storage is not mounted and getExternalFilesDir returns null.
     */
    public static String getLogFileDirPath() throws IOException {
        File filesDir;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.FROYO) {
            filesDir = PackageUtils.getAppContext().getExternalFilesDir(null);
        } else {
            filesDir = getExternalFilesDir();
        }

        if (filesDir == null) {
            throw new IOException("Storage directory not accessible.");
        }

        return filesDir.getAbsolutePath();
    }

    public static String getLogFilePath() throws IOException {
        return getLogFileDirPath() + File.separator + "log.txt";
    }

    /**
     * Stops at the first forbidden character it finds and returns false; the toast that lists the
     * forbidden characters is posted to the UI thread asynchronously, so the method returns before
     * the toast appears, and a call shows at most one toast.
     */
    public static boolean checkItemName(String itemName) {
        boolean result = true;

        String specialSymbols = "<>:\"/\\|?*";
        for (int i = 0; i < specialSymbols.length(); i++) {
            if ( itemName.indexOf(specialSymbols.charAt(i)) >= 0) {
                result = false;
                Runnable runUI = () -> {
                    Context context = PackageUtils.getAppContext();
                    String string = PackageUtils.getString(R.string.incorect_item_name_message);
                    Toast.makeText(context, String.format(string, specialSymbols), Toast.LENGTH_LONG).show();
                };

                Executor.runInUIThreadAsync(runUI);
                break;
            }
        }

        return result;
    }

    /**
     * Offers every device account whose name is a valid email address as a suggestion. It prefills
     * the field only when the field is empty and an address was chosen, and then moves focus to
     * nextFocus.
     */
    public static void fillDropDownAccounts(final AutoCompleteTextView textView, final View nextFocus) {
        final String appPak = PackageUtils.getPackageName();

        mFirstClick = true;

        Pattern emailPattern = Patterns.EMAIL_ADDRESS;
        Account[] accounts = Authenticator.getAccounts();
        Set<String> emailSet = new HashSet<>(4);
        String firstAccount = "";
        for (Account account : accounts) {
            String possibleEmail = account.name;
            if (emailPattern.matcher(possibleEmail).matches()) {
                emailSet.add(possibleEmail);
                if ((StringUtils.isEmpty(firstAccount) && possibleEmail.contains("gmail.com"))
                        || account.type.contains(appPak)) {
                    firstAccount = possibleEmail;
                }
            }
        }

        ArrayAdapter<String> emailArrayAdapter = new ArrayAdapter<>(textView.getContext(),
                android.R.layout.simple_dropdown_item_1line, new ArrayList<>(emailSet));
        textView.setAdapter(emailArrayAdapter);
        // A threshold of 1 opens suggestions after a single typed character.
        textView.setThreshold(1);
        if (StringUtils.isEmpty(textView.getText().toString()) && !StringUtils.isEmpty(firstAccount)) {
            textView.setText(firstAccount);

            nextFocus.requestFocus();
        } else {
            // Nothing was prefilled, so the first touch must not wipe text the user entered.
            mFirstClick = false;
        }

        // The first touch clears the prefilled account
        textView.setOnTouchListener((v, event) -> {
            if (mFirstClick) {
                textView.setText("");
                mFirstClick = false;
            }

            // Returning false lets the view carry on with its own touch handling.
            return false;
        });
    }

    public static String formatLoadedRange(long downloaded, long total) {
        return String.format("%s / %s", formatFileSize(downloaded), formatFileSize(total));
    }

    /**
     * Sizes above 1048576 show one decimal in MB, sizes above 1024 one decimal in KB, and the rest
     * use a plural byte string; the decimal is truncated, not rounded. For 1572864 bytes the
     * remainder 524288 scales to 500000, which gives "1.5"; exactly 1048576 falls into the KB
     * branch as "1024.0".
     */
    public static String formatFileSize(long totalSize) {
        String result;

        if (totalSize > 1048576) {
            // MB case
            String fraction = String.format("%06d", ((totalSize % 1048576) * 1000000) / 1048576);
            // Zero-padding keeps the first character as the tenths digit: a remainder of 52429
            // bytes scales to 49999, which pads to "049999" and gives ".0".
            String value = Long.toString(totalSize / 1048576) + "." + fraction.substring(0, 1);
            String formatString = PackageUtils.getString(R.string.size_mb);
            result = String.format(formatString, value);
        } else if (totalSize > 1024) {
            // KB case
            String fraction = String.format("%03d", ((totalSize % 1024) * 1000) / 1024);
            String value = Long.toString(totalSize / 1024) + "." + fraction.substring(0, 1);
            String formatString = PackageUtils.getString(R.string.size_kb);
            result = String.format(formatString, value);
        } else {
            // B case
            if (totalSize < 0) totalSize = 0;
            Resources resources = PackageUtils.getAppContext().getResources();
            // Negative sizes were clamped to 0 just above, and the value is at most 1024 here, so
            // the int cast cannot overflow.
            int quantity = (int) totalSize;
            result = resources.getQuantityString(R.plurals.size_byte, quantity, quantity);
        }

        return result;
    }

    public static String getRingtoneRequest(ContentsCursor content) {
        String songName = content.getId3Title();
        String author = content.getId3Artist();
        return getRingtoneRequest(songName, author);
    }

    /**
     * Uses the title alone when no artist is known; otherwise it passes the artist first and the
     * title second.
     */
    public static String getRingtoneRequest(String songName, String author) {
        return StringUtils.isEmpty(author) ? FileInfoUtils.prepareRingtoneRequest(songName, null)
                : FileInfoUtils.prepareRingtoneRequest(author, songName);
    }

    /**
     * Can only show the item, never hide it: the item becomes visible for audio content when
     * ringtones are enabled and a non-empty request can be built, and stays as it was otherwise.
     */
    public static void setVisibilityOfRingtone(MenuItem ringtone, ContentsCursor content) {
        if (FileInfoUtils.isAudioFile(content.getMimeType())) {
            if (ringtone != null && FileInfoUtils.isRingtoneShown()) {
                String request = CommonUtils.getRingtoneRequest(content);
                if (!StringUtils.isEmpty(request)) {
                    ringtone.setVisible(true);
                }
            }
        }
    }

    /**
     * Trims, then drops at most one leading { and one trailing }; "{{a}}" becomes "{a}".
     */
    public static String removeEndsBraces(String text) {
        text = text.trim();
        if (!StringUtils.isEmpty(text)) {
            if (text.startsWith("{")) {
                text = text.substring(1);
            }
            if (text.endsWith("}")) {
                text = text.substring(0, text.length() - 1);
            }
        }

        return text;
    }

    /**
     * Strips round, then square, then curly bracketed sections in that order; "Song (live) [HD]"
     * becomes "Song".
     */
    public static String removeAllInsideBrackets(String text) {
        if (StringUtils.isEmpty(text)) {
            return "";
        }

        return removeAllInsideBrackets(removeAllInsideBrackets(removeAllInsideBrackets(text, "(", ")"), "[", "]"),
                "{", "}");
    }

    /**
     * Repeatedly cuts from the first opening marker through the next closing marker after it,
     * markers included, until no complete pair remains. An opening marker with no closer after it
     * ends the loop and is kept. The result is trimmed, but double spaces inside the text remain.
     */
    public static String removeAllInsideBrackets(String string, String bracketBegin, String bracketEnd) {
        int begin;
        int end;
        do {
            begin = string.indexOf(bracketBegin);
            end = -1;
            if (begin >= 0) {
                end = string.indexOf(bracketEnd, begin);
                if (end >= 0) {
                    string = string.substring(0, begin) + string.substring(end + 1);
                }
            }
        } while (begin >= 0 && end >= 0);

        return string.trim();
    }
}
