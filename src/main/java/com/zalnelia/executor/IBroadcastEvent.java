package com.zalnelia.executor;

/**
 * Обертка сообщения для рассылки
 */
public interface IBroadcastEvent {
}
