package com.renvivel.perfectlib;

import android.graphics.Rect;

/**
 * A face found in a photo: where it is, its alignment, and its slot in the engine's tracker.
 */
public final class FaceData {
    private final Rect rect;
    private final FaceAlignmentData alignmentData;
    final int faceIndex;

    FaceData(Rect rect, FaceAlignmentData alignmentData, int faceIndex) {
        this.rect = rect;
        this.alignmentData = alignmentData;
        this.faceIndex = faceIndex;
    }

    public Rect getRect() {
        return rect;
    }

    public FaceAlignmentData getAlignmentData() {
        return alignmentData;
    }
}
