/*
 * Supplies one shared MediaProxyServer per process; the first request builds it on the application
 * context, injects the Wi-Fi system service into wifiManager and then calls init.
 */
package com.zalnelia.core;

import android.content.Context;
import android.net.wifi.WifiManager;

import org.androidannotations.api.view.OnViewChangedNotifier;

public final class MediaProxyServer_
    extends MediaProxyServer
{

    private static MediaProxyServer_ instance_;
    private Context appContext_;

    private MediaProxyServer_(Context context) {
        appContext_ = context;
    }

    public static MediaProxyServer_ getInstance_(Context context) {
        if (instance_ == null) {
            OnViewChangedNotifier previousNotifier = OnViewChangedNotifier.replaceNotifier(null);
            instance_ = new MediaProxyServer_(context.getApplicationContext());
            instance_.init_();
            OnViewChangedNotifier.replaceNotifier(previousNotifier);
        }
        return instance_;
    }

    private void init_() {
        // wifiManager is looked up before init() runs, so init already has it; both run only once,
        // on the first getInstance_ call.
        wifiManager = (WifiManager) appContext_.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        init();
    }

}
