package com.renvivel.perfectlib;

/**
 * Indicate what type of {@code RecommendationResult} implication.
 */
public enum RecommendationType
{

    /**
     * Skin care recommendation service.
     */
    SKIN_CARE {

        @Override
        final boolean isUnlicensed()
        {
            return !PerfectLib.enabledFunctionalities.contains(Functionality.SKIN_CARE);
        }

    },

    /**
     * Shade finder recommendation service.
     */
    SHADE_FINDER {

        @Override
        final boolean isUnlicensed()
        {
            return !PerfectLib.enabledFunctionalities.contains(Functionality.SHADE_FINDER);
        }

    },

    /**
     * Hair care recommendation service.
     */
    HAIR_CARE {

        @Override
        final boolean isUnlicensed()
        {
            return !PerfectLib.enabledFunctionalities.contains(Functionality.HAIR_CARE);
        }

    },

    /**
     * Hair color recommendation service.
     */
    HAIR_COLOR {

        @Override
        final boolean isUnlicensed()
        {
            return !PerfectLib.enabledFunctionalities.contains(Functionality.HAIR_COLOR);
        }

    };

    /**
     * Each call reads PerfectLib.enabledFunctionalities again. The result is true when the
     * matching Functionality is missing from that set.
     */
    abstract boolean isUnlicensed();

}
