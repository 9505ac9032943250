/*
 * Holds one link between a tag and a SKU as an immutable value: the category and sub type it
 * belongs to, and whether the tag recommends that SKU. GenericTagSkuDao reads the package-private
 * fields when it writes rows.
 */
package com.renvivel.perfectlib.ph.database.ymk.generictag;

/**
 * A SKU a tag shows, and whether the tag recommends it.
 */
public final class GenericTagSku {
    /**
     * These four fields are package-private with no getters. Only skuGuid is exposed outside the
     * package.
     */
    final String categoryId;
    final String subType;
    final long tagId;
    /**
     * Stored in the table as 1 or 0 and turned back into a boolean when read.
     */
    final boolean recommended;
    private final String skuGuid;

    private GenericTagSku(Builder builder) {
        categoryId = builder.categoryId;
        subType = builder.subType;
        tagId = builder.tagId;
        recommended = builder.recommended;
        skuGuid = builder.skuGuid;
    }

    /**
     * Static factory used by GenericTagSkuDao.makeItem in place of calling the Builder constructor
     * directly.
     */
    public static Builder builder() {
        return new Builder();
    }

    public String getSkuGuid() {
        return skuGuid;
    }

    public static final class Builder {
        private String categoryId;
        private String subType;
        private long tagId;
        private boolean recommended;
        private String skuGuid;

        public Builder setCategoryId(String categoryId) {
            this.categoryId = categoryId;
            return this;
        }

        public Builder setSubType(String subType) {
            this.subType = subType;
            return this;
        }

        public Builder setTagId(long tagId) {
            this.tagId = tagId;
            return this;
        }

        public Builder setRecommended(boolean recommended) {
            this.recommended = recommended;
            return this;
        }

        public Builder setSkuGuid(String skuGuid) {
            this.skuGuid = skuGuid;
            return this;
        }

        public GenericTagSku build() {
            return new GenericTagSku(this);
        }
    }
}
