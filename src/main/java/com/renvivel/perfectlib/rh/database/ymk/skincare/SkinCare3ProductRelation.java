/*
 * Immutable link from a product id to a referenced id, made only through its builder.
 */
package com.renvivel.perfectlib.rh.database.ymk.skincare;

import java.util.Objects;

public final class SkinCare3ProductRelation {
    public static SkinCare3ProductRelationBuilder builder() {
        return new SkinCare3ProductRelationBuilder();
    }

    public final String productId;
    public final String referencedId;

    /**
     * Both ids are required here rather than in the setters. build therefore throws
     * NullPointerException if either setter was skipped or given null.
     */
    private SkinCare3ProductRelation(SkinCare3ProductRelationBuilder builder) {
        productId = Objects.requireNonNull(builder.productId);
        referencedId = Objects.requireNonNull(builder.referencedId);
    }

    public static final class SkinCare3ProductRelationBuilder {
        private String productId;
        private String referencedId;

        private SkinCare3ProductRelationBuilder() {
        }

        /**
         * The setters accept anything, including null; the check waits until build.
         */
        public final SkinCare3ProductRelationBuilder setProductId(String productId) {
            this.productId = productId;
            return this;
        }

        public final SkinCare3ProductRelationBuilder setReferencedId(String referencedId) {
            this.referencedId = referencedId;
            return this;
        }

        public final SkinCare3ProductRelation build() {
            return new SkinCare3ProductRelation(this);
        }
    }
}
