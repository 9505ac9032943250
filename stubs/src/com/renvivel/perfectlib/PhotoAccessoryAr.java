/* Stand-in for the photo accessory AR: necklaces on a still photo, drawn by the SDK's AR engine (native models); see README. */
package com.renvivel.perfectlib;

import android.graphics.Bitmap;

import com.renvivel.thirdparty.io.reactivex.disposables.CompositeDisposable;

import java.util.EnumSet;
import java.util.Set;
import java.util.function.Consumer;

/**
 * Holds the enabled functionalities and the tasks.
 */
public final class PhotoAccessoryAr implements AccessoryApplierTarget {
    final CompositeDisposable taskDisposables = new CompositeDisposable();
    final Set<Functionality> functionalities = EnumSet.noneOf(Functionality.class);
    Consumer<Bitmap> onPictureTakenListener;

    void enableFunctionality(Functionality functionality) {
        functionalities.add(functionality);
    }
}
