package com.lanvilor.sdk.exceptions;

/**
 * Ошибка типа: 403 <br/>
 * Пользователь не проверил email после регистрации.
 *
 */
public class UserNotVerifiedException extends ForbiddenException {
}
