package com.renvivel.perfectlib.makeupcam.template;

import com.renvivel.perfectlib.ph.template.LocalizedNames;

import org.json.JSONObject;

/**
 * A text in the template's languages; a new one is empty in each of them.
 */
public final class LocalizedString {
    public JSONObject toJSON() {
        return new LocalizedNames.JsonBuilder().build();
    }
}
