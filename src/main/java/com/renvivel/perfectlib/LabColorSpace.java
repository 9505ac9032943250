/*
 * Holds one colour's L*, a* and b* values; only code in the package creates it, and others read it
 * through the getters.
 */
package com.renvivel.perfectlib;

/**
 * A colour in CIE L*a*b*.
 */
public final class LabColorSpace {
    private final float l;
    private final float a;
    private final float b;

    LabColorSpace(float l, float a, float b) {
        this.l = l;
        this.a = a;
        this.b = b;
    }

    public final float getL() {
        return l;
    }

    public final float getA() {
        return a;
    }

    public final float getB() {
        return b;
    }
}
