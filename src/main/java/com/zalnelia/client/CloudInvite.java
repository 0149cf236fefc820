/*
 * An invite record holding invite, folder and user ids, a permissions string and a raw status
 * string, with an enum that maps status strings to constants and back.
 */
package com.zalnelia.client;

public class CloudInvite extends CloudObject {
    private String inviteId;
    private String folderId;
    private String userId;
    private String permissions;
    private String status;

    public CloudInvite(){}

    public CloudInvite(String inviteId, String folderId, String userId, String permissions, String status) {
        this.inviteId = inviteId;
        this.folderId = folderId;
        this.userId = userId;
        this.permissions = permissions;
        this.status = status;
    }

    public String getInviteId() {
        return inviteId;
    }

    public String getFolderId() {
        return folderId;
    }

    public String getUserId() {
        return userId;
    }

    public String getPermissions() {
        return permissions;
    }

    public String getStatus() {
        return status;
    }

    public enum InviteStatus {
        INVITED,
        JOINED,
        CREATED,
        REMOVING;


        @Override
        public String toString() {
            // INVITED and JOINED give lower-case literals, while CREATED and REMOVING give the
            // capitalised STATUSES values, so each constant round-trips through fromString.
            return this == INVITED ? "invited" : this == JOINED ? "joined" :this ==  CREATED ?
                    STATUSES.CREATED : STATUSES.REMOVING;
        }

        public static InviteStatus fromString(String status) {
            // Matching is exact and case-sensitive, so anything unmatched, including null or
            // "created", falls through to REMOVING.
            return "invited".equals(status) ? INVITED : "joined".equals(status) ? JOINED :
                    STATUSES.CREATED.equals(status) ? CREATED : REMOVING;
        }
    }

    /**
     * Both toString and fromString read these, so the two directions use the same spellings for
     * CREATED and REMOVING.
     */
    public interface STATUSES {
        String CREATED = "Created";
        String REMOVING = "Removing";
    }


}
