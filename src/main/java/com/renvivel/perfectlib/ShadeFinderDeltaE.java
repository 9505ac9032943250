package com.renvivel.perfectlib;

import com.renvivel.thirdparty.com.google.common.base.Preconditions;

/**
 * Specifies the ΔE (Delta Empfindung) requirement for recommending different type of ShadeFinderProduct
 */
public final class ShadeFinderDeltaE {
    public static final float DEFAULT_BEST_MATCH_DELTA_E = 3.0F;
    public static final float DEFAULT_NEIGHBOR_DELTA_E = 3.0F;

    /**
     * Fixed once built. Only the builder sets them.
     */
    final float bestMatchDeltaE;
    final float neighborDeltaE;

    private ShadeFinderDeltaE(Builder builder) {
        this.bestMatchDeltaE = builder.bestMatchDeltaE;
        this.neighborDeltaE = builder.neighborDeltaE;
    }

    public static Builder builder() {
        return new Builder();
    }

    /**
     * Builder for {@link ShadeFinderDeltaE}.
     */
    public static final class Builder {
        private float bestMatchDeltaE = DEFAULT_BEST_MATCH_DELTA_E;
        private float neighborDeltaE = DEFAULT_NEIGHBOR_DELTA_E;

        private Builder() {
        }

        /**
         * ΔE requirement for best match products.
         * <br/>
         * The default value is {@link #DEFAULT_BEST_MATCH_DELTA_E}.
         */
        public final Builder bestMatch(float bestMatchDeltaE) {
            // Rejects only negative values. Zero passes, and NaN also passes because NaN < 0 is
            // false.
            Preconditions.checkArgument(!(bestMatchDeltaE < 0), "bestMatch < 0");
            this.bestMatchDeltaE = bestMatchDeltaE;
            return this;
        }

        /**
         * Creates an {@link ShadeFinderDeltaE} instance from this builder.
         * <p>
         * This method is idempotent - invoking it multiple times will produce equivalent but distinct instances.
         */
        public final ShadeFinderDeltaE build() {
            // Values are copied at build time, so later builder calls don't change instances
            // already built.
            return new ShadeFinderDeltaE(this);
        }

        /**
         * ΔE requirement for lighter, darker, warmer and cooler products.
         * <br/>
         * The default value is {@link #DEFAULT_NEIGHBOR_DELTA_E}.
         */
        public final Builder neighbor(float neighborDeltaE) {
            // Same rule as bestMatch: only negative values are rejected.
            Preconditions.checkArgument(!(neighborDeltaE < 0), "neighbor < 0");
            this.neighborDeltaE = neighborDeltaE;
            return this;
        }
    }
}
