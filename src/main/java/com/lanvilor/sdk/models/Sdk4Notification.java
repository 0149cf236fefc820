package com.lanvilor.sdk.models;

import java.util.Date;

public class Sdk4Notification extends Sdk4Object {
    private String id;
    private String title;
    private String body;
    private String sender;
    private String status;
    private String type;
    private Date created;

    public String getId() {
        return id;
    }

    public String getTitle() {
        return title;
    }

    public String getBody() {
        return body;
    }

    public String getSender() {
        return sender;
    }

    public String getStatus() {
        return status;
    }

    public String getType() {
        return type;
    }

    public Date getCreated() {
        return created;
    }
}
