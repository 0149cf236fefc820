package com.lanvilor.sdk.exceptions;

/**
 * Ошибка типа: 404 <br/>
 * Объект не найден.
 */
public class ResourceNotFoundException extends RestStatusCodeException {}
