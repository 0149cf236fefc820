package com.zalnelia.executor;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import com.zalnelia.runnable.IRunnableOnReceived;
import com.zalnelia.runnable.RunnableOnReceived;
import com.zalnelia.utils.AppContextWrapper;
import com.zalnelia.utils.StringUtils;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;
import java.util.WeakHashMap;

/**
 * Организация слушателей на LocalBroadcastManager
 */
public class ReceiversController {

    /**
     * Keyed weakly by owner; when the owner is collected, its holders become unreachable and their
     * finalizers unregister the receivers.
     */
    private static final WeakHashMap<Object, List<ReceiverHolder>> HOLDERS_MAP = new WeakHashMap<>();

    /**
     * Исполнить действие по получению данных от рассылки
     *
     * @param holder       владелец
     * @param actionName   название метода рассылки
     * @param runOnReceive действие
     */
    public static void runOnReceivedOnce(Object holder, String actionName, IRunnableOnReceived runOnReceive) {
        runOnReceived(holder, actionName, runOnReceive, true);
    }

    /**
     * Исполнить действие по получению данных от рассылки
     *
     * @param holder       владелец
     * @param actionName   название метода рассылки
     * @param runOnReceive действие
     */
    public static void runOnReceived(Object holder, String actionName, IRunnableOnReceived runOnReceive) {
        runOnReceived(holder, actionName, runOnReceive, false);
    }

    /**
     * Исполнить действие по получению данных от рассылки
     *
     * @param holder       владелец
     * @param actionName   название метода рассылки
     * @param runOnReceive действие
     * @param isOnce       флаг 1 раза
     */
    public static void runOnReceived(Object holder, String actionName, IRunnableOnReceived runOnReceive, boolean isOnce) {
        // A single action never waits for other messages, so waitForAllMsg is false here.
        runOnReceived(holder, new String[]{actionName}, runOnReceive, isOnce, false);
    }

    /**
     * Исполнить действие по получению данных от рассылки
     *
     * @param holder        владелец
     * @param actionNames   список названий методов рассылки
     * @param runOnReceive  действие
     * @param isOnce        флаг 1 раза
     * @param waitForAllMsg флаг ожидания получения всех сообщения
     */
    public static void runOnReceived(Object holder, String[] actionNames, IRunnableOnReceived runOnReceive, boolean isOnce, boolean waitForAllMsg) {
        Executor.runInTaskQueue(() -> {
            RunnableOnReceived runnable = new RunnableOnReceived(runOnReceive);
            WeakReference<Object> holderRef = holder != null ? new WeakReference<>(holder) : null;
            BroadcastReceiver receiver = new BroadcastReceiver() {

                @Override
                public void onReceive(Context context, Intent intent) {
                    try {
                        // With waitForAllMsg set, each received action is ticked off and the
                        // runnable runs only once every listed action has arrived; for actions
                        // {"a", "b"}, receiving "a" returns early and receiving "b" runs it.
                        if (runnable.waitingActions != null) {
                            ArrayList<String> waitingActions = runnable.waitingActions;
                            // Removing an action that was already ticked off or is repeated
                            // changes nothing, so a duplicate broadcast of "a" does not count as
                            // "b".
                            waitingActions.remove(intent.getAction());
                            if (!waitingActions.isEmpty()) return;
                        }
                        runnable.setIntent(intent);
                        runnable.run();
                    } finally {
                        // Once-only receivers stay registered until the runnable reports it was
                        // received, so a rejected intent does not end the subscription.
                        if (isOnce && runnable.isReceived()) {
                            Object owner = holderRef != null ? holderRef.get() : null;
                            if (owner != null)
                                removeReceiverHolder(owner, this);
                            // The receiver is unregistered directly, since removing the holder
                            // entry alone does not unregister it.
                            AppContextWrapper.getLocalBroadcastManager().unregisterReceiver(this);
                        }
                    }
                }
            };
            if (waitForAllMsg)
                runnable.waitingActions = new ArrayList<>(Arrays.asList(actionNames));
            if (holder != null) addReceiverHolder(holder, receiver);
            IntentFilter filter = new IntentFilter();
            // Null or empty action names are skipped rather than added to the filter.
            for (String actionName : actionNames)
                if (!StringUtils.isEmpty(actionName))
                    filter.addAction(actionName);
            AppContextWrapper.getLocalBroadcastManager().registerReceiver(receiver, filter);
        });
    }

    //RECEIVER HOLDER==============================================================================

    /**
     * Удаление обернутых слушателей
     *
     * @param holder обладатель оберток
     */
    public static void removeReceiverHolder(Object holder) {
        synchronized (HOLDERS_MAP) {
            List<ReceiverHolder> holders = HOLDERS_MAP.get(holder);
            // The receivers are unregistered before the holders are dropped.
            if (holders != null) {
                for (ReceiverHolder data : holders)
                    AppContextWrapper.getLocalBroadcastManager().unregisterReceiver(data.receiver);
                holders.clear();
            }
            HOLDERS_MAP.remove(holder);
        }
    }

    /**
     * Удаление обернутого слушателя
     *
     * @param holder обладатель оберток
     * @param receiver слушатель
     */
    public static void removeReceiverHolder(Object holder, BroadcastReceiver receiver) {
        synchronized (HOLDERS_MAP) {
            List<ReceiverHolder> holders = HOLDERS_MAP.get(holder);
            if (holders != null) {
                Iterator<ReceiverHolder> iterator = holders.iterator();
                while (iterator.hasNext()) {
                    ReceiverHolder data = iterator.next();
                    // Identity match; the holder is dropped without unregistering here, the caller
                    // is expected to unregister the receiver itself.
                    if (data.receiver == receiver) iterator.remove();
                }
            }
        }
    }

    /**
     * Добавить обертку слушателя
     *
     * @param key обладатель обертки
     * @param receiver слушатель
     * @return обертка
     */
    public static WeakReference<ReceiverHolder> addReceiverHolder(Object key, BroadcastReceiver receiver) {
        synchronized (HOLDERS_MAP) {
            List<ReceiverHolder> holders = HOLDERS_MAP.get(key);
            if (holders == null) HOLDERS_MAP.put(key, holders = new ArrayList<>());
            ReceiverHolder data = new ReceiverHolder(receiver);
            holders.add(data);
            return new WeakReference<>(data);
        }
    }

    /**
     * Обертка над {@link BroadcastReceiver} для отписки при сборке мусора
     */
    private static class ReceiverHolder {
        private final BroadcastReceiver receiver;

        ReceiverHolder(BroadcastReceiver receiver) {
            this.receiver = receiver;
        }

        /**
         * Unregisters the receiver once nothing references this holder, covering owners collected
         * without an explicit remove.
         */
        @Override
        protected void finalize() throws Throwable {
            AppContextWrapper.getLocalBroadcastManager().unregisterReceiver(receiver);
            super.finalize();
        }
    }
}
