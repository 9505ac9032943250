/*
 * Stores a feature's keys, key-to-value map, label and availability, premium, editable and visible
 * flags, as given by the package code that creates it. The flags are Boolean objects and may be
 * null.
 */
package com.renvivel.perfectlib;

import com.renvivel.common.utility.MoreCollections;

import java.util.List;
import java.util.Map;
import java.util.Objects;

public final class FeatureInfo
{
    private String label;

    final Boolean isAvailable;

    final Boolean isPremium;

    final Boolean isEditable;

    final Boolean isVisible;

    final List<String> keys;

    final Map<String, String> values;

    FeatureInfo(List<String> keys, Map<String, String> values, String label, Boolean isAvailable, Boolean isPremium, Boolean isEditable, Boolean isVisible)
    {
        // Keys must not be null; a null values map is stored as empty, so the values field is
        // never null.
        this.keys = Objects.requireNonNull(keys);
        this.values = MoreCollections.nullToEmpty(values);
        this.label = label;
        this.isAvailable = isAvailable;
        this.isPremium = isPremium;
        this.isEditable = isEditable;
        this.isVisible = isVisible;
    }
}
