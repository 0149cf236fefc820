package com.lanvilor.sdk.exceptions;

/**
 * Ошибка типа: 404 <br/>
 * Невозможно создать запрашиваемый ресурс.
 */
public class ResourceNotCreatedException extends ResourceNotFoundException {}
