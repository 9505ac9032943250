/*
 * Reuses SwitchDescriptor unchanged, except that getIntendedClass returns the Material switch
 * class, looked up from its name string as each descriptor is created.
 */
package com.splunk.android.instrumentation.recording.wireframe;

import com.splunk.android.common.utils.extensions.StringExtKt;

public final class SwitchMaterialDescriptor extends SwitchDescriptor {

    public final Class<?> switchMaterialClass = StringExtKt.toClass("com.google.android.material.switchmaterial.SwitchMaterial");

    @Override
    public final Class<?> getIntendedClass() {
        return switchMaterialClass;
    }
}
