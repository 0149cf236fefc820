package com.zalnelia.provider.colums;

public interface SyncColumns {

    /**
     * Column containing source id
     */
    String SOURCE_ID = "source_id";
    /**
     * Transaction column
     */
    String TRANSACTION = "_transaction";

    /**
     * Column with the transaction result
     */
    String TRANSACTION_RESULT = "transaction_result";

    /**
     * Column with the transaction result text
     */
    String TRANSACTION_RESULT_TEXT = "transaction_result_text";


    /**
     * Column with the transaction date
     */
    String TRANSACTION_DATE = "transaction_date";

    /**
     * Holds the integer id from CloudContract.StateValues; unknown values read back as idle.
     */
    String STATE = "state";

    String STATE_EXTRA = "state_extra";

}
