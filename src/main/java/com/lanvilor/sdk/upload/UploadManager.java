package com.lanvilor.sdk.upload;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.os.SystemClock;
import android.util.Log;

import com.lanvilor.sdk.models.Sdk4File;

import java.util.EnumSet;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Этот класс используется для подсоединения к сервису {@link UploadService}. Для получения экземпляра класса следует
 * использовать метод {@link #getInstance(Context)}. После этого можно работать с методами этого класса, а так же обращаться
 * к загрузчику для выполнения стандартных методов.
 * Методы этого класса разделены на две группы.
 * Так, методы запуска загрузок - буквально копируют методы загрузчика/менеджера. Их задача - создать новую загрузку,
 * при необходимости через оповещение запустить сервис (если он еще не запущен), добавить новую загрузку через загрузчик.
 * Методы управления загрузками выполняют управление загрузками (выполнение, паузу, отмена) не реализуя логику управления
 * процессом напрямую (не вмешиваясь в работу сервиса), а создавая сообщения, которые отправляются посредством Интента и
 * обрабатываются в {@link UploadService}
 */
public class UploadManager {

    /**
     * Lazily created singleton; not volatile, so the double-checked lock in getInstance relies on
     * the constructor finishing before other threads read it.
     */
    private static UploadManager mInstance;
    private static final String TAG = "UploadManager";
    private UploadService mUploadService = null;

    /**
     * True from the start of a bind request until the connection callback fires, so concurrent
     * callers do not issue a second bind.
     */
    private final AtomicBoolean mBindingInProgress;

    /**
     * Connection класс, который обрабатывает сервис подсоединение к классу менеджера загрузок
     */
    private class UploadServiceConnection implements ServiceConnection {

        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            // Only a LocalBinder from UploadService is accepted; any other binder leaves the
            // manager unconnected and the flag still set.
            if (service == null || !(service instanceof UploadService.LocalBinder)) {
                return;
            }

            UploadService.LocalBinder binder = (UploadService.LocalBinder) service;
            mUploadService = binder.getService();
            // Binding completed
            mBindingInProgress.set(false);
            Log.d(TAG, "Upload service connected");
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            Log.d(TAG, "Upload service disconnected");
            mUploadService = null;
            // Binding process was in progress
            mBindingInProgress.set(false);
        }
    }

    private final Context mContext;

    private final UploadServiceConnection mConnection;

    /**
     * UploadManager
     * Конструктор, создающий класс {@link UploadManager} и подсоединяющий его к классу сервиса
     * {@link UploadService}. Если класс сервиса не запущен на момент вызова метода, то он запускается при помощи
     * метода bindService.
     * Используется один и тот же класс соединения для всех разных методов класса менеджера загрузок
     */

    private UploadManager(Context context) {

        mBindingInProgress = new AtomicBoolean(false);
        mConnection = new UploadServiceConnection();

        // The application context is kept so the singleton does not hold an Activity alive.
        mContext = context.getApplicationContext();
        bindUploadService();
    }

    /**
     * getInstance
     * Один из основных методов взаимодействия классом {@link UploadManager} и {@link UploadService}
     * Этот метод используются для установления связи и взаимодействия с сервисом.
     * Если класс сервиса {@link UploadService} еще не запущен, то метод обеспечивает его запуск через связывание и
     * стартовую инициализацию
     *
     * @param context контекст необходим для правильного запуска класса сервиса
     * @return объект - экземпляр класса {@link UploadManager}
     */
    public static UploadManager getInstance(Context context) {
        // The context of the first caller is the one used; later calls ignore their context.
        if (mInstance == null) {
            synchronized (UploadManager.class) {
                if (mInstance == null) {
                    mInstance = new UploadManager(context);
                }
            }
        }
        return mInstance;
    }

    /**
     * initUploadService
     * Метод бинует загрузочный сервис
     */
    public void initUploadService() {
        // With no service yet a bind is requested; otherwise the running service is only woken,
        // not forced.
        if (mUploadService == null) {
            bindUploadService();
        } else {
            mUploadService.wakeUp(false);
        }
    }

    /**
     * resetUploadService
     * Метод сбрасывает конфигурацию в {@link UploadConfig} в значения по-умолчанию
     */
    public void resetUploadService() {
        UploadConfig config = getUploadService().getUploadConfig();
        config.reset();
    }

    /**
     * startUploadService
     * Метод запускает загрузочный сервис как Service.
     */
    public void startUploadService() {
        Intent intent = getUploadServiceIntent();
        mContext.startService(intent);
    }

    /**
     * stopUploadService
     * Метод отбиндовывает сервис для загрузки файлов. Также останавливает сервис загрузки файлов.
     */
    public void stopUploadService() {
        // Stop the Upload Service (unbind previously)
        unbindUploadService();
        Intent intent = getUploadServiceIntent();
        mContext.stopService(intent);
    }

    /**
     * waitUploadServiceReady
     * Метод ожидает когда становится готов сервис для загрузки файлов.
     *
     * @param timeoutInMsec
     * @return
     */
    public boolean waitUploadServiceReady(long timeoutInMsec) {
        // Polls every 100 ms, so the actual wait may overrun the timeout by up to one sleep; a
        // timeout of 0 or less returns at once.
        long timeout = System.currentTimeMillis() + timeoutInMsec;

        while (mUploadService == null) {
            // Check time out
            if (System.currentTimeMillis() >= timeout) {
                break;
            }

            // Sleep 100 msec
            SystemClock.sleep(100);
        }
        return mUploadService != null;
    }

    /**
     * Загрузить файл, который необходимо загрузить с устройства на сервер.
     * Новый элемент в таблице загрузок с заданными параметрами.
     * ВНИМАНИЕ: Возвращает положительное значение даже в том случае,
     * если загрузка (UploadInfo) с таким uploadId уже существует в таблице загрузок.
     *
     * @param u параметры загрузки
     * @return Идентификатор загрузки. -1 в случае неудачи
     */
    public long load(UploadInfo u) {
        UploadService service;
        service = getUploadService();

        // add reports an id even when an upload with the same uploadId exists, so a positive id
        // does not mean a new row.
        long id = service.getUploadProvider().add(u);
        Log.d(getClass().getName(), "load: " + String.valueOf(id));
        // Forced wake-up so the service notices the new row without waiting for its own schedule.
        service.wakeUp(true);
        service.sendStatusEvent(u);
        return id;
    }

    public void wakeUp(boolean force) {
        // Does nothing while unconnected, unlike the other calls, which try to bind and may throw.
        if (isConnected()) {
            getUploadService().wakeUp(force);
        }
    }

    /**
     * Обновить данные о загрузке на основе объекта {@link UploadInfo}. Раземер файла и MD5 не обновляются.
     * Если загрузки с полученным идентификатором нет, то новая запись не создается.
     *
     * @param u данные об обновлении загрузки
     */
    public void update(UploadInfo u) {
        UploadService service = getUploadService();
        service.getUploadProvider().update(u);
        service.wakeUp(true);
    }

    /**
     * Получить параметры загрузки по ее локальному id
     *
     * @param id - ID в локальной БД
     */
    public UploadInfo query(long id) {
        return getUploadService().getUploadProvider().query(id);
    }

    public UploadInfo query(String id) {
        return getUploadService().getUploadProvider().query(id);
    }

    /**
     * Выборка параметров загрузки согласно переданным условиям / статусам
     *
     * @param statuses  Статусы загрузок
     * @param type      Тип загрузок
     * @param itemCount Вернуть не более <= count элементов в списке
     * @return Массив найденых загрузок, удовлетворяющих условиям
     */
    public UploadInfo[] query(EnumSet<UploadInfo.UploadStatus> statuses, String type, int itemCount) {
        return getUploadService().getUploadProvider().query(statuses, type, itemCount);
    }

    /**
     * Послать на UploadService сообщения с заданным действием
     *
     * @param intent
     */
    protected void sendEvent(Intent intent) {
        // Отправить ему сообщение
        getUploadService().sendBroadcast(intent);
    }

    /**
     * Отменить загрузку, задавая в качестве параметра id загрузки
     *
     * @param uploadId идентификатор загрузки для отмены
     */
    public void cancel(long uploadId) {
        // The control calls only broadcast an action through the service; the service handles it,
        // so the change is not done when the method returns.
        Intent intent = new Intent("uploads.change");
        intent.putExtra("action.type", "action.cancel");
        intent.putExtra("upload.id", uploadId);
        sendEvent(intent);
    }

    /**
     * Отменить все загрузки, задав тип в качестве параметра
     *
     * @param uploadType текстовый тип загрузки для отмены загрузки
     */
    public void cancel(String uploadType) {
        Intent intent = new Intent("uploads.change");
        intent.putExtra("action.type", "action.cancel");
        intent.putExtra("upload.type", uploadType);
        sendEvent(intent);
    }

    /**
     * Приостановить загрузку, задавая id загрузки в качестве параметра
     *
     * @param uploadId идентификатор загрузки для паузы
     */
    public void pause(long uploadId) {
        Intent intent = new Intent("uploads.change");
        intent.putExtra("action.type", "action.pause");
        intent.putExtra("upload.id", uploadId);
        sendEvent(intent);
    }

    /**
     * Приостановить все загрузки, задав в качестве параметра его тип
     *
     * @param uploadType текстовый тип загрузки для паузы загрузки
     */
    public void pause(String uploadType) {
        Intent intent = new Intent("uploads.change");
        intent.putExtra("action.type", "action.pause");
        intent.putExtra("upload.type", uploadType);
        sendEvent(intent);
    }

    /**
     * Возобновить выполнение загрузки, задав ее id в качестве параметра
     *
     * @param uploadId идентификатор загрузки
     */
    public void resume(long uploadId) {
        Intent intent = new Intent("uploads.change");
        intent.putExtra("action.type", "action.resume");
        intent.putExtra("upload.id", uploadId);
        sendEvent(intent);
    }

    /**
     * Возобновить выполнение всех остановленных загрузок, задав тип загрузки в качестве параметра
     *
     * @param uploadType текстовый тип загрузки
     */
    public void resume(String uploadType) {
        Intent intent = new Intent("uploads.change");
        intent.putExtra("action.type", "action.resume");
        intent.putExtra("upload.type", uploadType);
        sendEvent(intent);
    }

    /**
     * Удалить загрузки с заданным типом из истории загрузок (в списке завершенных загрузок они уже не будут видны)
     *
     * @param uploadType текстовый тип загрузки
     */
    public void clearHistory(String uploadType) {
        // Only finished uploads of the given type are passed to cancel; active ones stay.
        getUploadService().getUploadProvider().cancel(UploadInfo.UploadStatus.FINISHED_STATUS, uploadType);
    }

    /**
     * Получить количество загрузок с заданным типом
     *
     * @param statuses - статусы загрузок
     * @param type     - тип загрузки
     * @return int
     */
    public int queryCount(EnumSet<UploadInfo.UploadStatus> statuses, String type) {
        return getUploadService().getUploadProvider().queryCount(statuses, type);
    }

    /**
     * Удалить все загрузки, отключить загрузчик.
     */
    public void clearAll() {
        UploadProvider provider = getUploadService().getUploadProvider();
        provider.clear();
        // Stops the service after clearing, so the next call has to bind again.
        stopUploadService();
    }

    /**
     * Get uploaded file object by upload ID
     *
     * @return Uploaded file on success Or null
     */
    public Sdk4File getUploadedFile(String uploadId) {
        return getUploadService().getUploadedFile(uploadId);
    }

    /**
     * Remove uploaded file object from the cache by upload ID
     *
     * @param uploadId
     */
    public void removeUploadedFile(String uploadId) {
        getUploadService().removeUploadedFile(uploadId);
    }

    private void bindUploadService() {
        // Set status for binding in progress
        mBindingInProgress.set(true);
        try {
            Intent intent = getUploadServiceIntent();
            mContext.bindService(intent, mConnection, Context.BIND_AUTO_CREATE);

        } catch (Exception e) {
            // Reset status
            mBindingInProgress.set(false);
            throw e;
        }
    }

    private void unbindUploadService() {
        // unbindService is only called while a service is held, avoiding an unbind without a
        // matching connection.
        if (mUploadService != null) {
            mUploadService = null;
            mContext.unbindService(mConnection);
        }
    }

    private Intent getUploadServiceIntent() {
        return new Intent(mContext, UploadService.class);
    }

    /**
     * Метод getUploadService возвращает уже запущенный {@link UploadService}.
     * Если {@link UploadService} еще не был запущен, метод ожидает запуск.
     * Работа метода основана на рассчете, что {@link UploadService} может быть запущен, в том числе и в другом потоке.
     * Если {@link UploadService} может не находится в границах данного процесса, лучшей практикой является использование
     * IPC вызовов.
     * Для IPC вызовов используется {@link UploadManager}, который можно получить с помощью {@link #getInstance(Context)}
     *
     * @return Уже запущенный {@link UploadService}.
     */
    public UploadService getUploadService() {
        // Blocks up to about one second waiting for the connection. The callback normally arrives
        // on the main thread, so calling this from the main thread cannot see it arrive and ends
        // in the exception below.
        if (!isConnected()) {
            Log.d(TAG, "Upload service not connected: try to start");
            // Если биндинг еще не запущен, создаем соединение с загрузочным сервисом.
            if (mBindingInProgress.compareAndSet(false, true)) {
                Log.d(TAG, "Upload service connected: rebinding");
                initUploadService();
            } else {
                Log.d(TAG, "Upload service connected: binding is already in progress");
            }
            Log.d(TAG, "Upload service connected: waiting for instance...");
            waitUploadServiceReady(1000 /* msec */);
        }

        if (!isConnected()) {
            // Callers must be ready for this when the service is not connected within the wait.
            throw new IllegalStateException("Upload service not connected. Getting instance failed");
        }

        return mUploadService;
    }

    /**
     * Проверить, подключен ли загрузчик
     */
    public boolean isConnected() {
        return mUploadService != null;
    }

    /**
     * Replaces the connected service directly, bypassing binding.
     */
    public void setUploadServiceTest(UploadService service) {
        mUploadService = service;
    }

}
