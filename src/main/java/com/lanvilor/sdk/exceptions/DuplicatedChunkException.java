package com.lanvilor.sdk.exceptions;

/**
 * Ошибка типа: 403 <br/>
 * Чанк уже был принят.
 */
public class DuplicatedChunkException extends ForbiddenException {}
