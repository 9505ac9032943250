/*
 * Holds one tag as an immutable value: an image that belongs to a tag group (groupId) within a
 * category. It is assembled through its Builder and mapped by GenericTagImageDao.
 */
package com.renvivel.perfectlib.ph.database.ymk.generictag;

/**
 * A tag: an image in a tag group, which shows SKUs.
 */
public final class GenericTagImage {
    /**
     * Package-private with no getter; GenericTagImageDao reads it for the "CategoryId" column.
     */
    final String categoryId;
    private final long id;
    private final String name;
    private final String url;
    /**
     * The id of the tag group this image belongs to. Package-private so the DAO can write it.
     */
    final long groupId;

    private GenericTagImage(Builder builder) {
        categoryId = builder.categoryId;
        id = builder.id;
        name = builder.name;
        url = builder.url;
        groupId = builder.groupId;
    }

    public long getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public String getUrl() {
        return url;
    }

    /**
     * Unset string fields stay null, and unset ids stay 0.
     */
    public static final class Builder {
        private String categoryId;
        private long id;
        private String name;
        private String url;
        private long groupId;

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

        public Builder setUrl(String url) {
            this.url = url;
            return this;
        }

        public Builder setGroupId(long groupId) {
            this.groupId = groupId;
            return this;
        }

        public GenericTagImage build() {
            return new GenericTagImage(this);
        }
    }
}
