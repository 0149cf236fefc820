package com.lanvilor.sdk.exceptions;

/**
 * Ошибка связи с сервером.
 */
public class ConnectionException extends Exception {}
