package com.renvivel.perfectlib.core;

import android.content.Context;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Where an engine model file is. The engine reads files, so a model in the app's assets is
 * copied out to a folder of the app first.
 */
public final class VenusModel {
    private VenusModel() {
    }

    /**
     * A model in the app's assets.
     */
    public static final class Assets {
        final String fileName;

        public Assets(String fileName) {
            this.fileName = fileName;
        }

        /**
         * The file named prefix + version + suffix, e.g. ("YMK_Venus_", ".mnn", "2") is
         * YMK_Venus_2.mnn.
         */
        public Assets(String prefix, String suffix, String version) {
            this(prefix + version + suffix);
        }

        public static String getExternalFolder(Context context) {
            return new File(context.getFilesDir(), "venus_models").getAbsolutePath();
        }

        /**
         * The model's copied file; throws when the assets have no such model.
         */
        public static String getPath(Context context, String folder, Assets model) {
            final File file = new File(getExternalFolder(context), model.fileName);
            if (!file.exists()) {
                file.getParentFile().mkdirs();
                try (InputStream in = context.getAssets().open(folder + "/" + model.fileName); OutputStream out = new FileOutputStream(file)) {
                    final byte[] buffer = new byte[8192];
                    for (int n; (n = in.read(buffer)) > 0; ) {
                        out.write(buffer, 0, n);
                    }
                } catch (IOException e) {
                    file.delete();
                    throw new IllegalStateException("model " + model.fileName + " can't be copied from assets/" + folder, e);
                }
            }
            return file.getAbsolutePath();
        }

        /**
         * As getPath, or "" when the assets have no such model.
         */
        public static String getPathIfExist(Context context, String folder, Assets model) {
            try {
                return getPath(context, folder, model);
            } catch (IllegalStateException e) {
                return "";
            }
        }
    }

    /**
     * A model in a folder of files.
     */
    public static final class Files {
        final String fileName;

        public Files(String fileName) {
            this.fileName = fileName;
        }

        public static String getPath(String folder, Files model) {
            return new File(folder, model.fileName).getAbsolutePath();
        }

        /**
         * As getPath, or "" when there is no such file.
         */
        public static String getPathIfExist(String folder, Files model) {
            final File file = new File(folder, model.fileName);
            return file.exists() ? file.getAbsolutePath() : "";
        }
    }
}
