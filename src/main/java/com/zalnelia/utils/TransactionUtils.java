package com.zalnelia.utils;

import java.net.HttpURLConnection;

public class TransactionUtils {

    // server errors (5xx and above) map to 2, everything else to 1
    public static int resolveTransactionResult(final int responseStatus) {
        // Any status of 500 or more gives 2; every other status, client errors included, gives 1.
        return responseStatus >= HttpURLConnection.HTTP_INTERNAL_ERROR ? 2 : 1;
    }
}
