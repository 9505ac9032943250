/* Stand-in for the shade finder / skin care native engine (jniproxy): plain Java that lets the code run; see README. */
package com.renvivel.perfectlib.jniproxy;

/**
 * An image the engine reads and writes: here the pixels (ARGB) lent to it.
 */
public class CImageBuffer {
    private int[] pixels;
    private Object owner;

    public void Attach(int[] pixels, int width, int height, Object owner) {
        this.pixels = pixels;
        this.owner = owner;
    }

    public int[] GetPixels() {
        return pixels;
    }

    public Object GetOwner() {
        return owner;
    }

    public void Detach() {
        pixels = null;
        owner = null;
    }
}
