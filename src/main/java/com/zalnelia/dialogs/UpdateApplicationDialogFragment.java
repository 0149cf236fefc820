/*
 * Shows a dialog offering an app update and drives it through three states: an update is
 * available, an APK is being downloaded, or the APK is on disk and ready to install. showIfNeeded
 * decides from app properties and a once-a-day timestamp whether to build and show the dialog. The
 * download runs through the system DownloadManager, and its id is kept in fileId and mirrored to
 * shared preferences so a recreated dialog resumes tracking it. updateUi picks the state;
 * onResume, the confirm button and the completion receiver all call it again after changing
 * fileId. In forced mode the dialog cannot be cancelled, and closing it finishes the host
 * activity.
 */
package com.zalnelia.dialogs;

import android.app.Activity;
import android.app.DownloadManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentManager;

import com.zalnelia.lib.baseapp.R;
import com.zalnelia.prefs.Properties_;
import com.zalnelia.utils.GoogleAnalyticsUtils;
import com.zalnelia.utils.Log;
import com.zalnelia.utils.PackageUtils;
import com.zalnelia.utils.StringUtils;

import java.io.File;
import java.util.Arrays;

public class UpdateApplicationDialogFragment extends DialogFragment
{
    private static final String TAG = "UpdateApplicationDialog";
    /**
     * 1000 * 3600 * 24 = 86,400,000 ms; kept as long arithmetic so the product cannot overflow
     * int.
     */
    private static final long DAY_MILLIS = 1000L * 3600L * 24L;

    private static final String PREF_DOWNLOAD_FILE_ID = "PREF_DOWNLOAD_FILE_ID";
    private static final String PREF_LAST_UPDATE_DIALOG_SHOW_TIMESTAMP = "PREF_LAST_UPDATE_DIALOG_SHOW_TIMESTAMP";

    /**
     * Set through the UpdateApplicationDialogFragment_ builder in showIfNeeded, together with
     * updateVersion and url.
     */
    boolean forceShow;
    String updateVersion;
    String url;

    GoogleAnalyticsUtils googleAnalyticsUtils;
    private ImageView cancelButton;

    private TextView descriptionTextView;
    private TextView noteTextView;
    private ProgressBar progressBar;
    private TextView progressBarTextView;
    private Button confirmButton;

    private DownloadCompletedReceiver receiver = new DownloadCompletedReceiver();
    /**
     * Download id from DownloadManager.enqueue, or -1 when no download is tracked; any value >= 0
     * means a download is in progress.
     */
    private long fileId;

    /**
     * The folder is external storage root / app_root_dir / .updates / app_name, and each update
     * version gets its own file inside it.
     */
    public static String getLocalUpdateApkFolderPath(Context context)
    {
        return Environment.getExternalStorageDirectory().getPath() + File.separator +
            context.getString(R.string.app_root_dir) +
            File.separator + ".updates" +
            File.separator + context.getString(R.string.app_name);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        googleAnalyticsUtils.eventAction(getActivity().getClass().getName(), "Update", "Show");

        getDialog().requestWindowFeature(Window.FEATURE_NO_TITLE);
        View inflate = inflater.inflate(R.layout.dialog_update, container);

        cancelButton = (ImageView) inflate.findViewById(R.id.cancelButton);
        descriptionTextView = (TextView) inflate.findViewById(R.id.descriptionTextView);
        noteTextView = (TextView) inflate.findViewById(R.id.noteTextView);
        progressBar = (ProgressBar) inflate.findViewById(R.id.progressBar);
        progressBarTextView = (TextView) inflate.findViewById(R.id.progressBarTextView);
        confirmButton = (Button) inflate.findViewById(R.id.confirmButton);

        cancelButton.setOnClickListener(v -> dismiss());

        // Restores an id saved by an earlier dialog instance, so a download started before the
        // dialog was recreated still shows the loading state.
        fileId = PackageUtils.getDefaultSharedPreferences().getLong(PREF_DOWNLOAD_FILE_ID, -1);
        updateUi();

        // During a download the listener returns false; with setCancelable(false) from
        // updateLoadingUi, back then does nothing. In forced mode back still dismisses here,
        // because this listener runs before the cancelable check, and onDismiss then finishes the
        // activity.
        getDialog().setOnKeyListener((dialog, keyCode, event) -> {
            if (keyCode == KeyEvent.KEYCODE_BACK && !isUpdateApkDownloading())
            {
                dismiss();
                return true;
            }

            return false;
        });

        return inflate;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState)
    {
        super.onActivityCreated(savedInstanceState);
        // Portrait is locked while the dialog is open; onDismiss sets the orientation back to
        // unspecified.
        getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
    }

