/*
 * Holds one tag group of a category as an immutable value, assembled through its Builder and read
 * back by GenericTagGroupDao when it maps rows to and from the "GenericTagGroup" table.
 */
package com.renvivel.perfectlib.ph.database.ymk.generictag;

/**
 * A tag group of a category, as the GenericTagGroup table keeps it.
 */
public final class GenericTag {
    /**
     * Package-private with no getter, so only code in this package can read it; GenericTagGroupDao
     * reads it to fill the "CategoryId" column.
     */
    final String categoryId;
    private final long id;
    private final String name;
    private final String detail;

    private GenericTag(Builder builder) {
        categoryId = builder.categoryId;
        id = builder.id;
        name = builder.name;
        detail = builder.detail;
    }

    public long getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public String getDetail() {
        return detail;
    }

    /**
     * Every setter returns this so calls can be chained; any field never set stays null, or 0 for
     * id.
     */
    public static final class Builder {
        private String categoryId;
        private long id;
        private String name;
        private String detail;

        public Builder setCategoryId(String categoryId) {
            this.categoryId = categoryId;
            return this;
        }

        public Builder setId(long id) {
            this.id = id;
            return this;
        }

        public Builder setName(String name) {
            this.name = name;
            return this;
        }

        public Builder setDetail(String detail) {
            this.detail = detail;
            return this;
        }

        public GenericTag build() {
            return new GenericTag(this);
        }
    }
}
