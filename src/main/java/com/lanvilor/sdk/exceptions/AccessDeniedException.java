package com.lanvilor.sdk.exceptions;

/** Ошибка типа: 403 <br/> AccessDenied **  */
public class AccessDeniedException extends RestStatusCodeException {

}
