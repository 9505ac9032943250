/*
 * Builds a JSON object whose keys are the name of every LocaleEnum constant, each mapped to an
 * empty string, for callers to fill in.
 */
package com.renvivel.perfectlib.ph.template;

import com.renvivel.perfectlib.makeupcam.template.TemplateConsts;

import org.json.JSONException;
import org.json.JSONObject;

public final class LocalizedNames {
    private LocalizedNames() {
    }

    /**
     * Starts a names object with an empty name for every language.
     */
    public static final class JsonBuilder {
        public JSONObject build() {
            final JSONObject json = new JSONObject();
            try {
                for (TemplateConsts.LocaleEnum locale : TemplateConsts.LocaleEnum.values()) {
                    json.put(locale.name(), "");
                }
            } catch (JSONException e) {
                // put throws only for a null key or a non-finite number, and neither can occur
                // here, so the checked exception is rethrown unchecked.
                throw new IllegalStateException(e);
            }
            return json;
        }
    }
}
