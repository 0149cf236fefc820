/*
 * Reports telephony support: true only when a TelephonyManager was injected and its phone type is
 * not PHONE_TYPE_NONE.
 */
package com.zalnelia.utils;

import android.telephony.TelephonyManager;

import org.androidannotations.annotations.EBean;
import org.androidannotations.annotations.SystemService;

@EBean
public class TelephonyUtils {

    @SystemService
    TelephonyManager telephonyManager;

    public boolean supportsSimCard() {
        return telephonyManager != null && telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }
}
