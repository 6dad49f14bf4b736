/*
 * Column name constants for the sketch table that SketchProvider creates, migrates and queries;
 * _ID comes from BaseColumns. The private constructor stops instantiation, so the class only holds
 * constants.
 */
package com.bralelio.appimage.provider;

import android.provider.BaseColumns;

public final class SketchColumns implements BaseColumns {

    /**
     * Set to the current time by SketchProvider.insert when the caller leaves it out.
     */
    public static final String CREATED_DATE = "created";

    public static final String MODIFIED_DATE = "modified";
    
    public static final String DELETED = "deleted";
    
    public static final String UUID = "uuid";
    
    public static final String VERSION = "version";
    
    public static final String SYNCED_DATE = "synced_date";
    
    public static final String COLLAB_ID = "collab_id";
    
    public static final String PUBLISH_DATE = "publish_date";
    
    public static final String PARENT_ID = "parent_id";
    
    public static final String ORIGINAL_ID = "original_id";
    
    public static final String OWNER = "owner";
    
    /**
     * A value of 1 marks a collaboration row kept after the version 7 upgrade.
     */
    public static final String LEGACY = "legacy";
    
    
    private SketchColumns() {
    }
}
