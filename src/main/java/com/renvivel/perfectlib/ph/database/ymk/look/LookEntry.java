/*
 * A plain holder for one look's guid, type, category, thumbnail, name, description and extra info.
 */
package com.renvivel.perfectlib.ph.database.ymk.look;

/**
 * A look in a look category.
 */
public final class LookEntry {
    public final String lookGuid;
    public final String lookType;
    public final String category;
    public final String thumbnail;
    public final String name;
    public final String description;
    public final String extraInfo;

    /**
     * Stores every argument as given, with no check for null or empty values.
     */
    public LookEntry(String lookGuid, String lookType, String category, String thumbnail, String name, String description, String extraInfo) {
        this.lookGuid = lookGuid;
        this.lookType = lookType;
        this.category = category;
        this.thumbnail = thumbnail;
        this.name = name;
        this.description = description;
        this.extraInfo = extraInfo;
    }
}
