package com.lanvilor.sdk.exceptions;

/**
 * Ошибка типа: 403 <br/>
 * Абузный контент.
 */
public class AbusiveContentException extends RestStatusCodeException {}
