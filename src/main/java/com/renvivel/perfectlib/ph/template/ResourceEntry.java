package com.renvivel.perfectlib.ph.template;

import java.util.List;

/**
 * A resource of a template: its id, the local paths of its files and the effect type it serves.
 */
public final class ResourceEntry {
    public final String id;
    public final List<String> paths;
    public final String type;

    public ResourceEntry(String id, List<String> paths, String type) {
        this.id = id;
        this.paths = paths;
        this.type = type;
    }
}
