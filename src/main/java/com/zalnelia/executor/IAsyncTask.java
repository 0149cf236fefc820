package com.zalnelia.executor;

/**
 * Представитель различных видов асинхронных вызовов
 */
public interface IAsyncTask {
    /**
     * Ожидание выполнения
     */
    void await();
}
