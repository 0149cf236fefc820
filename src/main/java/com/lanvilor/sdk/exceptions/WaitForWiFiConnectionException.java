package com.lanvilor.sdk.exceptions;

/** Ошибка запрета соединения, так как соединение не имеет WiFi.  **  */
public class WaitForWiFiConnectionException extends ConnectionException {}
