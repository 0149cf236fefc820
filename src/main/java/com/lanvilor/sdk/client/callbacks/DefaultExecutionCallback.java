package com.lanvilor.sdk.client.callbacks;

import androidx.annotation.NonNull;

import com.lanvilor.sdk.client.ConnectivityUtils;
import com.lanvilor.sdk.client.Sdk4Request;
import com.lanvilor.sdk.exceptions.NotAllowedConnectionException;
import com.lanvilor.sdk.exceptions.NotAllowedRequestExecution;

public class DefaultExecutionCallback implements IExecutionCallback {

    /**
     * Runs before every request and stops it by throwing; the codes thrown here match the messages
     * in DefaultExceptionMessageCallback.
     */
    @Override
    public void checkAllowExecution(@NonNull Sdk4Request request)
            throws NotAllowedConnectionException, NotAllowedRequestExecution {
        // Verify on what connection the request will be executed.
        if (!ConnectivityUtils.isOnline(true)) {
            // Trigger immediate update of connection state to reset wrong state.
            ConnectivityUtils.updateConnectionState();
            // 402 maps to the "No internet connection" message.
            throw new NotAllowedConnectionException(402);
        }

        // Verify that a user is authorized before the request is executed.
        if (request.useTokenForSign()
                && !request.getAuthenticationHolder().checkAuthComplete()) {
            // 501 maps to "Authorization failure"; only requests signed with a token need finished
            // authentication.
            throw new NotAllowedRequestExecution(501);
        }
    }

}
