package com.lanvilor.sdk.exceptions;

/**
 * Ошибка типа: 403 <br/>
 * Размер файла превышает лимит.
 *
 */
public class FileSizeLimitExceededException extends ForbiddenException {
}
