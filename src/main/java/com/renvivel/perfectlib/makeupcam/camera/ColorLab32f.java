package com.renvivel.perfectlib.makeupcam.camera;

/**
 * A CIE L*a*b* colour as the engine takes it.
 */
public final class ColorLab32f {
    public float l;
    public float a;
    public float b;

    public ColorLab32f(float l, float a, float b) {
        this.l = l;
        this.a = a;
        this.b = b;
    }
}
