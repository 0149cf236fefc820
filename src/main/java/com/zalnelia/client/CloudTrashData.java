package com.zalnelia.client;

/**
 * One trash row: data is the trashed item's id, info the id it belongs to (e.g. the folder of a
 * trashed file).
 */
public class CloudTrashData {
    private final String data;
    private final String info;

    /**
     * Neither field is checked for null; toString then prints "null".
     */
    public CloudTrashData(String data, String info) {
        this.data = data;
        this.info = info;
    }

    public String getData() {
        return data;
    }

    public String getInfo() {
        return info;
    }

    @Override
    public String toString() {
        return "CloudTrashData{data=" + data + ", info=" + info + "}";
    }
}
