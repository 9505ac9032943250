/* Stand-in for the SDK's OpenGL helpers (there is no GL context here); see README. */
package com.renvivel.common.opengl;

/**
 * What the GL implementation supports.
 */
public final class GLInfo {
    /**
     * The largest texture side; a common minimum, as there is no GL to ask.
     */
    public static final int MAX_TEXTURE_SIZE = 4096;

    private GLInfo() {
    }
}
