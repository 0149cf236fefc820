package com.lanvilor.sdk.exceptions;

/**
 * Ошибка типа: 401 <br/>
 * Ошибка авторизации. Пользователь не авторизован или авторизация не прошла.
 */
public class AuthenticationException extends RestStatusCodeException {}
