/* Stand-in for the SDK's accessory applier on a PhotoAccessoryAr (AR engine); see README. */
package com.renvivel.perfectlib;

import com.renvivel.perfectlib.ph.clflurry.ClflurryEvents;
import com.renvivel.thirdparty.io.reactivex.disposables.CompositeDisposable;

final class AccessoryVtoApplier$2 extends AccessoryVtoApplierImpl {
    AccessoryVtoApplier$2(String name, CompositeDisposable taskDisposables, ClflurryEvents.ClflurrySource source, PhotoAccessoryAr target) {
        super(name, taskDisposables, source, target);
    }
}
