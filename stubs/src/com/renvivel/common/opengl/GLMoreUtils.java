/* Stand-in for the SDK's OpenGL helpers (there is no GL context here); see README. */
package com.renvivel.common.opengl;

/**
 * GL helpers; there are no GL errors to report here.
 */
public final class GLMoreUtils {
    private GLMoreUtils() {
    }

    public static String getErrorString(int error) {
        return "0x" + Integer.toHexString(error);
    }

    public static void reportErrors(String operation) {
    }
}
