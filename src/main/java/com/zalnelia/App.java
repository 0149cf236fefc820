package com.zalnelia;

import android.app.Application;
import android.content.IntentFilter;

import com.zalnelia.components.ChromeCastPlayer;
import com.zalnelia.forshared.Api;
import com.zalnelia.receivers.ConnectionStateReceiver;
import com.zalnelia.syncadapter.SyncService;
import com.zalnelia.utils.ActivityLifecycleManager;
import com.zalnelia.utils.AppContextWrapper;
import com.zalnelia.utils.ConnectUtils;
import com.zalnelia.utils.PackageUtils_;
import com.zalnelia.utils.UpVersionUtils;

/**
 * Seeds the process-wide context holders and starts what the app needs before its first screen:
 * the activity tracker, the connection-state relay, the app version check, the cloud API, the
 * initial sync and the cast manager.
 */
public class App extends Application {

    /**
     * Sent locally by the SDK's request executor when the connection type changes.
     */
    private static final String ACTION_CONNECTION_STATE_CHANGED = "connection_4shared_state_changed";

    @Override
    public void onCreate() {
        super.onCreate();

        // Set before the AppContextWrapper call below reads from this holder.
        AppContextWrapper.setAppContext(this);
        // Fills PackageUtils' properties and preferences; nothing else creates it.
        PackageUtils_.getInstance_(this);
        // Registered in onCreate, before any activity starts, so no lifecycle is missed.
        registerActivityLifecycleCallbacks(ActivityLifecycleManager.getInstance());
        ConnectUtils.init();

        // This receiver is never unregistered; it stays for the life of the process.
        AppContextWrapper.getLocalBroadcastManager().registerReceiver(new ConnectionStateReceiver(),
                new IntentFilter(ACTION_CONNECTION_STATE_CHANGED));

        // These singletons are created now, before the first screen asks for them.
        UpVersionUtils.checkAndSetAppVersion();
        Api.getInstance();
        SyncService.initialize(false);
        ChromeCastPlayer.getInstance();
    }
}
