package com.lanvilor.sdk.exceptions;

/**
 * Ошибка типа: 403 <br/>
 * Операция гарантированно не может быть выполнена.
 *
 */
public class ForbiddenException extends RestStatusCodeException {}
