package com.lanvilor.sdk.models;

/**
 * Folder member (an invitation); value is the invited address while no user is attached.
 */
public class Sdk4Member extends Sdk4Object {
    private String id;
    private String permissions;
    private String status;
    private String value;
    private Sdk4User user;

    public String getId() {
        return id;
    }

    public String getPermissions() {
        return permissions;
    }

    public String getStatus() {
        return status;
    }

    public String getValue() {
        return value;
    }

    public Sdk4User getUser() {
        return user;
    }
}
