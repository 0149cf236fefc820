package com.lanvilor.sdk.exceptions;

/**
 * Ошибка типа: 404 <br/>
 * Пользователь не найден.
 */
public class UserNotFoundException extends ResourceNotFoundException {}
