package com.lanvilor.sdk.exceptions;

/**
 * Кидается, если пользователь превысил свой лимит на размер файла, допустимый по его тарифу.
 *
 */
public class UsersPlanFileSizeLimitExcededException extends RestStatusCodeException {
}
