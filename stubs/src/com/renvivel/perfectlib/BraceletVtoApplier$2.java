/* Stand-in for the SDK's bracelet applier on a PhotoHandAr (hand AR engine); see README. */
package com.renvivel.perfectlib;

import com.renvivel.perfectlib.ph.clflurry.ClflurryEvents;
import com.renvivel.thirdparty.io.reactivex.disposables.CompositeDisposable;

final class BraceletVtoApplier$2 extends BraceletVtoApplierImpl {
    BraceletVtoApplier$2(String name, CompositeDisposable taskDisposables, ClflurryEvents.ClflurrySource source, PhotoHandAr target) {
        super(name, taskDisposables, source, target);
    }
}
