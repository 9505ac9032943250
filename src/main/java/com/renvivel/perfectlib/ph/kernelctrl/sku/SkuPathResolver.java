package com.renvivel.perfectlib.ph.kernelctrl.sku;

import com.renvivel.common.PfCommons;
import com.renvivel.common.io.IO;
import com.renvivel.perfectlib.ph.database.ymk.sku.Sku;

import java.io.File;

/**
 * The folders a SKU's downloaded content is unpacked to.
 */
public final class SkuPathResolver {
    private SkuPathResolver() {
    }

    public enum FolderType {
        IMAGE_ZIP("image")
        ;

        final String name;

        FolderType(String name) {
            this.name = name;
        }
    }

    /**
     * The folder, with a trailing separator, e.g. ".../sku/<guid>/image/".
     */
    public static String getFolderPath(Sku sku, FolderType type) {
        final File skuFolder = new File(new File(PfCommons.getApplicationContext().getFilesDir(), "perfectlib/sku"), sku.getSkuGuid());
        return IO.makeDirPrefix(new File(skuFolder, type.name).getPath());
    }
}
