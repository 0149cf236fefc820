/*
 * Keeps the upload service's tuning values in memory: maximum segment size, progress-report step,
 * the overall and per-category limits on active uploads, and per-category pause flags and display
 * names. The constructor loads them from a private SharedPreferences file, with numbers stored as
 * ints and the per-category map stored as one JSON string written and read with Gson. Setters
 * change only memory, except setPaused, which saves at once; other changes persist when
 * savePreferences is called. Most accessors synchronize on the instance so threads can share one
 * UploadConfig.
 */
package com.lanvilor.sdk.upload;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

import com.google.gson.Gson;

import java.io.Serializable;
import java.util.HashMap;

public class UploadConfig {

    private static final String PREFERENCES_NAME = "4shared.upload.service";

    private static final String PREF_MAX_SEGMENT_SIZE_NAME = "segment.size.max";
    private static final String PREF_UPDATE_PROGRESS_DELTA_NAME = "progress.update.delta";
    private static final String PREF_MAX_ACTIVE_ALL_UPLOADS_NAME = "uploads.active.max.all";
    private static final String PREF_MAX_ACTIVE_UPLOADS_BY_TYPE_DEF_NAME = "uploads.active.max.type.default";

    /**
     * Defaults used when a key is missing and by reset; 32 * 1024 * 1024 is 33,554,432 bytes and
     * 512 * 1024 is 524,288 bytes.
     */
    private static int DEF_MAX_SEGMENT_SIZE = 32 * 1024 * 1024; // 32 MB
    private static int DEF_UPDATE_PROGRESS_DELTA = 512 * 1024; // 512 KB
    private static int DEF_MAX_ACTIVE_ALL_UPLOADS = 1;
    private static int DEF_MAX_ACTIVE_UPLOADS_BY_TYPE = 1;

    /**
     * Key under which the whole per-category map is stored as JSON.
     */
    private static final String PREF_MAX_ACTIVE_UPLOADS_BY_TYPE_NAME = "uploads.active.max.type";

    /**
     * These public fields hold the live values; the synchronized getters and setters lock the
     * instance around them, while direct field access does not.
     */
    public int mMaxSegmentSize = DEF_MAX_SEGMENT_SIZE;
    public int mUpdateProgressDelta = DEF_UPDATE_PROGRESS_DELTA;
    public int mMaxActiveAllUploads = DEF_MAX_ACTIVE_ALL_UPLOADS;
    public int mMaxActiveUploadsByTypeDef = DEF_MAX_ACTIVE_UPLOADS_BY_TYPE;
    public UploadsCfg mUploadsCfg = new UploadsCfg();

    private final SharedPreferences mPreferences;

    public UploadConfig(Context context) {
        mPreferences = context.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
        loadPreferences();
    }

    /**
     * Each number falls back to its default when its key is absent. The map is replaced by the
     * parsed JSON, or emptied in place when nothing is stored, so in-memory changes made since the
     * last save are discarded.
     */
    public synchronized void loadPreferences() {
        mMaxSegmentSize = mPreferences.getInt(PREF_MAX_SEGMENT_SIZE_NAME, DEF_MAX_SEGMENT_SIZE);
        mUpdateProgressDelta = mPreferences.getInt(PREF_UPDATE_PROGRESS_DELTA_NAME, DEF_UPDATE_PROGRESS_DELTA);
        mMaxActiveAllUploads = mPreferences.getInt(PREF_MAX_ACTIVE_ALL_UPLOADS_NAME, DEF_MAX_ACTIVE_ALL_UPLOADS);
        mMaxActiveUploadsByTypeDef = mPreferences.getInt(PREF_MAX_ACTIVE_UPLOADS_BY_TYPE_DEF_NAME, DEF_MAX_ACTIVE_UPLOADS_BY_TYPE);

        final String valueString = mPreferences.getString(PREF_MAX_ACTIVE_UPLOADS_BY_TYPE_NAME, null);
        if (!TextUtils.isEmpty(valueString)) {
            mUploadsCfg = new Gson().fromJson(valueString, UploadsCfg.class);
        } else {
            mUploadsCfg.clear();
        }
    }

    /**
     * Writes all five values in one edit; apply commits them to memory at once and to disk
     * asynchronously.
     */
    public synchronized void savePreferences() {
        SharedPreferences.Editor editor = mPreferences.edit();

        editor.putInt(PREF_MAX_SEGMENT_SIZE_NAME, mMaxSegmentSize);
        editor.putInt(PREF_UPDATE_PROGRESS_DELTA_NAME, mUpdateProgressDelta);
        editor.putInt(PREF_MAX_ACTIVE_ALL_UPLOADS_NAME, mMaxActiveAllUploads);
        editor.putInt(PREF_MAX_ACTIVE_UPLOADS_BY_TYPE_DEF_NAME, mMaxActiveUploadsByTypeDef);
        editor.putString(PREF_MAX_ACTIVE_UPLOADS_BY_TYPE_NAME, new Gson().toJson(mUploadsCfg));

        editor.apply();
    }

    /**
     * Restores segment size, progress step and the overall limit to their defaults and empties the
     * per-category map, dropping pause flags and names; nothing is written to preferences here.
     */
    public synchronized void reset() {
        mMaxSegmentSize = DEF_MAX_SEGMENT_SIZE;
        mUpdateProgressDelta = DEF_UPDATE_PROGRESS_DELTA;
        mMaxActiveAllUploads = DEF_MAX_ACTIVE_ALL_UPLOADS;
        mUploadsCfg.clear();
    }

