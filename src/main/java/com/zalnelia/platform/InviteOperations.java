/*
 * Static helpers for invite rows, marked deprecated and following the BatchOperation and
 * sync-adapter pattern of the other operation classes. Only removeInvite queues an operation; the
 * other methods build nothing onto the batch.
 */
package com.zalnelia.platform;

import android.content.ContentProviderOperation;
import android.content.ContentValues;
import android.net.Uri;

import com.lanvilor.sdk.models.Sdk4Member;

@Deprecated
public class InviteOperations {

    public static void insertInvite(String folderSourceId, Sdk4Member invite, boolean isSyncAdapter, BatchOperation operation) {
        ContentValues cv = new ContentValues();
    }

    public static void updateInvite(long inviteId, Sdk4Member invite, boolean isSyncAdapter, BatchOperation operation) {

        // The user id comes from the nested user when one is present; otherwise the member's value
        // is used.
        String userId = invite.getUser() != null ? invite.getUser().getId() : invite.getValue();
        updateInvite(inviteId, invite.getId(), userId, invite.getPermissions(), invite.getStatus(), isSyncAdapter, operation);
    }

    public static void updateInvite(long inviteId, String memberId, String userId, String permissions, String status, boolean isSyncAdapter, BatchOperation operation) {

        ContentValues cv = new ContentValues();
    }

    public static void removeInvite(long inviteId, boolean isSyncAdapter, BatchOperation operation) {
        // The target URI comes from getUri(inviteId) and is optionally tagged as a sync-adapter
        // call by OperationsHelper.
        operation.add(ContentProviderOperation.newDelete(OperationsHelper.buildUri(getUri(inviteId), isSyncAdapter)).build());
    }

    public static Uri getUri() {
        return null;
    }

    public static void insertCreatedInvite(String ownerId, String ownerName, String invitedId, String invitedName, boolean isSyncAdapter, BatchOperation operation) {
    }

    public static Uri getUri(long userInviteId) {
        return null;
    }
}
