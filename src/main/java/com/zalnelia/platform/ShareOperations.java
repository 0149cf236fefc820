/*
 * Deprecated set of static share entry points, each taking a share or its id, a commit-to-server
 * flag and the BatchOperation that ShareProcessor executes afterwards.
 */
package com.zalnelia.platform;

import com.lanvilor.sdk.models.Sdk4Share;

@Deprecated
public class ShareOperations {
    public static void insertShare(Sdk4Share share, boolean commitToServer, BatchOperation batchOperation) {

    }

    public static void updateShare(long id, Sdk4Share share, boolean commitToServer, BatchOperation batchOperation) {

    }

    public static void deleteShare(long id, boolean commitToServer, BatchOperation batchOperation) {

    }

    public static void setTransactionFinished(long id, int state, String stateExtra, BatchOperation batchOperation) {

    }

    public static void trimShares(String[] ids, boolean commitToServer, BatchOperation batchOperation) {

    }
}
