/* Stand-in for CameraX (androidx.camera, not served on Maven Central): a fake front camera; see README. */
package androidx.camera.core;

public interface Camera {
    CameraInfo getCameraInfo();
}
