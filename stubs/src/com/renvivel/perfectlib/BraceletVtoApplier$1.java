/* Stand-in for the SDK's bracelet applier on a HandCam (hand AR engine); see README. */
package com.renvivel.perfectlib;

import com.renvivel.perfectlib.ph.clflurry.ClflurryEvents;
import com.renvivel.thirdparty.io.reactivex.disposables.CompositeDisposable;

final class BraceletVtoApplier$1 extends BraceletVtoApplierImpl {
    BraceletVtoApplier$1(String name, CompositeDisposable taskDisposables, ClflurryEvents.ClflurrySource source, HandCam target) {
        super(name, taskDisposables, source, target);
    }
}
