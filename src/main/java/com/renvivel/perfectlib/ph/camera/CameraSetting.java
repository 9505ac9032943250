package com.renvivel.perfectlib.ph.camera;

/**
 * The camera an effect was set up for: the front or the back one.
 */
public final class CameraSetting {
    public final boolean isFrontFacing;

    public CameraSetting(boolean isFrontFacing) {
        this.isFrontFacing = isFrontFacing;
    }
}
