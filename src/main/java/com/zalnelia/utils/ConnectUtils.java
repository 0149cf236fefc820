/*
 * Tracks the device's connection level in one atomic field and publishes an
 * OnNetworkStateChangedEvent whenever it changes. init registers platform listeners on a
 * background thread: network callbacks on Lollipop and later, the connectivity broadcast before
 * that, plus an activity-resume hook. Every trigger funnels into updateConnectedState, whose
 * throttled task runs checkConnectedState to read the active NetworkInfo in the background and
 * pass the result to setConnectionType. getConnectionType and isConnected see NONE until the first
 * check finishes.
 */
package com.zalnelia.utils;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkInfo;
import android.net.NetworkRequest;
import android.os.Build;

import com.zalnelia.executor.EventsController;
import com.zalnelia.executor.Executor;

import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.util.Enumeration;
import java.util.concurrent.atomic.AtomicReference;

public class ConnectUtils {

    private static final String TAG = Log.getTag(ConnectUtils.class);

    /**
     * Starts as NONE; only setConnectionType writes it, and any thread may read it without
     * locking.
     */
    private static final AtomicReference<ConnectType> connectionType = new AtomicReference<>(ConnectType.NONE);

    /**
     * Call once at startup, because each call registers another full set of listeners.
     */
    public static void init() {
        registerNetworkChangeReceiver();
        updateConnectedState();
    }

    static ConnectivityManager getConnectivityManager() {
        return AppContextWrapper.getSystemService(ConnectivityManager.class);
    }

    private static void registerNetworkChangeReceiver() {
        Executor.runInBackgroundAsync(() -> {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                ConnectivityManager connectivityManager = getConnectivityManager();
                // The active-network listener and both network callbacks only schedule a fresh
                // check; none of them reads state from its own arguments.
                ConnectivityManager.OnNetworkActiveListener onActiveListener = ConnectUtils::updateConnectedState;
                connectivityManager.addDefaultNetworkActiveListener(onActiveListener);
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                    // From Nougat on, the callback follows the default network only; earlier
                    // versions watch every network that matches a request built with default
                    // settings.
                    connectivityManager.registerDefaultNetworkCallback(new NetworkCallback());
                } else {
                    connectivityManager.registerNetworkCallback(new NetworkRequest.Builder().build(), new NetworkCallback());
                }
            } else {
                IntentFilter intentFilter = new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION);
                BroadcastReceiver networkChangeReceiver = new BroadcastReceiver() {
                    @Override
                    public void onReceive(Context context, Intent intent) {
                        ConnectUtils.updateConnectedState();
                    }
                };
                AppContextWrapper.getAppContext().registerReceiver(networkChangeReceiver, intentFilter);
            }

            // Resuming any activity also forces a check, so the state is refreshed whenever the UI
            // returns to the foreground.
            AppContextWrapper.getAppContext().registerActivityLifecycleCallbacks(
                    new OnActivityLifecycleCallbackBase() {
                        @Override
                        public void onActivityResumed(Activity activity) {
                            ConnectUtils.updateConnectedState();
                        }
                    });
        });
    }

    /**
     * Walks interfaces and their addresses in enumeration order and returns the first non-loopback
     * IPv4 address; it returns null when none exists or the interfaces cannot be listed.
     */
    public static String getIpAddress() {
        try {
            for (Enumeration<NetworkInterface> enumNetworkInterfaces = NetworkInterface.getNetworkInterfaces(); enumNetworkInterfaces.hasMoreElements(); ) {
                NetworkInterface networkInterface = enumNetworkInterfaces.nextElement();
                for (Enumeration<InetAddress> enumInetAddress = networkInterface.getInetAddresses(); enumInetAddress.hasMoreElements(); ) {
                    InetAddress inetAddress = enumInetAddress.nextElement();
                    if (!inetAddress.isLoopbackAddress() && inetAddress instanceof Inet4Address) {
                        return inetAddress.getHostAddress();
                    }
                }
            }
        } catch (SocketException ex) {
            Log.e(TAG, ex);
        }
        return null;
    }

    /**
     * Only FULL and LIMITED count as connected; UNKNOWN is treated as offline.
     */
    public static boolean isConnected() {
        switch (getConnectionType()) {
            case FULL:
            case LIMITED:
                return true;
            case NONE:
            case UNKNOWN:
            default:
                return false;
        }
    }

    public static ConnectType getConnectionType() {
        return connectionType.get();
    }

    private static NetworkInfo getActiveNetworkInfo() {

        NetworkInfo activeNetworkInfo = getConnectivityManager().getActiveNetworkInfo();
        Log.i(TAG, "Active network: ", activeNetworkInfo);

        return activeNetworkInfo;
    }

    /**
     * Requires both isConnected and a detailed state of CONNECTED; a null NetworkInfo, which means
     * there is no active network, counts as disconnected.
     */
    private static boolean isNetworkConnected(NetworkInfo activeNetworkInfo) {
        return activeNetworkInfo != null &&
                activeNetworkInfo.isConnected() &&
                activeNetworkInfo.getDetailedState() == NetworkInfo.DetailedState.CONNECTED;
    }


    /**
     * Each attempt runs in the background after a delay of repeat * 10000 passed to Executor, so
     * attempt 0 runs at once and attempt 2 waits 20000. While disconnected it reschedules itself
     * until repeat reaches maxRepeatCount, and then records NONE.
     */
    private static void checkConnectedState(int repeat, int maxRepeatCount) {
        Executor.runInBackgroundAsync(() -> {
            NetworkInfo activeNetworkInfo = getActiveNetworkInfo();
            boolean isConnected = isNetworkConnected(activeNetworkInfo);
            if (!isConnected && repeat < maxRepeatCount) {
                int nextRepeat = repeat + 1;
                Log.i(TAG, "checkConnectedState restart: ", nextRepeat);
                checkConnectedState(nextRepeat, maxRepeatCount);
            } else if (isConnected) {
                setConnectionType(ConnectType.from(activeNetworkInfo));
            } else {
                setConnectionType(ConnectType.NONE);
            }
        }, repeat * 10 * 1000L);
    }

    public static void updateConnectedState() {
        Executor.runInBackgroundThrottle(() -> {
            int repeat = 0;
            // Both counts are 0, so one immediate check runs, and a disconnected result is
            // recorded as NONE with no retry.
            checkConnectedState(repeat, repeat);
        }, Log.getTag(TAG, "updateConnectedState"), 3000);
    }

    private static void setConnectionType(ConnectType connectType) {
        // getAndSet swaps atomically, so when checks race only a call that really changes the
        // value sends an event, and repeated identical results stay silent.
        boolean wasConnectType = connectionType.getAndSet(connectType) == connectType;
        if (!wasConnectType) {
            Log.i(TAG, "Set connected: ", connectType);
            sendNetworkStateChangedEvent(connectType);
        }
    }

    private static void sendNetworkStateChangedEvent(ConnectType connectType) {
        EventsController.sendEvent(new OnNetworkStateChangedEvent(connectType));
    }


    /**
     * Gaining or losing any watched network only schedules a re-check.
     */
    private static class NetworkCallback extends ConnectivityManager.NetworkCallback {
        @Override
        public void onAvailable(Network network) {
            updateConnectedState();
        }

        @Override
        public void onLost(Network network) {
            updateConnectedState();
        }
    }
}
