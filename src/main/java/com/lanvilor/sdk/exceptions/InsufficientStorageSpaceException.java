package com.lanvilor.sdk.exceptions;

/**
 * Ошибка типа: 403 <br/>
 * Недостаточно места в хранилище.
 */
public class InsufficientStorageSpaceException extends ForbiddenException {}
