/* Stand-in for CameraX (androidx.camera, not served on Maven Central): a fake front camera; see README. */
package androidx.camera.camera2;

import androidx.camera.core.CameraXConfig;

public final class Camera2Config {
    private Camera2Config() {
    }

    public static CameraXConfig defaultConfig() {
        return new CameraXConfig();
    }
}
