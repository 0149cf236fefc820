/*
 * Lets the user write a problem report and sends it by email through another app. The nested
 * activity hosts the fragment inside a ScrollView, and the fragment adds a send action to the
 * options menu. On send, the text is checked and a message with account, app and device details is
 * built. The log file is attached when it exists and is non-empty. The intent then goes to a
 * Gmail-like client if one is installed, or otherwise to a chooser, and errors are shown through
 * AlertDialogFragment.
 */
package com.zalnelia.fragments;

import android.accounts.Account;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ScrollView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.FileProvider;
import androidx.core.view.MenuItemCompat;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;

import com.zalnelia.forshared.utils.Authenticator;
import com.zalnelia.lib.baseapp.R;
import com.zalnelia.utils.CommonUtils;
import com.zalnelia.utils.PackageUtils;
import com.zalnelia.utils.StringUtils;

import java.io.File;
import java.io.IOException;
import java.util.List;

public class ReportByEmailFragment
        extends Fragment {

    /**
     * Upper bound on the visible lines of the description field, which starts one line high.
     */
    private static final int MAX_LINES = 10;
    /**
     * Minimum length of the trimmed description: 19 characters are rejected and 20 are accepted.
     */
    private static final int MIN_CHARS = 20;

    private static final int MENU_ITEM_SEND = 0;

    private EditText mEditTextDescription;

    public static class ReportByEmailActivity
            extends AppCompatActivity {

        @Override
        protected void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);

            setTitle(getString(R.string.report_problem_form_title, getString(R.string.app_name)));

            ScrollView view = new ScrollView(this);
            view.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
            // The id gives the fragment transaction a container to add into.
            view.setId(R.id.activity_report_by_email);

            setContentView(view);

            // On recreation the fragment manager restores the existing fragment, so adding only on
            // first creation avoids a duplicate form.
            if (savedInstanceState == null) {
                Fragment fragment = new ReportByEmailFragment();
                getSupportFragmentManager().beginTransaction()
                        .add(R.id.activity_report_by_email, fragment)
                        .commit();
            }
        }

        @Override
        public boolean onOptionsItemSelected(MenuItem item) {
            boolean result = false;

            // Up navigation closes the form; other items return false so they can reach the
            // fragment's handler.
            if (item.getItemId() == android.R.id.home) {
                finish();
                result = true;
            }
            return result;
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View result = null;

        // With no container no view is made and no menu is requested, so null is returned.
        if (container != null) {
            setHasOptionsMenu(true);

            int resource = R.layout.fragment_report_by_email;
            result = inflater.inflate(resource, null);

            resource = R.id.editText1;
            mEditTextDescription = (EditText) result.findViewById(resource);
            // The field starts one line tall and grows with the text to at most MAX_LINES.
            if (Build.VERSION.SDK_INT >= 14) {
                mEditTextDescription.setLines(1);
                mEditTextDescription.setMaxLines(MAX_LINES);
            }
        }

        return result;
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        int resource = R.string.report_problem_form_button_send;
        // The item id MENU_ITEM_SEND is what onOptionsItemSelected matches.
        MenuItem item = menu.add(0, MENU_ITEM_SEND, 0, resource);
        resource = R.drawable.menu_6_social_send_now;
        item.setIcon(resource);
        MenuItemCompat.setShowAsAction(item, MenuItem.SHOW_AS_ACTION_ALWAYS);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result = false;

        switch (item.getItemId()) {
            case MENU_ITEM_SEND:
                onButtonSendClicked();
                result = true;
                break;
        }
        return result;
    }

    private void onButtonSendClicked() {
        String text = mEditTextDescription.getText().toString();
        // Empty text and text shorter than MIN_CHARS after trimming each get their own alert, and
        // nothing is sent.
        if (StringUtils.isEmpty(text)) {
            showAlert(getString(R.string.report_problem_form_error_empty_text));
        } else if (text.trim().length() < MIN_CHARS) {
            showAlert(getString(R.string.report_problem_form_error_short_text));
        } else {
            Account account = Authenticator.getAccount();

            String versionName = PackageUtils.getVersionNumber();

            // With no account, the user line here and the account part of the subject are empty.
            String message = "User's info: " + (account == null ? "" : account.name) + '\n' +
                    "User's message: " + text + '\n' +
                    "Information about app: [" + getString(R.string.app_name) + "] " + versionName + '\n' +
                    "Information about device: " + android.os.Build.MANUFACTURER + ", " + android.os.Build.MODEL + '\n' +
                    "OS version: " + android.os.Build.VERSION.RELEASE;

            Intent intent = new Intent(Intent.ACTION_SEND);
            intent.setType("message/rfc822");
            // The recipient comes from a string resource, and EXTRA_EMAIL expects an array.
            intent.putExtra(Intent.EXTRA_EMAIL, new String[] { getString(R.string.app_report_email) });
            int resource = R.string.report_problem_email_subject;
            String subject = getString(R.string.report_problem_email_title_app_name);
            // The subject resource is formatted with the app name string and the account name.
            intent.putExtra(Intent.EXTRA_SUBJECT, getString(resource, subject, account != null ? account.name : ""));
            intent.putExtra(Intent.EXTRA_TEXT, message);

            // A failure to get the log path only drops the attachment; the report is still sent.
            try {
                String logFileName = CommonUtils.getLogFilePath();
                File logFile = new File(logFileName);
                if (logFile.exists() && (logFile.length() > 0)) {
                    // The authority must match the FileProvider declared for this package, and the
                    // read grant lets the mail app open the attachment.
                    intent.putExtra(Intent.EXTRA_STREAM, FileProvider.getUriForFile(getActivity(), getActivity().getPackageName() + ".fileprovider", logFile));
                    intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                }
            } catch (IOException ex) {
                // it's ok
            }

            List<ResolveInfo> matches = getActivity().getPackageManager().queryIntentActivities(intent, 0);
            ResolveInfo best = null;
            // There is no break, so the last matching Gmail-like activity wins.
            for (ResolveInfo info: matches) {
                if (info.activityInfo.packageName.endsWith(".gm")
                        || info.activityInfo.name.toLowerCase().contains("gmail")) {
                    best = info;
                }
            }
            if (best != null) {
                // An explicit component skips the chooser and opens the mail app directly.
                intent.setClassName(best.activityInfo.packageName, best.activityInfo.name);
                startActivity(intent);
            } else {
                try {
                    resource = R.string.report_problem_email_send_with;
                    // The chooser lets the user pick any matching app; when none can be started,
                    // an alert says no email client is available.
                    startActivity(Intent.createChooser(intent, getString(resource)));
                } catch (ActivityNotFoundException e) {
                    showAlert(getString(R.string.report_problem_email_error_no_clients));
                }
            }
        }
    }

    private void showAlert(final CharSequence message) {
        // The message goes in the dialog fragment's arguments, so the text is kept across
        // recreation.
        Bundle args = new Bundle();
        args.putCharSequence("message", message);
        DialogFragment dialog = new AlertDialogFragment();
        dialog.setArguments(args);
        // Shown through the fragment manager under a fixed tag.
        dialog.show(getFragmentManager(), "alert_dialog");
    }

    public static class AlertDialogFragment
            extends DialogFragment {

        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            // Arguments are always set by showAlert, which supplies the message; OK just closes
            // the dialog.
            return new AlertDialog.Builder(getActivity())
                    .setMessage(getArguments().getCharSequence("message"))
                    .setPositiveButton(android.R.string.ok, null)
                    .create();
        }
    }
}
