/*
 * Wraps face alignment results for callers, so they can read feature points and rotation without
 * touching the filter's data type. The fromAlignData factory returns a shared invalid instance
 * when the data is missing or marked invalid, or when there are no points. Otherwise it returns an
 * instance that holds its own copies of the alignment data and the point list.
 */
package com.renvivel.perfectlib;

import android.graphics.PointF;

import com.cyberlink.clgpuimage.cosmetic.CLShowAlignFilter;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public abstract class FaceAlignmentData
{
    public abstract boolean isValid();

    public abstract List<PointF> getFeaturePoints();

    public abstract int getRotation();

    /**
     * A single shared instance, so every invalid result is the same object, with no points and a
     * rotation of 0.
     */
    private static final FaceAlignmentData INVALID = new Invalid();

    /**
     * A null or invalid alignData or a null point list gives INVALID; an empty point list still
     * gives a valid Impl.
     */
    static FaceAlignmentData fromAlignData(CLShowAlignFilter.ShowAlignData alignData, List<PointF> featurePoints)
    {
        return alignData == null || !alignData.m_is_data_valid || featurePoints == null
                ? INVALID
                : new Impl(alignData, featurePoints);
    }

    private static final class Impl extends FaceAlignmentData
    {
        private final CLShowAlignFilter.ShowAlignData alignData;

        private final List<PointF> featurePoints;

        Impl(CLShowAlignFilter.ShowAlignData alignData, List<PointF> featurePoints)
        {
            // Copies the alignment data and the list, so later changes by the caller to either do
            // not affect this object; the PointF elements themselves are shared.
            this.alignData = new CLShowAlignFilter.ShowAlignData();
            this.alignData.Copy(alignData);
            this.featurePoints = new ArrayList<>(featurePoints);
        }

        @Override
        public boolean isValid()
        {
            return true;
        }

        @Override
        public List<PointF> getFeaturePoints()
        {
            return featurePoints;
        }

        @Override
        public int getRotation()
        {
            return alignData.rotation;
        }
    }

    private static final class Invalid extends FaceAlignmentData
    {
        private Invalid() {}

        @Override
        public boolean isValid()
        {
            return false;
        }

        @Override
        public List<PointF> getFeaturePoints()
        {
            return Collections.emptyList();
        }

        @Override
        public int getRotation()
        {
            return 0;
        }
    }

    /**
     * The private constructor limits subclasses to Impl and Invalid.
     */
    private FaceAlignmentData() {}
}
