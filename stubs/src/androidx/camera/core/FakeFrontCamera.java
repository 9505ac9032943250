/* Stand-in for CameraX (androidx.camera, not served on Maven Central): a fake front camera; see README. */
package androidx.camera.core;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.util.Size;

import java.nio.ByteBuffer;
import java.util.Arrays;

/** The device's one camera: a front camera, sensor at 270 degrees, streaming 640x480 frames of one colour. Each bind shows one frame and hands one to analysis. */
public final class FakeFrontCamera implements Camera, CameraInfo {
    public static final Size RESOLUTION = new Size(640, 480);
    /** The frame colour as YUV (a light skin tone). */
    private static final int Y = 180, U = 110, V = 150;

    public void open(UseCase... useCases) {
        for (UseCase useCase : useCases) {
            if (useCase instanceof ImageAnalysis) {
                ((ImageAnalysis) useCase).attach(RESOLUTION);
                ((ImageAnalysis) useCase).deliver(frame());
            } else if (useCase instanceof Preview) {
                final Bitmap bitmap = Bitmap.createBitmap(RESOLUTION.getWidth(), RESOLUTION.getHeight(), Bitmap.Config.ARGB_8888);
                bitmap.eraseColor(Color.rgb(Math.min(255, (int) (Y + 1.402 * (V - 128))), (int) (Y - 0.344 * (U - 128) - 0.714 * (V - 128)), (int) (Y + 1.772 * (U - 128))));
                ((Preview) useCase).show(bitmap);
            }
        }
    }

    public void close(Iterable<UseCase> useCases) {
        for (UseCase useCase : useCases) {
            if (useCase instanceof ImageAnalysis) {
                ((ImageAnalysis) useCase).attach(null);
            } else if (useCase instanceof Preview) {
                ((Preview) useCase).show(null);
            }
        }
    }

    @Override
    public CameraInfo getCameraInfo() {
        return this;
    }

    @Override
    public int getSensorRotationDegrees() {
        // Fixed at 270 here, whereas CameraX reports the orientation of the device's real sensor.
        return 270;
    }

    private static ImageProxy frame() {
        final int width = RESOLUTION.getWidth(), height = RESOLUTION.getHeight();
        final ImageProxy.PlaneProxy[] planes = {plane(width, width * height, Y), plane(width / 2, width * height / 4, U), plane(width / 2, width * height / 4, V)};
        return new ImageProxy() {
            @Override
            public int getWidth() {
                return width;
            }

            @Override
            public int getHeight() {
                return height;
            }

            @Override
            public PlaneProxy[] getPlanes() {
                return planes;
            }

            // Does nothing here, whereas closing a CameraX ImageProxy releases its image so that
            // the camera can deliver more frames.
            @Override
            public void close() {
            }
        };
    }

    private static ImageProxy.PlaneProxy plane(int rowStride, int size, int value) {
        final byte[] bytes = new byte[size];
        Arrays.fill(bytes, (byte) value);
        return new ImageProxy.PlaneProxy() {
            @Override
            public int getRowStride() {
                return rowStride;
            }

            @Override
            public int getPixelStride() {
                return 1;
            }

            @Override
            public ByteBuffer getBuffer() {
                return ByteBuffer.wrap(bytes);
            }
        };
    }
}
