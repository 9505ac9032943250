package com.renvivel.perfectlib.ph.template;

import android.content.ContentValues;

import org.json.JSONArray;

import java.util.List;

/**
 * An element and the ids that refer to it, as the ReferenceElementInfo table stores it.
 */
public final class ReferenceElement {
    private final String id;
    private final List<String> referencedIds;

    public ReferenceElement(String id, List<String> referencedIds) {
        this.id = id;
        this.referencedIds = referencedIds;
    }

    public String getId() {
        return id;
    }

    public List<String> getReferencedIds() {
        return referencedIds;
    }

    /**
     * The referenced ids are stored as one JSON array.
     */
    public ContentValues toContentValues() {
        final ContentValues values = new ContentValues();
        values.put("Id", id);
        values.put("ReferencedIds", new JSONArray(referencedIds).toString());
        return values;
    }
}
