/*
 * Turns a numeric request code into a readable error message. The hundreds digit picks a category,
 * and in categories 4 and 5 the full code picks a more specific message.
 */
package com.lanvilor.sdk.client.callbacks;

import androidx.annotation.Nullable;

import com.lanvilor.sdk.exceptions.ForsharedSdkException;
import com.lanvilor.sdk.exceptions.RestJsonSyntaxException;

public class DefaultExceptionMessageCallback implements IExceptionMessageCallback {
    @Override
    public String getMessage(int requestType, @Nullable ForsharedSdkException e) {
        // Integer division drops the last two digits. For example 402 / 100 = 4, so every code
        // from 400 to 499 lands in category 4.
        int categoryCode = requestType / 100;

        String error;
        switch (categoryCode) {
            case 1:
                error = "input/output socket error";
                break;
            case 2:
                error = "unhandled request error";
                break;
            case 3:
                // For category 3 codes, e must be a RestJsonSyntaxException with a non-null cause,
                // because it is cast and its cause's message is read.
                error = "parse JSON error: " + ((RestJsonSyntaxException) e).getCause().getMessage();
                break;
            case 4:
                switch (requestType) {
                    case 401:
                        error = "Cannot find any working host";
                        break;
                    case 402:
                        error = "No internet connection detected. Try again later";
                        break;
                    default:
                        error = "Not allowed connection";
                }

                break;
            case 5:
                switch (requestType) {
                    case 501:
                        error = "Authorization failure";
                        break;
                    default:
                        error = "Not allowed request execution";
                }

                break;
            case 6:
                error = "Upload error";
                break;
            default:
                // Any code whose hundreds digit is not 1 to 6, such as 0 to 99 or 700 and up, gets
                // an empty string rather than null.
                error = "";
        }

        return error;
    }
}
