package com.lanvilor.sdk.exceptions;

/**
 * Ошибка типа: 400 <br/>
 * Сервер не принял таймстемп при авторизации.
 */
public class TimestampRefusedException extends BadRequestException {}