    @Override
    public void onDismiss(DialogInterface dialog)
    {
        Activity activity = getActivity();
        if (activity != null)
        {
            // A forced update allows no way back into the app without updating, so closing the
            // dialog also closes the host screen.
            if(forceShow)
                activity.finish();

            activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED); // Revert orientation back to normal
        }

        super.onDismiss(dialog);
    }

    /**
     * Resets the shared UI defaults first and then chooses one state. The file on disk means
     * install, a held fileId means loading, and otherwise the download prompt is shown. It runs
     * again from onResume and from the receiver, so each state must set every view it relies on.
     */
    private void updateUi()
    {
        Context context = getActivity().getApplicationContext();
        final String fileVersion = updateVersion;
        boolean isUpdateApkDownloaded = isUpdateApkDownloaded(context, fileVersion);

        confirmButton.setEnabled(true);
        progressBar.setVisibility(View.INVISIBLE);
        progressBarTextView.setVisibility(View.INVISIBLE);
        noteTextView.setVisibility(forceShow ? View.VISIBLE : View.GONE);
        setCancelable(!forceShow);

        if (isUpdateApkDownloaded)
        {
            googleAnalyticsUtils.eventAction(getActivity().getClass().getName(), "Update", "Download - Finish");

            // In forced mode the cancel button is hidden but keeps its space (INVISIBLE, not
            // GONE).
            cancelButton.setVisibility(!forceShow ? View.VISIBLE : View.INVISIBLE);
            descriptionTextView.setText(getString(R.string.new_version_downloaded));

            confirmButton.setText(R.string.install);
            confirmButton.setOnClickListener(v -> {
                googleAnalyticsUtils.eventAction(getActivity().getClass().getName(), "Update", "Install");

                Intent intent = new Intent(Intent.ACTION_VIEW);
                // The APK path is the same one startLoad passed to DownloadManager as the
                // destination, so install reads exactly the downloaded file.
                intent.setDataAndType(Uri.fromFile(new File(getUpdateFilePath(context, fileVersion))), "application/vnd.android.package-archive");
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(intent);
            });
        }
        else
        {
            if (isUpdateApkDownloading())
            {
                // Show loading UI
                updateLoadingUi();
            }
            else
            {
                cancelButton.setVisibility(!forceShow ? View.VISIBLE : View.INVISIBLE);
                descriptionTextView.setText(getString(R.string.new_version_available_tip, fileVersion));

                confirmButton.setText(R.string.cloud_notification_action_download);
                confirmButton.setOnClickListener(v -> {
                    googleAnalyticsUtils.eventAction(getActivity().getClass().getName(), "Update", "Download - Start");

                    // The UI switches to loading before enqueueing; startLoad then sets fileId, so
                    // later updateUi calls keep this state.
                    updateLoadingUi();
                    startLoad(context);
                });
            }
        }

    }

    void startLoad(Context context)
    {
        File file = new File(getUpdateFilePath(context, updateVersion));
        // Creates the per-app update folder so DownloadManager has an existing directory to write
        // the version file into.
        file.getParentFile().mkdirs();
        DownloadManager.Request request = new DownloadManager.Request(Uri.parse(url)).setDestinationUri(Uri.fromFile(file));
        fileId = ((DownloadManager) context.getSystemService(Context.DOWNLOAD_SERVICE)).enqueue(request);
        // Persisted right away so that onCreateView of a later instance sees the running download.
        saveFileId(context);
    }

    private void saveFileId(Context context)
    {
        // commit() writes synchronously, so the value is stored before the method returns.
        PackageUtils.getDefaultSharedPreferences().edit().putLong(PREF_DOWNLOAD_FILE_ID, fileId).commit();
    }

    private void updateLoadingUi()
    {
        // Blocks back and outside-touch cancellation, and disables confirm so a second download
        // cannot be enqueued while one runs.
        setCancelable(false);
        confirmButton.setEnabled(false);

        cancelButton.setVisibility(View.INVISIBLE);
        progressBar.setVisibility(View.VISIBLE);
        progressBarTextView.setVisibility(View.VISIBLE);
        descriptionTextView.setText(getString(R.string.new_version_available_tip, updateVersion));
    }

    @Override
    public void onResume()
    {
        super.onResume();
        // Register before checking, so a completion broadcast that arrives after the check is
        // still caught. checkDownloadFinished handles any completion missed while paused.
        receiver.register(getActivity());
        checkDownloadFinished(getActivity());
        updateUi();
    }

    @Override
    public void onPause()
    {
        // Every unregister pairs with the register in onResume; unregistering a receiver that is
        // not registered throws IllegalArgumentException.
        receiver.unregister(getActivity());
        super.onPause();
    }

    private boolean isUpdateApkDownloaded(Context context, String fileVersion)
    {
        // While a download is tracked, the destination file is not treated as finished even if it
        // exists.
        if (isUpdateApkDownloading())
            return false;

        String filePath = getUpdateFilePath(context, fileVersion);
        Log.i(TAG, "Looking at " + filePath);

        String localUpdateApkFolderPath = getLocalUpdateApkFolderPath(getActivity());
        Log.i(TAG, "Content: " + Arrays.toString(new File(localUpdateApkFolderPath).list()));

        return new File(filePath).exists();
    }

    private void checkDownloadFinished(Context context)
    {
        if (!isUpdateApkDownloading())
            return;

        DownloadManager downloadManager = (DownloadManager) context.getSystemService(Context.DOWNLOAD_SERVICE);
        // Filters by the tracked id. If no row comes back, for example after the download was
        // removed, the code falls through and clears the id.
        try (Cursor cursor = downloadManager.query(new DownloadManager.Query().setFilterById(fileId)))
        {
            if (cursor == null)
                return;
            if (cursor.moveToFirst())
            {
                int status = cursor.getInt(cursor.getColumnIndex(DownloadManager.COLUMN_STATUS));
                // Pending, running or paused downloads keep fileId. Only successful or failed ones
                // reset it, and a failed one leaves no file, so updateUi offers the download
                // again.
                if (status != DownloadManager.STATUS_SUCCESSFUL && status != DownloadManager.STATUS_FAILED)
                    return;
            }
        }

        fileId = -1;
        saveFileId(context);
    }

    private boolean isUpdateApkDownloading()
    {
        return fileId >= 0;
    }

    private static String getUpdateFilePath(Context context, String fileVersion)
    {
        // The file is named only by version. For version "2.1" it is …/.updates/<app_name>/2.1.
        return getLocalUpdateApkFolderPath(context) + File.separator + fileVersion;
    }

    public static void showIfNeeded(Context context, FragmentManager supportFragmentManager)
    {
        // An already attached instance under TAG prevents a duplicate dialog.
        if (supportFragmentManager.findFragmentByTag(TAG) != null)
            return;

        Properties_ appProperties = PackageUtils.getAppProperties();

        String updateFileVersion = appProperties.updateFileVersion().getOr(null);
        String url = appProperties.updateFileUrl().getOr(null);
        boolean forceShow = appProperties.updateForce().getOr(false);

        if (StringUtils.isEmpty(updateFileVersion))
            return;

        // Returns when versionCompare of the installed version against the offered one is zero or
        // positive.
        if (PackageUtils.versionCompare(PackageUtils.getVersionNumber(), updateFileVersion) >= 0)
            return;

        SharedPreferences defaultSharedPreferences = PackageUtils.getDefaultSharedPreferences();
        defaultSharedPreferences.getLong(PREF_DOWNLOAD_FILE_ID, -1);
        if(!forceShow)
        {
            long lastShownTimestamp = defaultSharedPreferences.getLong(PREF_LAST_UPDATE_DIALOG_SHOW_TIMESTAMP, 0);
            // Without force, the dialog is shown at most once per 24 h. If it was last shown at T
            // and now is T+1h, then T > T+1h−24h and the method returns. If now is T+25h, it
            // continues.
            if (lastShownTimestamp > System.currentTimeMillis() - DAY_MILLIS)
                return;
        }

        if (url == null)
        {
            Log.e(TAG, "Wrong properties, url=" + null);
            return;
        }

        // Saved before showing, so the once-a-day limit counts even if the user dismisses at once.
        defaultSharedPreferences.edit().putLong(PREF_LAST_UPDATE_DIALOG_SHOW_TIMESTAMP, System.currentTimeMillis()).commit(); // Saves timestamp

        UpdateApplicationDialogFragment updateApplicationDialogFragment = UpdateApplicationDialogFragment_.builder()
            .forceShow(forceShow)
            .updateVersion(updateFileVersion)
            .url(url)
            .build();

        updateApplicationDialogFragment.show(supportFragmentManager, TAG);
    }

    /**
     * An inner class, so it reads and clears the enclosing fragment's fileId and refreshes its
     * views directly.
     */
    private class DownloadCompletedReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            Log.i(TAG, "Received intent: " + intent);
            // The default -2 never equals fileId, which is always -1 or >= 0, so an intent without
            // an id never matches.
            long extraDownloadId = intent.getLongExtra(DownloadManager.EXTRA_DOWNLOAD_ID, -2);
            if (extraDownloadId == fileId)
            {
                // Clearing the id first makes the next updateUi treat the version file as
                // downloaded and show Install.
                fileId = -1;
                saveFileId(context);

                Log.i(TAG, "File exists");
                updateUi();
            }
        }

        void register(Context context)
        {
            context.registerReceiver(this, new IntentFilter(DownloadManager.ACTION_DOWNLOAD_COMPLETE));
        }

        void unregister(Context context)
        {
            context.unregisterReceiver(this);
        }
    }
}
