/* Stand-in for CameraX (androidx.camera, not served on Maven Central): a fake front camera; see README. */
package androidx.camera.lifecycle;

import android.content.Context;

import androidx.camera.core.Camera;
import androidx.camera.core.CameraSelector;
import androidx.camera.core.FakeFrontCamera;
import androidx.camera.core.UseCase;
import androidx.concurrent.futures.CallbackToFutureAdapter;
import androidx.lifecycle.LifecycleOwner;

import com.google.common.util.concurrent.ListenableFuture;

import java.util.Arrays;
import java.util.LinkedHashSet;
import java.util.Objects;
import java.util.Set;

/** Binds use cases to the one fake camera; they stay bound until unbindAll. */
public final class ProcessCameraProvider {
    private static final ProcessCameraProvider INSTANCE = new ProcessCameraProvider();

    private final FakeFrontCamera camera = new FakeFrontCamera();
    private final Set<UseCase> bound = new LinkedHashSet<>();

    private ProcessCameraProvider() {
    }

    public static ListenableFuture<ProcessCameraProvider> getInstance(Context context) {
        return CallbackToFutureAdapter.getFuture(completer -> completer.set(INSTANCE));
    }

    public boolean isBound(UseCase useCase) {
        return bound.contains(useCase);
    }

    /**
     * The selector and the lifecycle state are ignored, so the fake camera opens at once, whereas
     * CameraX runs the camera only while the owner is started.
     */
    public Camera bindToLifecycle(LifecycleOwner lifecycleOwner, CameraSelector cameraSelector, UseCase... useCases) {
        Objects.requireNonNull(lifecycleOwner, "lifecycleOwner");
        bound.addAll(Arrays.asList(useCases));
        camera.open(useCases);
        return camera;
    }

    public void unbindAll() {
        camera.close(bound);
        bound.clear();
    }
}
