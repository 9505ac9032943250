package com.pelteno.insider;

/**
 * Type of a content-optimizer value. A saved entry matches only when its "data_type" is this
 * type's name, case ignored.
 */
public enum ContentOptimizerDataType {
    STRING, INTEGER, BOOLEAN
}
