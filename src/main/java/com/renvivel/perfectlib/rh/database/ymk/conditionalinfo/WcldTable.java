/*
 * Holds four optional strings filled in by Gson, each left null when the JSON omits it. toString
 * prints all four for logging.
 */
package com.renvivel.perfectlib.rh.database.ymk.conditionalinfo;

import com.renvivel.thirdparty.com.google.common.base.MoreObjects;

public final class WcldTable {

    public final String warmer = null;
    public final String cooler = null;
    public final String lighter = null;
    public final String darker = null;

    WcldTable() {
    }

    @Override
    public String toString() {
        return MoreObjects.toStringHelper(WcldTable.class.getSimpleName())
                .add("warmer", warmer)
                .add("cooler", cooler)
                .add("lighter", lighter)
                .add("darker", darker)
                .toString();
    }
}
