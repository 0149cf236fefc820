/*
 * Shows the settings rows and keeps one of them marked. Once the rows are bound, onInitViews puts
 * the version under About, marks the selected row and sets up the action bar. Each row click marks
 * that row, sends an analytics event and then opens its screen.
 */
package com.zalnelia.app;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.provider.Settings;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;

import com.zalnelia.activities.LicenseActivity;
import com.zalnelia.activities.LicenseActivity_;
import com.zalnelia.controllers.AppPropsController;
import com.zalnelia.executor.Executor;
import com.zalnelia.lib.baseapp.R;
import com.zalnelia.utils.GoogleAnalyticsUtils;
import com.zalnelia.utils.PackageUtils;
import com.zalnelia.views.SettingsButtonView;

import java.util.List;

/**
 * The main screen's Settings tab: a list of setting rows; the row last opened stays marked
 * (selectedItemId, kept across recreation).
 */
public class SettingsActivityFragment extends Fragment {

    protected SettingsButtonView changeSettingsView;
    protected SettingsButtonView aboutView;
    /**
     * This must be filled before onInitViews or any click, because updateSelection walks it
     * without a null check.
     */
    protected List<SettingsButtonView> items;

    protected GoogleAnalyticsUtils googleAnalyticsUtils;
    protected AppPropsController mAppPropsController;

    /**
     * NO_ID matches no row with an id, so at first no row is activated.
     */
    protected int selectedItemId = View.NO_ID;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_settings_activity, container, false);
    }

    /**
     * Runs once the rows are bound.
     */
    protected void onInitViews() {
        if (aboutView != null) {
            // The About row's subtitle is the app's version number.
            aboutView.setSubtitle(PackageUtils.getVersionNumber());
        }
        // This reapplies the mark after the views are rebuilt, using the stored id.
        updateSelection();
        updateActionBar();
    }

    protected void changeSettingsViewClicked(View view) {
        select(view);
        googleAnalyticsUtils.eventAction("Settings", "Change settings");
        // The app's settings page of the system: notifications, permissions and storage.
        startActivity(new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                Uri.fromParts("package", PackageUtils.getPackageName(), null)));
    }

    protected void aboutViewClicked(View view) {
        select(view);
        googleAnalyticsUtils.eventAction("Settings", "About");
        LicenseActivity_.intent(this).action(LicenseActivity.ACTION_LICENSE).start();
    }

    private void select(View view) {
        selectedItemId = view.getId();
        updateSelection();
    }

    private void updateSelection() {
        for (SettingsButtonView item : items) {
            // At most the row whose id equals selectedItemId is activated, and every other row is
            // cleared.
            item.setActivated(item.getId() == selectedItemId);
        }
    }

    private void updateActionBar() {
        // The action bar is read only through an AppCompatActivity host, and a null result leaves
        // the bar untouched.
        ActionBar actionBar = Executor.getIfCast(getActivity(), AppCompatActivity.class, AppCompatActivity::getSupportActionBar);
        if (actionBar == null) {
            return;
        }
        actionBar.setTitle(R.string.navmenu_settings);
        // Any subtitle left from before is cleared, so only the Settings title shows.
        actionBar.setSubtitle(null);
        // At the top level the up button opens the navigation drawer when the controller allows it.
        boolean navigation = mAppPropsController.getNavController().allowNavigationShow();
        actionBar.setDisplayHomeAsUpEnabled(navigation);
        if (navigation) {
            // The menu icon is set only when the up button is shown.
            actionBar.setHomeAsUpIndicator(R.drawable.icon_menu);
        }
    }
}
