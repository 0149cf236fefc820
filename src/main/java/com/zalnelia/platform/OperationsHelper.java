/*
 * Tags content URIs as sync-adapter calls and builds update operations that end a row's
 * transaction, recording its result.
 */
package com.zalnelia.platform;

import android.content.ContentProviderOperation;
import android.content.ContentValues;
import android.net.Uri;

import com.zalnelia.provider.CloudContract;

public class OperationsHelper {

    /**
     * Adds caller_is_syncadapter=true when the flag is set; otherwise the URI is returned
     * unchanged.
     */
    public static Uri buildUri(Uri uri, boolean isSyncAdapter) {
        if (isSyncAdapter) {
            return uri.buildUpon().appendQueryParameter("caller_is_syncadapter", "true").build();
        } else {
            return uri;
        }
    }


    /**
     * Restricts transaction updates to rows whose state is not already idle.
     */
    private static final String WHERE_STATE_NOT_IDLE = "state" + "<>" + CloudContract.StateValues.STATE_IDLE.getValue();

    public static void resetTransaction(Uri uri){
    }

    /**
     * Sets state to idle, clears state_extra and the _transaction flag, and stores the result, its
     * text and the current time. The URI is always tagged as a sync-adapter call.
     */
    private static void updateTransaction(Uri uri, int result, String resultText, BatchOperation operation) {
        ContentValues contentValues = new ContentValues();
        contentValues.put("state", CloudContract.StateValues.STATE_IDLE.getValue());
        contentValues.put("state_extra", "");
        contentValues.put("_transaction", false);
        contentValues.put("transaction_result", result);
        contentValues.put("transaction_result_text", resultText);
        contentValues.put("transaction_date", System.currentTimeMillis());
        operation.add(ContentProviderOperation.newUpdate(buildUri(uri, true)).withValues(contentValues).withSelection(WHERE_STATE_NOT_IDLE, null).build());
    }

    public static void successTransaction(Uri uri, BatchOperation operation) {
        // Result 0 with null text records success.
        updateTransaction(uri, 0, null, operation);
    }

    public static void failTransaction(Uri uri, int result, String resultText, BatchOperation operation) {
        updateTransaction(uri, result, resultText, operation);
    }

}
