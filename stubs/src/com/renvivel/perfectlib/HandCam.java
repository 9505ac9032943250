/* Stand-in for the hand camera: a camera view that tracks hands, drawn by the SDK's hand AR engine (native models); see README. */
package com.renvivel.perfectlib;

import android.graphics.Bitmap;

import com.renvivel.thirdparty.io.reactivex.disposables.CompositeDisposable;

import java.util.EnumSet;
import java.util.Set;
import java.util.function.Consumer;

/**
 * Holds the enabled functionalities and the tasks; loading a 3D object does nothing.
 */
public final class HandCam implements HandApplierTarget {
    final CompositeDisposable taskDisposables = new CompositeDisposable();
    final HandEngineCtrl handEngineCtrl = new HandEngineCtrl();
    final Set<Functionality> functionalities = EnumSet.noneOf(Functionality.class);
    Consumer<Bitmap> onPictureTakenListener;

    void enableFunctionality(Functionality functionality) {
        functionalities.add(functionality);
    }

    Runnable loadWrist3dObject(String object3d, boolean isWatch, int index, int maxCount) {
        return () -> {
        };
    }

    Runnable loadRing3dObject(String object3d, int index, int positionIndex) {
        return () -> {
        };
    }

    void assertNotReleased() {
        if (taskDisposables.isDisposed()) {
            throw new IllegalStateException("HandCam is released.");
        }
    }

    void validateState() {
        assertNotReleased();
    }
}
