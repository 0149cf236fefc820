package com.zalnelia;

import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;

import com.zalnelia.utils.Log;
import com.zalnelia.utils.ObjectUtils;
import com.zalnelia.utils.StringUtils;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;

/**
 * The items a user selected, files and folders apart, each known by its parent and source id.
 * It travels in intents and arguments as a Parcelable, and in sync requests as JSON in a Bundle.
 */
public class SelectedItems implements Parcelable {
    private static final String TAG = "SelectedItems";
    private static final String EXTRA_SELECTED_ITEMS_JSON = "selected_items_json";
    private static final String JSON_FILES = "files";
    private static final String JSON_FOLDERS = "folders";
    private static final String JSON_PARENT_ID = "parent_id";
    private static final String JSON_SOURCE_ID = "source_id";

    /**
     * Sets: adding the same parent and source id twice keeps one entry. Files and folders are held
     * apart, so the same pair may be in both.
     */
    private final HashSet<ItemInfo> fileItems = new HashSet<>();
    private final HashSet<ItemInfo> folderItems = new HashSet<>();

    public static class ItemInfo {
        private final String parentId;
        private final String sourceId;

        public ItemInfo(String parentId, String sourceId) {
            this.parentId = parentId;
            this.sourceId = sourceId;
        }

        public String getParentId() {
            return parentId;
        }

        public String getSourceId() {
            return sourceId;
        }

        @Override
        public boolean equals(Object obj) {
            // Equal when both the parent and the source id match. hashCode uses the same pair,
            // which HashSet needs.
            return ObjectUtils.equals(this, obj, (a, b) -> StringUtils.equals(a.parentId, b.parentId)
                    && StringUtils.equals(a.sourceId, b.sourceId));
        }

        @Override
        public int hashCode() {
            return ObjectUtils.getHashCodeInt(parentId, sourceId);
        }
    }

    public SelectedItems() {
    }

    /**
     * Copies the entries into new sets. ItemInfo fields are final, so sharing them doesn't tie the
     * copies together.
     */
    public SelectedItems(SelectedItems other) {
        fileItems.addAll(other.fileItems);
        folderItems.addAll(other.folderItems);
    }

    public SelectedItems copy() {
        return new SelectedItems(this);
    }

    private HashSet<ItemInfo> items(boolean isFile) {
        return isFile ? fileItems : folderItems;
    }

    public void addSelection(String parentId, String sourceId, boolean isFile) {
        addSelection(new ItemInfo(parentId, sourceId), isFile);
    }

    public void addSelection(ItemInfo itemInfo, boolean isFile) {
        items(isFile).add(itemInfo);
    }

    public void addSelection(Collection<ItemInfo> itemInfos, boolean isFile) {
        items(isFile).addAll(itemInfos);
    }

    public boolean isSelected(String parentId, String sourceId, boolean isFile) {
        return items(isFile).contains(new ItemInfo(parentId, sourceId));
    }

    /**
     * remove reports whether the item was there: a present item is dropped, an absent one is
     * added.
     */
    public void toggleSelection(String parentId, String sourceId, boolean isFile) {
        ItemInfo itemInfo = new ItemInfo(parentId, sourceId);
        if (!items(isFile).remove(itemInfo)) {
            items(isFile).add(itemInfo);
        }
    }

    /**
     * The live set is returned, so changes through it change this selection.
     */
    public HashSet<ItemInfo> getFileItems() {
        return fileItems;
    }

    public HashSet<ItemInfo> getFolderItems() {
        return folderItems;
    }

    /**
     * File source ids only. A source id selected under two parents appears twice.
     */
    public Collection<String> getFileSourceIds() {
        ArrayList<String> sourceIds = new ArrayList<>(fileItems.size());
        for (ItemInfo itemInfo : fileItems) {
            sourceIds.add(itemInfo.getSourceId());
        }
        return sourceIds;
    }

    public int size() {
        return fileItems.size() + folderItems.size();
    }

    public boolean isEmpty() {
        return size() == 0;
    }

    public void clear() {
        fileItems.clear();
        folderItems.clear();
    }

    //JSON===========================================================================================

    public void putToBundleAsJSON(Bundle bundle) {
        try {
            JSONObject json = new JSONObject();
            json.put(JSON_FILES, toJson(fileItems));
            json.put(JSON_FOLDERS, toJson(folderItems));
            bundle.putString(EXTRA_SELECTED_ITEMS_JSON, json.toString());
        } catch (JSONException e) {
            Log.e(TAG, e);
        }
    }

    /**
     * Reads what putToBundleAsJSON wrote; a bundle without it gives an empty selection.
     */
    public static SelectedItems fromBundleWithJSON(Bundle bundle) {
        SelectedItems result = new SelectedItems();
        String json = bundle.getString(EXTRA_SELECTED_ITEMS_JSON);
        if (!StringUtils.isEmpty(json)) {
            try {
                JSONObject object = new JSONObject(json);
                // optJSONArray gives null for a missing key, and fromJson reads that as no items.
                fromJson(object.optJSONArray(JSON_FILES), result.fileItems);
                fromJson(object.optJSONArray(JSON_FOLDERS), result.folderItems);
            } catch (JSONException e) {
                Log.e(TAG, e);
            }
        }
        return result;
    }

    private static JSONArray toJson(Collection<ItemInfo> items) throws JSONException {
        JSONArray array = new JSONArray();
        for (ItemInfo item : items) {
            JSONObject object = new JSONObject();
            // JSONObject.put with a null value removes the key, so a null parent is left out. A
            // null source id is left out the same way, and getString throws when it is read back.
            object.put(JSON_PARENT_ID, item.parentId);
            object.put(JSON_SOURCE_ID, item.sourceId);
            array.put(object);
        }
        return array;
    }

    private static void fromJson(JSONArray array, Collection<ItemInfo> items) throws JSONException {
        // A null array reads as no items.
        for (int i = 0; array != null && i < array.length(); i++) {
            JSONObject object = array.getJSONObject(i);
            // A null parent is not written to JSON, so a missing key reads back as null.
            items.add(new ItemInfo(object.has(JSON_PARENT_ID) ? object.getString(JSON_PARENT_ID) : null,
                    object.getString(JSON_SOURCE_ID)));
        }
    }

    //PARCELABLE=====================================================================================

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Files are written before folders, the order createFromParcel reads them in.
        writeItems(dest, fileItems);
        writeItems(dest, folderItems);
    }

    private static void writeItems(Parcel dest, Collection<ItemInfo> items) {
        // The count comes first, so readItems knows how many pairs follow.
        dest.writeInt(items.size());
        for (ItemInfo item : items) {
            dest.writeString(item.parentId);
            dest.writeString(item.sourceId);
        }
    }

    private static void readItems(Parcel in, Collection<ItemInfo> items) {
        // A zero or negative count reads nothing.
        for (int i = in.readInt(); i > 0; i--) {
            // Parent is read before source because Java evaluates arguments left to right,
            // matching writeItems.
            items.add(new ItemInfo(in.readString(), in.readString()));
        }
    }

    public static final Creator<SelectedItems> CREATOR = new Creator<SelectedItems>() {
        @Override
        public SelectedItems createFromParcel(Parcel in) {
            SelectedItems result = new SelectedItems();
            readItems(in, result.fileItems);
            readItems(in, result.folderItems);
            return result;
        }

        @Override
        public SelectedItems[] newArray(int size) {
            return new SelectedItems[size];
        }
    };
}
