/*
 * Adds one thumbnail resource entry, keyed by this item's GUID, to a template bundle. When null is
 * passed it creates the bundle, and it returns whichever bundle it filled. The local path is built
 * by TaskPathResolver from the GUID and from the path that resourcePaths maps attr_thumbnail to.
 */
package com.renvivel.perfectlib.ph.template.idc;

import com.renvivel.common.concurrent.Threads;
import com.renvivel.perfectlib.ph.kernelctrl.networktaskmanager.ResourcePaths;
import com.renvivel.perfectlib.ph.kernelctrl.networktaskmanager.TaskPathResolver;
import com.renvivel.perfectlib.ph.template.ResourceEntry;
import com.renvivel.perfectlib.ph.template.TemplateUtils;

import java.util.Collections;

public final class ThumbnailItem {
    public static final ThumbnailItem INSTANCE = new ThumbnailItem();
    public final String attr_guid;
    public final String attr_thumbnail;

    private ThumbnailItem() {
        attr_guid = "";
        attr_thumbnail = "";
    }

    public final TemplateUtils.TemplateBundle addToTemplate(TemplateUtils.TemplateBundle bundle, ResourcePaths resourcePaths) {
        // Checked before the bundle is created or touched.
        Threads.assertWorkerThread();
        if (bundle == null) {
            bundle = new TemplateUtils.TemplateBundle();
        }
        //Fill thumbnail
        final String thumbnailLocalPath = TaskPathResolver.getLocalPath(attr_guid, resourcePaths.paths.get(attr_thumbnail));
        // Each call appends a new entry, so calling twice with the same bundle adds two entries
        // for this GUID.
        bundle.resourceEntries.add(new ResourceEntry(attr_guid, Collections.singletonList(thumbnailLocalPath), ""));

        return bundle;
    }

}
