/*
 * Wraps the app's LocalBroadcastManager, handing each send, registration and unregistration to
 * Executor.runInTaskQueue as a task instead of running it in the caller. BroadcastInfo builds an
 * Intent fluently, from action() through withExtra calls to send(). Registrations are also
 * recorded per receiver in a shared map, so a second registration of an action the receiver
 * already has is reported and skipped. Unregistering clears that record.
 */
package com.zalnelia.utils;

import android.content.BroadcastReceiver;
import android.content.Intent;
import android.content.IntentFilter;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.zalnelia.executor.Executor;

import java.util.ArrayList;
import java.util.HashMap;

public class BroadcastManager {
    private static final String TAG = "BroadcastManager";

    /**
     * Maps each receiver to the actions it has registered; it is read and written only inside
     * blocks synchronized on the map itself.
     */
    private static final HashMap<BroadcastReceiver, ArrayList<String>> sRegisteredReceivers = new HashMap<>(256);

    public static LocalBroadcastManager getLocalBroadcastManager() {
        return AppContextWrapper.getLocalBroadcastManager();
    }

    public static void sendLocalBroadcast(Intent intent) {
        BroadcastManager.sendLocalBroadcast(intent, 0);
    }

    public static void sendLocalBroadcast(Intent intent, long delayMs) {
        // Overloads without a delay pass 0 here.
        Executor.runInTaskQueue(() -> AppContextWrapper.getLocalBroadcastManager().sendBroadcast(intent), delayMs);
    }

    public static void sendLocalBroadcast(String action) {
        BroadcastManager.sendLocalBroadcast(new Intent(action));
    }

    public static void sendLocalBroadcast(String action, long delayMs) {
        BroadcastManager.sendLocalBroadcast(new Intent(action), delayMs);
    }

    public static BroadcastInfo action(String action) {
        BroadcastInfo result = new BroadcastInfo();
        result.intent = new Intent(action);
        return result;
    }

    public static class BroadcastInfo {
        /**
         * Set only by action(), so instances must come from there before withExtra or send is
         * called.
         */
        Intent intent;

        public BroadcastInfo withExtra(String key, String value) {
            this.intent.putExtra(key, value);
            return this;
        }

        public BroadcastInfo withExtra(String key, int value) {
            this.intent.putExtra(key, value);
            return this;
        }

        public BroadcastInfo withExtra(String key, boolean value) {
            this.intent.putExtra(key, value);
            return this;
        }

        public BroadcastInfo withExtra(String key, long value) {
            this.intent.putExtra(key, value);
            return this;
        }

        public BroadcastInfo withExtraIfExists(String key, String value) {
            // Values that StringUtils.isEmpty treats as empty leave the extra out.
            if (!StringUtils.isEmpty(value))
                this.intent.putExtra(key, value);
            return this;
        }

        public void send() {
            send(0);
        }

        public void send(long delayMs) {
            sendLocalBroadcast(this.intent, delayMs);
        }
    }

    public static void registerLocalReceiver(BroadcastReceiver receiver, String action) {
        registerLocalReceiver(receiver, new IntentFilter(action));
    }

    public static void registerLocalReceiver(final BroadcastReceiver receiver, final IntentFilter intentFilter) {
        // A null receiver is rejected at once with a stack dump, before any task is queued.
        if (receiver == null) {
            Executor.dumpCurrentStack("Receiver register fail: is null", true);
            return;
        }
        Executor.runInTaskQueue(() -> {
            synchronized (sRegisteredReceivers) {
                ArrayList<String> actions = sRegisteredReceivers.get(receiver);
                if (actions == null) {
                    actions = new ArrayList<>();
                    sRegisteredReceivers.put(receiver, actions);
                }
                // On the first action already recorded for this receiver, the task dumps a stack
                // and returns without registering the filter.
                for (int i = 0; i < intentFilter.countActions(); i++) {
                    final String action = intentFilter.getAction(i);
                    if (actions.indexOf(action) < 0) {
                        actions.add(action);
                    } else {
                        Executor.dumpCurrentStack("Receiver already registered: " + receiver.getClass().getName() + " [" + action + "]", true);
                        return;
                    }
                }
            }
            // Registration runs outside the lock, and only after every action in the filter passed
            // the duplicate check.
            getLocalBroadcastManager().registerReceiver(receiver, intentFilter);
        });
    }

    public static void unregisterLocalReceiver(final BroadcastReceiver receiver) {
        if (receiver != null) {
            Executor.runInTaskQueue(() -> {
                synchronized (sRegisteredReceivers) {
                    // All recorded actions for the receiver are dropped together, so any of them
                    // can be registered again.
                    sRegisteredReceivers.remove(receiver);
                }
                getLocalBroadcastManager().unregisterReceiver(receiver);
            });
        } else {
            // A null receiver is only logged and nothing is queued.
            Log.w(TAG, "Receiver unregister fail: is null");
        }
    }
}
