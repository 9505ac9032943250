/* Stand-in for CameraX (androidx.camera, not served on Maven Central): a fake front camera; see README. */
package androidx.camera.core;

import java.nio.ByteBuffer;

/** A YUV_420_888 frame: planes Y, U, V. */
public interface ImageProxy extends AutoCloseable {
    interface PlaneProxy {
        int getRowStride();

        int getPixelStride();

        ByteBuffer getBuffer();
    }

    int getWidth();

    int getHeight();

    PlaneProxy[] getPlanes();

    @Override
    void close();
}
