package com.zalnelia.executor;

import android.database.ContentObserver;
import android.net.Uri;

import com.zalnelia.runnable.RunnableOnReceived;
import com.zalnelia.utils.AppContextWrapper;
import com.zalnelia.utils.Log;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.WeakHashMap;

/**
 * Организация слушателей на {@link ContentObserver}
 */
public class ObserversController {
    private static final String TAG = "ObserversController";

    /**
     * Keyed weakly by owner, so an owner that is collected drops its list of holders; each holder
     * then unregisters its observer from its finalizer.
     */
    private static final WeakHashMap<Object, List<ObserverHolder>> HOLDERS_MAP = new WeakHashMap<>();

    /**
     * Уведомить о изменении ссылки
     *
     * @param uri ссылка
     */
    public static void notifyChange(Uri uri) {
        notifyChange(uri, null, false);
    }

    /**
     * Уведомить о изменении ссылки
     *
     * @param uri             ссылка
     * @param observer        слушатель
     * @param syncToNetwork   флаг работы в сети
     */
    public static void notifyChange(Uri uri, ContentObserver observer, boolean syncToNetwork) {
        Log.d(TAG, "notifyChange: ", uri);
        AppContextWrapper.getAppContext().getContentResolver().notifyChange(uri, observer, syncToNetwork);
    }

    /**
     * Исполнить действие по изменению ссылки
     *
     * @param holder   владелец
     * @param uri      ссылка
     * @param runnable действие
     */
    public static void runOnChanged(Object holder, Uri uri, Runnable runnable) {
        runOnChanged(holder, uri, runnable, false);
    }

    /**
     * Исполнить действие по изменению ссылки 1 раз
     *
     * @param holder   владелец
     * @param uri      ссылка
     * @param runnable действие
     */
    public static void runOnChangedOnce(Object holder, Uri uri, Runnable runnable) {
        runOnChanged(holder, uri, runnable, true);
    }

    /**
     * Исполнить действие по изменению ссылки
     *
     * @param holder   владелец
     * @param uri      ссылка
     * @param runnable действие
     * @param isOnce   флаг 1 раза
     */
    public static void runOnChanged(Object holder, Uri uri, Runnable runnable, boolean isOnce) {
        Executor.runInTaskQueue(() -> {
            // Callbacks are delivered through the main handler, so the runnable runs on the main
            // thread whatever thread registered it.
            ContentObserver observer = (new ContentObserver(Executor.getMainHandler()) {
                private boolean finished;

                @Override
                public void onChange(boolean selfChange) {
                    // The single-argument form is routed through the two-argument one, so both
                    // entry points share the once-only teardown; the runnable then receives a null
                    // uri.
                    onChange(selfChange, null);
                }

                @Override
                public void onChange(boolean selfChange, Uri uri) {
                    if (finished) return;
                    try {
                        if (runnable instanceof RunnableOnReceived)
                            ((RunnableOnReceived) runnable).setUri(uri);
                        runnable.run();
                    } finally {
                        // The teardown sits in finally, so a once-only observer is removed even
                        // when the runnable throws.
                        if (isOnce) {
                            // A RunnableOnReceived can decline a change by not marking itself
                            // received; the observer then stays registered for the next change.
                            if (!(runnable instanceof RunnableOnReceived) ||
                                    ((RunnableOnReceived) runnable).isReceived()) {
                                // The owner's holder entry is removed as well, otherwise its list
                                // would keep a dead observer until the owner is collected.
                                finished = true;
                                if (holder != null) removeReceiverHolder(holder, this);
                                AppContextWrapper.getAppContext().getContentResolver().unregisterContentObserver(this);
                            }
                        }
                    }
                }
            });
            // The holder is recorded before registering, so an owner removed on the task queue
            // after this point also unregisters this observer.
            if (holder != null) addReceiverHolder(holder, observer);
            AppContextWrapper.getAppContext().getContentResolver().registerContentObserver(uri, true, observer);
        });
    }

    //OBSERVER HOLDER==============================================================================

    /**
     * Удалить ссылку на слушатель
     *
     * @param holder обладатель
     */
    public static void removeReceiverHolder(Object holder) {
        // Unregisters every observer of the owner and forgets the owner; an unknown or already
        // removed owner is a no-op.
        synchronized (HOLDERS_MAP) {
            List<ObserverHolder> holders = HOLDERS_MAP.get(holder);
            if (holders != null) {
                for (ObserverHolder observer : holders) {
                    AppContextWrapper.getAppContext().getContentResolver().unregisterContentObserver(observer.observer);
                }
            }
            HOLDERS_MAP.remove(holder);
        }
    }

    /**
     * Удалить ссылку на слушатель
     *
     * @param holder   обладатель
     * @param observer слушатель
     */
    public static void removeReceiverHolder(Object holder, ContentObserver observer) {
        synchronized (HOLDERS_MAP) {
            List<ObserverHolder> holders = HOLDERS_MAP.get(holder);
            if (holders != null) {
                Iterator<ObserverHolder> iterator = holders.iterator();
                while (iterator.hasNext()) {
                    ObserverHolder data = iterator.next();
                    // Compared by identity, so only this exact observer instance is removed,
                    // including duplicates registered under the same owner.
                    if (data.observer == observer) {
                        iterator.remove();
                        AppContextWrapper.getAppContext().getContentResolver().unregisterContentObserver(observer);
                    }
                }
            }
        }
    }

    /**
     * Добавить ссылку на слушатель
     *
     * @param holder обладатель
     * @param observer слушатель
     * @return ссылка на слушатель
     */
    public static WeakReference<ObserverHolder> addReceiverHolder(Object holder, ContentObserver observer) {
        synchronized (HOLDERS_MAP) {
            List<ObserverHolder> holders = HOLDERS_MAP.get(holder);
            // The list is created lazily on first use, so an owner that never adds has no map
            // entry.
            if (holders == null) HOLDERS_MAP.put(holder, holders = new ArrayList<>());
            ObserverHolder data = new ObserverHolder(observer);
            holders.add(data);
            return new WeakReference<>(data);
        }
    }

    /**
     * Хранилище слушателей {@link ContentObserver}
     */
    private static class ObserverHolder {
        private final ContentObserver observer;

        ObserverHolder(ContentObserver observer) {
            this.observer = observer;
        }

        /**
         * Fallback cleanup when the owner is collected and the weak map drops this holder without
         * an explicit remove.
         */
        @Override
        protected void finalize() throws Throwable {
            AppContextWrapper.getAppContext().getContentResolver().unregisterContentObserver(observer);
            super.finalize();
        }
    }
}
