/*
 * Base for repeatable tips that are rate-limited by time. canBeShown is final and combines
 * BaseRule's preview check, a global gap since any tip (lastTipShown vs tipsUsageFrequency), and a
 * per-rule gap (this rule's stored time vs tipsUsageDelay), and only then asks the subclass hook.
 * createTip stores the per-rule time only when a tip was actually created.
 */
package com.zalnelia.tips.rules;

import android.app.Activity;

import com.zalnelia.tips.Tip;
import com.zalnelia.tips.TipsPrefs_;
import com.zalnelia.utils.PackageUtils;

public abstract class UsageRule extends BaseRule {

    private final String keyLastTime;

    public UsageRule() {
        // getClass() is the runtime subclass, so e.g. UploadButtonUsageRule gets the key
        // "UploadButtonUsageRule_shown"; classes with the same simple name would share a key.
        keyLastTime = getClass().getSimpleName() + "_shown";
    }

    @Override
    public final boolean canBeShown(TipsPrefs_ tipsPrefs, Activity activity) {
        long usageDelay = PackageUtils.getAppProperties().tipsUsageDelay().get();
        long usageFrequency = PackageUtils.getAppProperties().tipsUsageFrequency().get();
        long lastTipShown = tipsPrefs.lastTipShown().get();
        // Defaults to 0 when never stored, so currentTime - 0 is larger than any realistic delay
        // and a first show isn't blocked.
        long ruleShownTime = tipsPrefs.getSharedPreferences().getLong(keyLastTime, 0);
        long currentTime = System.currentTimeMillis();
        // Both gaps must be strictly greater: with a delay of 60000 ms and a stored time T, the
        // rule passes only after T + 60000; the subclass hook runs last and only if the cheaper
        // checks pass.
        return super.canBeShown(tipsPrefs, activity) //
                && currentTime - lastTipShown > usageFrequency //
                && currentTime - ruleShownTime > usageDelay //
                && usageTipsCanBeShown(tipsPrefs, activity);
    }

    @Override
    public Tip createTip(Activity activity, TipsPrefs_ prefs) {
        Tip result = super.createTip(activity, prefs);
        if (result != null) {
            // apply() updates the in-memory prefs at once and writes to disk asynchronously; a
            // null result leaves the old time in place, so failed attempts don't restart the
            // delay.
            prefs.getSharedPreferences().edit().putLong(keyLastTime, System.currentTimeMillis()).apply();
        }
        return result;
    }

    /**
     * Subclasses give only their extra condition here, since canBeShown itself cannot be
     * overridden.
     */
    abstract protected boolean usageTipsCanBeShown(TipsPrefs_ tipsPrefs, Activity activity);

    @Override
    public boolean supportsMultipleShows() {
        // True for all UsageRule subclasses, unlike BaseRule's default false; the time gaps limit
        // how often a rule repeats.
        return true;
    }
}
