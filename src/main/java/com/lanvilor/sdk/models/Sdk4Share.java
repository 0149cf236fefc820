package com.lanvilor.sdk.models;

public class Sdk4Share extends Sdk4Object {
    private String id;

    public String getId() {
        return id;
    }
}
