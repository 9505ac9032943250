package com.renvivel.perfectlib.ph.kernelctrl.networktaskmanager;

import java.util.Map;

/**
 * The files of downloaded content, by the name its template gives them.
 */
public final class ResourcePaths {
    public final Map<String, TaskPathResolver> paths;

    public ResourcePaths(Map<String, TaskPathResolver> paths) {
        this.paths = paths;
    }
}
