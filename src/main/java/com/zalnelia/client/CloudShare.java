/*
 * Holds the metadata of a share entry. The full constructor hands id, list index and parent id to
 * CloudObject and stores the other five values, which can only be read afterwards.
 */
package com.zalnelia.client;

import java.util.Date;

public class CloudShare extends CloudObject {
    private String name;
    private String type;
    private Date created;
    private String permissions;
    private String contentId;

    /**
     * Leaves all five share fields null, and the class offers no setters for them.
     */
    public CloudShare() { }

    public CloudShare(final String id, final int indexInList, final String parentId, final String name,
                      final String type, final Date created, final String permissions, final String contentId) {
        super(id, indexInList, parentId);
        this.name = name;
        this.type = type;
        this.created = created;
        this.permissions = permissions;
        this.contentId = contentId;
    }

    public String getName() {
        return name;
    }

    public String getType() {
        return type;
    }

    public Date getCreated() {
        return created;
    }

    public String getPermissions() {
        return permissions;
    }

    public String getContentId() {
        return contentId;
    }
}
