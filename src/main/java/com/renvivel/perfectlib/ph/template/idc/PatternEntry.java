/*
 * Turns one pattern declared in a template into a Pattern row in a TemplateBundle and, when
 * resource paths are given, into a ResourceEntry of local file paths. files() collects the
 * non-empty thumbnail and image names. The five-argument parse maps each of those names to a local
 * path, while the four-argument form passes null and records only the pattern.
 */
package com.renvivel.perfectlib.ph.template.idc;

import android.text.TextUtils;

import com.renvivel.perfectlib.makeupcam.camera.YMKPrimitiveData;
import com.renvivel.perfectlib.ph.database.ymk.pattern.Pattern;
import com.renvivel.perfectlib.ph.kernelctrl.networktaskmanager.ResourcePaths;
import com.renvivel.perfectlib.ph.kernelctrl.networktaskmanager.TaskPathResolver;
import com.renvivel.perfectlib.ph.template.ResourceEntry;
import com.renvivel.perfectlib.ph.template.TemplateUtils;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

/**
 * A pattern a template declares: its guid, the pattern it draws and its files.
 */
public final class PatternEntry {
    public final String attr_guid;
    public final String attr_patternGuid;
    public final String attr_thumbnail;
    public final String attr_image;

    private PatternEntry() {
        attr_guid = "";
        attr_patternGuid = "";
        attr_thumbnail = "";
        attr_image = "";
    }

    /**
     * The names of the pattern's files that the template gives.
     */
    public List<String> files() {
        final List<String> files = new ArrayList<>();
        // The order is thumbnail, then image; null or empty names are dropped, so the list holds
        // zero to two names.
        for (String file : new String[]{attr_thumbnail, attr_image}) {
            if (!TextUtils.isEmpty(file)) {
                files.add(file);
            }
        }
        return files;
    }

    public void parse(TemplateUtils.TemplateBundle bundle, YMKPrimitiveData.SourceType type, String category, float version) throws JSONException {
        parse(bundle, type, category, version, null);
    }

    /**
     * Adds the pattern to the bundle, and with resource paths the local paths of its files.
     */
    public void parse(TemplateUtils.TemplateBundle bundle, YMKPrimitiveData.SourceType type, String category, float version, ResourcePaths resourcePaths) throws JSONException {
        // JSONObject.put throws JSONException for a NaN or infinite version, and parse passes it
        // on to the caller.
        final JSONObject extra = new JSONObject().put("patternGuid", attr_patternGuid).put("version", version);
        bundle.patterns.add(new Pattern(attr_guid, "", "", type.name(), 0, null, category, extra.toString(), null));
        if (resourcePaths != null) {
            final List<String> paths = new ArrayList<>();
            for (String file : files()) {
                // A name missing from resourcePaths.paths passes null to getLocalPath.
                paths.add(TaskPathResolver.getLocalPath(attr_guid, resourcePaths.paths.get(file)));
            }
            // The category becomes the entry's type, and the paths keep the order of files().
            bundle.resourceEntries.add(new ResourceEntry(attr_guid, paths, category));
        }
    }
}
