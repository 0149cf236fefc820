package com.lanvilor.sdk.exceptions;

/**
 * Ошибка типа: 400 <br/>
 * Некорректный запрос..
 */
public class BadRequestException extends RestStatusCodeException {}
