/*
 * Subclass that supplies TelephonyUtils with its TelephonyManager: each getInstance_ call builds a
 * new object and stores the context, and init_ looks up TELEPHONY_SERVICE through it.
 */
package com.zalnelia.utils;

import android.content.Context;
import android.telephony.TelephonyManager;

public final class TelephonyUtils_
    extends TelephonyUtils
{

    private Context context_;
    private Object rootFragment_;

    private TelephonyUtils_(Context context) {
        context_ = context;
        init_();
    }

    private TelephonyUtils_(Context context, Object rootFragment) {
        context_ = context;
        rootFragment_ = rootFragment;
        init_();
    }

    public static TelephonyUtils_ getInstance_(Context context) {
        return new TelephonyUtils_(context);
    }

    public static TelephonyUtils_ getInstance_(Context context, Object rootFragment) {
        return new TelephonyUtils_(context, rootFragment);
    }

    /**
     * Runs from both constructors and from rebind, so telephonyManager always comes from the
     * current context_.
     */
    private void init_() {
        telephonyManager = (TelephonyManager) context_.getSystemService(Context.TELEPHONY_SERVICE);
    }

    public void rebind(Context context) {
        context_ = context;
        init_();
    }

}
