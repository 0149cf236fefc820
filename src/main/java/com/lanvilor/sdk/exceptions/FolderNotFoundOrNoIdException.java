package com.lanvilor.sdk.exceptions;

/**
 * Ошибка типа: 400 <br/>
 * Целевой каталог не найден или не является папкой.
 *
 */
public class FolderNotFoundOrNoIdException extends RestStatusCodeException {}
