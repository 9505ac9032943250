/*
 * Holds one best-match shade finder product plus up to four alternatives (warmer, cooler, lighter
 * and darker), built through the nested Builder. Because the Builder and the byte-tagged
 * constructor are package-private, package code makes a Builder with the required best match, sets
 * any alternatives through the chained setters, and passes it in. The constructor copies the five
 * references into final fields. Alternatives never set stay null, so their getters return null.
 */
package com.renvivel.perfectlib;

import java.util.Objects;

/**
 * Represent product set data, include best match, warmer, cooler, lighter and darker for
 * {@link ShadeFinderRecommendationResult}
 * @see ShadeFinderRecommendationResult
 */
public final class ShadeFinderProductSet {
    private final ShadeFinderProduct bestMatch;
    private final ShadeFinderProduct warmer;
    private final ShadeFinderProduct cooler;
    private final ShadeFinderProduct lighter;
    private final ShadeFinderProduct darker;

    /**
     * Copies the builder's values at this moment, so later setter calls on the same Builder do not
     * change a set that is already built.
     */
    private ShadeFinderProductSet(final Builder builder) {
        bestMatch = builder.bestMatch;
        warmer = builder.warmer;
        cooler = builder.cooler;
        lighter = builder.lighter;
        darker = builder.darker;
    }

    // Package-level entry point; the byte parameter only tells it apart from the private constructor.
    ShadeFinderProductSet(final Builder builder, final byte unused) {
        this(builder);
    }

    static final class Builder {
        private final ShadeFinderProduct bestMatch;
        private ShadeFinderProduct warmer;
        private ShadeFinderProduct cooler;
        private ShadeFinderProduct lighter;
        private ShadeFinderProduct darker;

        /**
         * The best match is the only required value. A null argument throws NullPointerException
         * here, so no set can exist without one.
         */
        Builder(ShadeFinderProduct bestMatch) {
            this.bestMatch = Objects.requireNonNull(bestMatch);
        }

        /**
         * Each setter accepts null, overwrites any earlier value and returns the same Builder so
         * calls can be chained.
         */
        final Builder warmer(ShadeFinderProduct warmer) {
            this.warmer = warmer;
            return this;
        }

        final Builder cooler(ShadeFinderProduct cooler) {
            this.cooler = cooler;
            return this;
        }

        final Builder lighter(ShadeFinderProduct lighter) {
            this.lighter = lighter;
            return this;
        }

        final Builder darker(ShadeFinderProduct darker) {
            this.darker = darker;
            return this;
        }
    }

    public final ShadeFinderProduct getBestMatch() {
        return bestMatch;
    }

    public final ShadeFinderProduct getCooler() {
        return cooler;
    }

    public final ShadeFinderProduct getDarker() {
        return darker;
    }

    public final ShadeFinderProduct getLighter() {
        return lighter;
    }

    public final ShadeFinderProduct getWarmer() {
        return warmer;
    }
}
