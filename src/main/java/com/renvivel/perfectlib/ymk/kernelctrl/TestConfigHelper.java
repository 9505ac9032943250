package com.renvivel.perfectlib.ymk.kernelctrl;

import com.renvivel.common.PfCommons;
import com.renvivel.common.utility.Log;
import com.renvivel.perfectlib.makeupcam.camera.ColorLab32f;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.util.Properties;

/**
 * Values a tester puts in test_config.ini (a properties file in the app's external files folder)
 * to stand for what the engine measures.
 */
public final class TestConfigHelper {
    private static final TestConfigHelper INSTANCE = new TestConfigHelper();

    private TestConfigHelper() {
    }

    public static TestConfigHelper getInstance() {
        return INSTANCE;
    }

    /**
     * The skin tone from "shade_finder_lab=L,a,b", or null without one.
     */
    public ColorLab32f getShadeFinderLab() {
        final File file = new File(PfCommons.getApplicationContext().getExternalFilesDir(null), "test_config.ini");
        if (!file.exists()) {
            return null;
        }
        final Properties properties = new Properties();
        try (InputStream in = new FileInputStream(file)) {
            properties.load(in);
            final String value = properties.getProperty("shade_finder_lab");
            if (value == null) {
                return null;
            }
            final String[] lab = value.split(",");
            return new ColorLab32f(Float.parseFloat(lab[0].trim()), Float.parseFloat(lab[1].trim()), Float.parseFloat(lab[2].trim()));
        } catch (Throwable e) {
            Log.e("TestConfigHelper", "read test config failed", e);
            return null;
        }
    }
}
