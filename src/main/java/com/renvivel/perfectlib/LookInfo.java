package com.renvivel.perfectlib;

import com.renvivel.perfectlib.makeupcam.camera.YMKPrimitiveData;
import com.renvivel.perfectlib.ph.database.ymk.makeup.MakeupMetadata;

import java.util.Map;

/**
 * A downloaded look as a look list shows it.
 */
public final class LookInfo {
    private final String guid;
    private final long lastModified;
    private final boolean isValid;

    /**
     * The look is null when it is not (fully) downloaded; the map is the handler's looks, which
     * it keeps the valid ones in. A look list shows no images, so the image source is not kept.
     */
    LookInfo(Map<String, YMKPrimitiveData.Look> looks, MakeupMetadata metadata, YMKPrimitiveData.Look look, Configuration.ImageSource imageSource) {
        guid = metadata.getGuid();
        lastModified = metadata.getLastModified();
        isValid = look != null && looks.containsKey(guid);
    }

    public String getGuid() {
        return guid;
    }

    public long getLastModified() {
        return lastModified;
    }

    /**
     * Whether the look can be applied.
     */
    public boolean isValid() {
        return isValid;
    }
}
