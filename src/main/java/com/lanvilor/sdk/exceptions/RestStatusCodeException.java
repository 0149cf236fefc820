/*
 * Turns an HTTP error response into a typed exception: fromResponse reads the status line, parses
 * the server's error body through Sdk4ErrorHelper, and picks a subclass first by status code and
 * then by the parsed error's additional code. The chosen exception is then filled with the status
 * code, reason phrase and parsed error. Every instance carries error code 200 whatever its
 * subclass. getMessage prefers the parsed server message, then the status line, then the base
 * class message.
 */
package com.lanvilor.sdk.exceptions;

import android.text.TextUtils;

import com.lanvilor.sdk.models.Sdk4Error;

import java.io.IOException;

import okhttp3.Response;
import okhttp3.internal.http.StatusLine;

/**
 * Класс "общей ошибки": ошибки с разными кодами ошибок (404, 403, 401) помещаются в это исключение.
 * При бросании исключения вида TimestampRefusedException, RestStatusCodeException заполняет поле Sdk4Error ошибкой,
 * полученной с сервера, HTTP-код ответа и "причину" этого ответа.
 */
public class RestStatusCodeException extends ForsharedSdkException {

    public final static int REST_STATUS_CODE_EXCEPTION_BASE_CODE = 200;
    public static final String TAG = "RestStatusCodeException";
    private int statusCode;
    private String reasonPhrase;
    private Sdk4Error sdk4Error;

    public RestStatusCodeException() {
        super(REST_STATUS_CODE_EXCEPTION_BASE_CODE);
    }

    /**
     * Получает HTTP-код ответа.
     *
     * @return Возвращает HTTP-код ответа.
     */
    public int getStatusCode() {
        return statusCode;
    }

    /**
     * Задает HTTP-код ответа
     *
     * @param statusCode HTTP-код ответа.
     */
    public void setStatusCode(int statusCode) {
        this.statusCode = statusCode;
    }

    /**
     * Причина возникновения исключения.
     *
     * @return Причина возникновения исключения
     */
    public String getReasonPhrase() {
        return reasonPhrase;
    }

    /**
     * Задает причину возникновения исключения
     *
     * @param reasonPhrase Причина возникновения исключения.
     */
    public void setReasonPhrase(String reasonPhrase) {
        this.reasonPhrase = reasonPhrase;
    }

    /**
     * Получает ошибку, полученную с сервера.
     *
     * @return ошибка, полученная с сервера или null, если не удалось ничего распарсить.
     */
    public Sdk4Error getCloudError() {
        return sdk4Error;
    }

    /**
     * Задает ошибку, полученную с сервера.
     *
     * @param error ошибка, полученная с сервера.
     */
    public void setCloudError(Sdk4Error error) {
        this.sdk4Error = error;
    }

    /**
     * Возвращает RestStatusCodeException соответствующей или дочерней ошибки
     * по HTTP-коду ответа и дополнительному коду ошибки сервера.
     *
     * @param httpResponse {@link Response} ответ, полученный с сервера
     * @return RestStatusCodeException соответствующая или дочерняя ошибка
     * @throws java.io.IOException
     */
    public static RestStatusCodeException fromResponse(Response httpResponse) throws IOException {
        RestStatusCodeException exception;
        // Takes the code and reason phrase from the response's status line, for example 403 and
        // Forbidden.
        StatusLine statusLine = StatusLine.get(httpResponse);
        int statusCode = statusLine.code;
        String reasonPhrase = statusLine.message;

        // Parsing happens before the switch because each branch refines its choice by the
        // additional code; the result is null when the body is empty, unparseable or of another
        // content type, and an IOException from reading the body propagates to the caller.
        Sdk4Error cloudError = Sdk4ErrorHelper.getSdk4Error(httpResponse);

        switch (statusCode) {
            case 400:
                exception = getBadRequestException(cloudError);
                break;
            case 401:
                exception = getUnauthorizedException(cloudError);
                break;
            case 403:
                exception = getForbiddenException(cloudError);
                break;
            case 404:
                exception = getNotFoundException(cloudError);
                break;
            // Any other status, such as 409 or 500, yields the base class itself.
            default:
                exception = new RestStatusCodeException();
                break;
        }

        // These setters run after every branch, so the subclasses never fill these fields
        // themselves.
        exception.setStatusCode(statusCode);
        exception.setReasonPhrase(reasonPhrase);
        exception.setCloudError(cloudError);

        return exception;
    }

