/* Stand-in for the SDK's accessory applier on a AccessoryCam (AR engine); see README. */
package com.renvivel.perfectlib;

import com.renvivel.perfectlib.ph.clflurry.ClflurryEvents;
import com.renvivel.thirdparty.io.reactivex.disposables.CompositeDisposable;

final class AccessoryVtoApplier$1 extends AccessoryVtoApplierImpl {
    AccessoryVtoApplier$1(String name, CompositeDisposable taskDisposables, ClflurryEvents.ClflurrySource source, AccessoryCam target) {
        super(name, taskDisposables, source, target);
    }
}
