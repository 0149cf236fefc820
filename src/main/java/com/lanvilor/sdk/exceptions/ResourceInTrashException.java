package com.lanvilor.sdk.exceptions;

/**
 * Ошибка типа: 403 <br/>
 * Файл находится в корзине.
 */
public class ResourceInTrashException extends ForbiddenException {}