    /**
     * A null error or an unmatched additional code falls through to BadRequestException;
     * additional code 319 gives TimestampRefusedException and 402 gives
     * FolderNotFoundOrNoIdException.
     */
    protected static RestStatusCodeException getBadRequestException(Sdk4Error error) {
        if (error != null) {
            int additionalCode = error.getAdditionalCode();
            if (additionalCode == 319) {
                return new TimestampRefusedException();
            }
            if (additionalCode == 402) {
                return new FolderNotFoundOrNoIdException();
            }
        }

        return new BadRequestException();
    }

    /**
     * Additional code 214 maps to UserNotVerifiedException here as well as under 403, so the same
     * class can come from two statuses.
     */
    protected static RestStatusCodeException getUnauthorizedException(Sdk4Error error) {
        if (error != null && error.getAdditionalCode() == 214) {
            return new UserNotVerifiedException();
        }

        return new AuthenticationException();
    }

    /**
     * Checks the additional code against a fixed list, each value mapping to one subclass; any
     * other value or a null error gives plain ForbiddenException, and 502 for example gives
     * DuplicatedChunkException.
     */
    protected static RestStatusCodeException getForbiddenException(Sdk4Error error) {
        if (error != null) {
            int additionalCode = error.getAdditionalCode();
            if (additionalCode == 100) {
                return new InsufficientStorageSpaceException();
            }
            if (additionalCode == 101) {
                return new FileSizeLimitExceededException();
            }
            if (additionalCode == 201) {
                return new ItemExistsException();
            }
            if (additionalCode == 214) {
                return new UserNotVerifiedException();
            }
            if (additionalCode == 223) {
                return new ResourceInTrashException();
            }
            if (additionalCode == 303) {
                return new AccessDeniedException();
            }
            if (additionalCode == 322) {
                return new InvalidSignatureException();
            }
            if (additionalCode == 409) {
                return new AbusiveContentException();
            }
            if (additionalCode == 502) {
                return new DuplicatedChunkException();
            }
        }

        return new ForbiddenException();
    }

    /**
     * Both 405 and 406 map to subclasses of ResourceNotFoundException, so catching that class
     * covers all three outcomes of a 404.
     */
    protected static RestStatusCodeException getNotFoundException(Sdk4Error error) {
        if (error != null) {
            int additionalCode = error.getAdditionalCode();
            if (additionalCode == 405) {
                return new UserNotFoundException();
            }
            if (additionalCode == 406) {
                return new ResourceNotCreatedException();
            }
        }

        return new ResourceNotFoundException();
    }

    @Override
    public String getMessage() {
        // The parsed error's message wins even over a reason phrase; with no parsed error, status
        // 403 and reason Forbidden give [403] Forbidden, and otherwise the base class's callback
        // message is used.
        if (sdk4Error != null) {
            return sdk4Error.getMessage();
        }

        if (!TextUtils.isEmpty(getReasonPhrase())) {
            return "[" + getStatusCode() + "] " + getReasonPhrase();
        }

        return super.getMessage();
    }

    @Override
    public String toString() {
        // Shows only the parsed error's code, or an empty value when there is none.
        return "RestStatusCodeException{" +
                "statusCode=" + statusCode +
                ", reasonPhrase='" + reasonPhrase + '\'' +
                ", sdk4Error=" + (sdk4Error == null ? "" : sdk4Error.getCode()) +
                '}';
    }
}
