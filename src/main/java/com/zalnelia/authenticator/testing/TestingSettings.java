/*
 * Preference screen for testing settings. It seeds the api_url preference with the domain URL when
 * that preference is empty, then loads the preference layout. It binds the server type list to
 * Config in both directions and shows the forced offline state in its checkbox. The seeding
 * happens before addPreferencesFromResource.
 */
package com.zalnelia.authenticator.testing;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;

import com.lanvilor.sdk.client.ConnectivityUtils;
import com.zalnelia.forshared.Config;
import com.zalnelia.lib.core.R;
import com.zalnelia.utils.PackageUtils;
import com.zalnelia.utils.StringUtils;

public class TestingSettings extends PreferenceActivity {

    //region Consts

    public static final int REQUEST_CODE_DEBUG_SETTINGS = 9901;
    public static final int DEBUG_CLICK_COUNT = 5;
    public static final String PREFERENCE_API_URL = "api_url";

    //endregion

    //region Overriding

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Fill in "api_url" with the domain url when it is not set
        SharedPreferences prefs = PackageUtils.getDefaultSharedPreferences();
        String apiUrl = prefs.getString(PREFERENCE_API_URL, null);
        // commit() writes synchronously, so the seeded value is stored before the preferences are
        // loaded just below.
        if (StringUtils.isEmpty(apiUrl))
            prefs.edit().putString(PREFERENCE_API_URL, Config.getDomainUrl()).commit();

        addPreferencesFromResource(R.xml.testing_settings);

        // Server type
        final Preference serverType = findPreference("server_type");
        if (serverType != null) {
            // The summary and the selected value start from the server Config reports as currently
            // used.
            final String[] serverTypes = getResources().getStringArray(R.array.server_types);
            String serverUsed = Config.getServerUsedStr();
            serverType.setSummary(serverUsed);
            ((ListPreference) serverType).setValue(serverUsed);
            serverType.setOnPreferenceChangeListener((preference, newValue) -> {
                // A value not found in the list falls back to index 0, so the first server_types
                // entry is applied. Config receives the server_types entry at that index, not
                // newValue itself.
                int index = ((ListPreference) preference).findIndexOfValue(newValue.toString());
                if (index < 0) index = 0;

                String serverUrl = serverTypes[index];
                preference.setSummary(serverUrl);
                Config.setServerUsed(serverUrl);
                // Returning true lets the ListPreference store the new value as well.
                return true;
            });
        }
        // Offline mode
        Preference offlineMode = findPreference("offline_mode");
        // The checkbox is set from ConnectivityUtils each time the screen is created.
        if (offlineMode != null && offlineMode instanceof CheckBoxPreference)
            ((CheckBoxPreference) offlineMode).setChecked(ConnectivityUtils.isForcedOfflineMode());

    }

    //endregion
}
