/*
 * Plain row object for one client setting. storeKey and createdOn each have alias setters for
 * callers that use other names, and every setter for a field overwrites the same value.
 */
package com.soldevia.rdm.security.core.data.entity;

/** A CLIENT_SETTINGS row: one setting by its key. */
public class ClientSettingEntity {
    private int id;
    /**
     * Written by both setStoreKey and setKey.
     */
    private String storeKey;
    private String value;
    /**
     * Written alike by setCreatedOn, setTimestamp and setUpdatedTime, so the row keeps one time
     * and cannot hold a creation time and an update time separately.
     */
    private long createdOn;

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public String getStoreKey() {
        return storeKey;
    }

    public void setStoreKey(String storeKey) {
        this.storeKey = storeKey;
    }

    public String getValue() {
        return value;
    }

    public void setValue(String value) {
        this.value = value;
    }

    public long getCreatedOn() {
        return createdOn;
    }

    public void setCreatedOn(long createdOn) {
        this.createdOn = createdOn;
    }

    /** The key, under the stores' name. */
    public void setKey(String value) {
        this.storeKey = value;
    }

    /** The time it was stored, under SqlLiteDBHandler's name. */
    public void setTimestamp(long value) {
        this.createdOn = value;
    }

    /** The time it was stored, under ClientSettingsStore's name. */
    public void setUpdatedTime(long value) {
        this.createdOn = value;
    }
}
