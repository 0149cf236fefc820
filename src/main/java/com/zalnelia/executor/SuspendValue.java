package com.zalnelia.executor;

import com.zalnelia.runnable.ObjRunnable;
import com.zalnelia.runnable.ValueCallable;
import com.zalnelia.types.IValue;
import com.zalnelia.utils.ObjectUtils;

/**
 * Обернутое значение с ленивой инициализацией и возможностью сброса
 * <p>Чтоб корректно работать и записывать данные нужно вызывать только {@link #set(Object)}
 *      иначе потеряется синхронность или состояние
 *
 * @param <V> тип значения
 */
public class SuspendValue<V> implements IValue<V> {

    private final ValueCallable<V> callable;
    private ObjRunnable<V> onChange;
    private ObjRunnable<V> onReset;

    /**
     * Starts suspended, so the first get computes the value through the callable.
     */
    private volatile boolean suspended = true;
    private volatile V value;

    public SuspendValue(ValueCallable<V> callable) {
        this.callable = callable;
    }

    public static <T> SuspendValue<T> of(ValueCallable<T> callable) {
        return new SuspendValue<>(callable);
    }

    /**
     * Действие на сброс данных
     *
     * @param onReset исполнитель
     * @return обертка
     */
    public SuspendValue<V> onReset(ObjRunnable<V> onReset) {
        this.onReset = onReset;
        return this;
    }

    /**
     * Действие на изменение данных
     *
     * @param onChange исполнитель
     * @return обертка
     */
    public SuspendValue<V> onChange(ObjRunnable<V> onChange) {
        this.onChange = onChange;
        return this;
    }

    /**
     * Получить значение
     *
     * @return значение
     */
    @Override
    public final V get() {
        // The unsynchronized check skips locking once a value is set; volatile fields keep this
        // read consistent.
        if (suspended) initValue();
        return value;
    }

    /**
     * Вызвать авто-инициализацию значения
     */
    private void initValue() {
        synchronized (this) {
            // Checked again under the lock, so concurrent first calls run the callable only once.
            if (suspended) {
                value = callable.call();
                suspended = false;
            }
        }
    }

    /**
     * Установить значение
     * <p>Используется для обработки изменения значения
     *
     * @param value значение
     */
    @Override
    public void set(V value) {
        synchronized (this) {
            // A change is reported only when a non-null value already existed and differs; the
            // first set and a set of an equal value stay silent.
            boolean notify = hasValue() && !ObjectUtils.equals(this.value, value);
            // The old value is passed to onReset before it is overwritten.
            if (notify) reset(); //Вызов сброса при изменении значения на новое
            this.value = value;
            this.suspended = false;
            // onChange runs under the lock with the new value, so a handler that sets this value
            // again re-enters on the same thread.
            if (notify) Executor.doIfExists2(onChange, value, ObjRunnable::run);
        }
    }

    /**
     * Проверка наличия значения и что оно не null
     *
     * @return флаг наличия значения
     */
    public boolean hasValue() {
        synchronized (this) {
            return !suspended && value != null;
        }
    }

    /**
     * Сброс значения к состоянию по умолчанию
     * <p>Для установки действия определить {@link #onReset(ObjRunnable)}
     */
    public void reset() {
        reset(onReset);
    }

    /**
     * Сброс значения к состоянию по умолчанию
     *
     * @param onReset доп действие
     */
    public void reset(ObjRunnable<V> onReset) {
        // Resetting an already suspended value does nothing, so onReset runs at most once per held
        // value.
        if (!suspended) {
            synchronized (this) {
                if (!suspended) {
                    Executor.doIfExists2(onReset, value, ObjRunnable::run);
                    this.suspended = true;
                    // Clearing to null leaves hasValue false until the next get or set.
                    this.value = null;
                }
            }
        }
    }

    @Override
    public String toString() {
        return suspended ? "suspended" : String.valueOf(value);
    }
}
