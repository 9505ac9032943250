package com.renvivel.perfectlib.ph.utility;

import com.renvivel.perfectlib.RingPosition;

/**
 * A ring to draw: the finger, its 3D object and what the engine is told about it.
 */
public class RingApplySetting {
    public final RingPosition ringPosition;
    public final String ring3dObject;
    public final String engineArgument;
    public final String engineOption;
    public final String engineValue;

    public RingApplySetting(RingPosition ringPosition, String ring3dObject, String engineArgument, String engineOption, String engineValue) {
        this.ringPosition = ringPosition;
        this.ring3dObject = ring3dObject;
        this.engineArgument = engineArgument;
        this.engineOption = engineOption;
        this.engineValue = engineValue;
    }
}
