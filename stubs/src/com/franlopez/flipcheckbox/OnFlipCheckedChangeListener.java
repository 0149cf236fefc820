// Stand-in for com.franlopez.flipcheckbox.OnFlipCheckedChangeListener (FlipCheckBox library fork,
// never published to a registry). Written from its callers.
package com.franlopez.flipcheckbox;

public interface OnFlipCheckedChangeListener {

    void onCheckedChanged(FlipCheckBox flipCheckBox, boolean isChecked);

    void onCheckedAnimationFinished(FlipCheckBox flipCheckBox, boolean isChecked);
}
