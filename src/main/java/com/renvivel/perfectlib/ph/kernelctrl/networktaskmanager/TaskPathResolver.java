package com.renvivel.perfectlib.ph.kernelctrl.networktaskmanager;

import com.renvivel.perfectlib.ph.template.idc.PatternEntry;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

/**
 * Where a file a template names is found: the folder its content was unpacked to, and its name.
 */
public final class TaskPathResolver {
    private final String folder;
    private final String name;

    public TaskPathResolver(String folder, String name) {
        this.folder = folder;
        this.name = name;
    }

    /**
     * The pattern's files (its thumbnail and images), by the name the template gives them.
     */
    public static Map<String, TaskPathResolver> resolve(PatternEntry pattern, String folder) {
        final Map<String, TaskPathResolver> paths = new HashMap<>();
        for (String file : pattern.files()) {
            paths.put(file, new TaskPathResolver(folder, file));
        }
        return paths;
    }

    /**
     * The local path of a file of the resource id, or "" when the file is unknown.
     */
    public static String getLocalPath(String id, TaskPathResolver resolver) {
        return resolver == null ? "" : new File(new File(resolver.folder, id), resolver.name).getPath();
    }
}
