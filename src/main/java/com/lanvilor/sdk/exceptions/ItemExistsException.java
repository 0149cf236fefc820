package com.lanvilor.sdk.exceptions;

/**
 * Ошибка типа: 403 <br/>
 * Записи с указанными атрибутами уже существует.
 */
public class ItemExistsException extends ForbiddenException {}
