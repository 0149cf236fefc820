/*
 * Shows either the third-party license list or the terms of use in one TextView, choosing by the
 * intent action. tvLicenseText must be assigned before init runs, and nothing in this class
 * assigns it.
 */
package com.zalnelia.activities;

import android.app.Activity;
import android.os.Bundle;
import android.widget.TextView;

import com.zalnelia.lib.baseapp.R;
import com.zalnelia.utils.StringUtils;

public class LicenseActivity extends Activity {

    public static final String ACTION_LICENSE = "license";
    public static final String ACTION_TERMS = "terms";

    protected TextView tvLicenseText;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_license);
    }

    protected void init() {
        String action = getIntent().getAction();
        // With a missing or empty action, the text view keeps whatever the layout gives it.
        if (StringUtils.isEmpty(action)) {
            return;
        }
        switch (action) {
            case ACTION_LICENSE:
                // Replaces the placeholder words in the third-party list with the full Apache 2
                // and MIT texts. Any action other than the two constants leaves the text
                // unchanged.
                String text = getString(R.string.list_3rd_parts)
                        .replaceAll("apache_lic_2_text", getString(R.string.apache_lic_2))
                        .replaceAll("mit_lic_text", getString(R.string.mit_lic));
                tvLicenseText.setText(text);
                break;
            case ACTION_TERMS:
                tvLicenseText.setText(R.string.disclaimer_and_terms_of_use_text);
        }
    }
}
