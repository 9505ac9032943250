package com.renvivel.common;

/**
 * Where the app's native libraries are installed.
 */
public final class PfCommonsJni {
    private PfCommonsJni() {
    }

    public static String getNativeLibraryPath() {
        return PfCommons.getApplicationContext().getApplicationInfo().nativeLibraryDir;
    }
}
