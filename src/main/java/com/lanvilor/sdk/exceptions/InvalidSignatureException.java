package com.lanvilor.sdk.exceptions;

/**
 * Ошибка типа: 403 <br/>
 * Неверная сигнатура.
 */
public class InvalidSignatureException extends RestStatusCodeException {}