    public synchronized int getMaxSegmentSize() {
        return mMaxSegmentSize;
    }

    public synchronized void setMaxSegmentSize(int maxSegmentSize) {
        this.mMaxSegmentSize = maxSegmentSize;
    }

    public int getUpdateProgressDelta() {
        return mUpdateProgressDelta;
    }

    public synchronized void setUpdateProgressDelta(int updateProgressDelta) {
        this.mUpdateProgressDelta = updateProgressDelta;
    }

    /**
     * A category's own limit is used only when it is above zero, otherwise the shared default
     * applies. Example: with the default at 1, a category set to 3 gives 3, while one set to 0 or
     * never configured gives 1.
     */
    public synchronized int getMaxActiveUploadsByType(final String category) {
        int result = -1;

        UploadTypeCfg uploadTypeCfg = mUploadsCfg.get(category);
        if (uploadTypeCfg != null && uploadTypeCfg.getMaxActiveUploads() > 0) {
            result = uploadTypeCfg.getMaxActiveUploads();
        } else {
            result = getMaxActiveUploadsByTypeDef();
        }

        return result;
    }

    /**
     * Creates the category entry when missing; a value of zero or less leaves
     * getMaxActiveUploadsByType on the default.
     */
    public synchronized void setMaxActiveUploadsByType(final String category, final int maxActiveUploads) {
        UploadTypeCfg uploadTypeCfg = mUploadsCfg.get(category);
        if (uploadTypeCfg != null) {
            uploadTypeCfg.setMaxActiveUploads(maxActiveUploads);
        } else {
            uploadTypeCfg = new UploadTypeCfg();
            uploadTypeCfg.setMaxActiveUploads(maxActiveUploads);
            mUploadsCfg.put(category, uploadTypeCfg);
        }
    }

    /**
     * Falls back to the category key itself when there is no entry or its name is empty.
     */
    public synchronized String getLocalizedNameByType(final String category) {
        String result = category;
        UploadTypeCfg uploadTypeCfg = mUploadsCfg.get(category);
        if (uploadTypeCfg != null && !TextUtils.isEmpty(uploadTypeCfg.getLocalizedName())) {
            result = uploadTypeCfg.getLocalizedName();
        }

        return result;
    }

    /**
     * Creates the entry when missing, so the name is stored for new and existing categories alike.
     */
    public synchronized void setLocalizedNameByType(final String category, String localizedName) {
        UploadTypeCfg uploadTypeCfg = mUploadsCfg.get(category);
        if (uploadTypeCfg == null) {
            uploadTypeCfg = new UploadTypeCfg();
            uploadTypeCfg.setLocalizedName(localizedName);
            mUploadsCfg.put(category, uploadTypeCfg);
        }

        uploadTypeCfg.setLocalizedName(localizedName);
    }

    /**
     * Unknown categories count as not paused.
     */
    public synchronized boolean isPaused(final String category) {
        UploadTypeCfg uploadTypeCfg = mUploadsCfg.get(category);

        return uploadTypeCfg != null && uploadTypeCfg.isPaused();
    }

    /**
     * Saves all settings right away, so the pause state is persisted without a separate
     * savePreferences call.
     */
    public synchronized void setPaused(final String category, final boolean paused) {
        UploadTypeCfg uploadTypeCfg = mUploadsCfg.get(category);
        if (uploadTypeCfg != null) {
            uploadTypeCfg.setPaused(paused);
        } else {
            uploadTypeCfg = new UploadTypeCfg();
            uploadTypeCfg.setPaused(paused);
            mUploadsCfg.put(category, uploadTypeCfg);
        }

        savePreferences();
    }

    public synchronized int getMaxActiveAllUploads() {
        return mMaxActiveAllUploads;
    }

    public synchronized void setMaxActiveAllUploads(int maxActiveAllUploads) {
        this.mMaxActiveAllUploads = maxActiveAllUploads;
    }

    public synchronized int getMaxActiveUploadsByTypeDef() {
        return mMaxActiveUploadsByTypeDef;
    }

    public synchronized void setMaxActiveUploadsByTypeDef(int maxActiveUploadsByTypeDef) {
        this.mMaxActiveUploadsByTypeDef = maxActiveUploadsByTypeDef;
    }

    /**
     * A concrete subclass lets Gson read the value type from its generic superclass, so fromJson
     * with UploadsCfg.class builds UploadTypeCfg entries.
     */
    private static class UploadsCfg extends HashMap<String, UploadTypeCfg>{
    }

    /**
     * Settings for one category; a new entry has limit 0, which makes the shared default apply, is
     * not paused, and has an empty name, which makes the category key show instead.
     */
    public class UploadTypeCfg implements Serializable {
        private int mMaxActiveUploads = 0;
        private boolean mPaused = false;
        private String mLocalizedName = "";

        public int getMaxActiveUploads() {
            return mMaxActiveUploads;
        }

        public void setMaxActiveUploads(int maxActiveUploads) {
            this.mMaxActiveUploads = maxActiveUploads;
        }

        public boolean isPaused() {
            return mPaused;
        }

        public void setPaused(boolean paused) {
            this.mPaused = paused;
        }

        public void setLocalizedName(String localizedName) {
            this.mLocalizedName = localizedName;
        }

        public String getLocalizedName() {
            return mLocalizedName;
        }
    }

}
