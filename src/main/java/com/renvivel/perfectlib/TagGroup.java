/*
 * Holds a tag group's id, name and detail, fixed once built. Callers fill a Builder through its
 * chained setters, then pass it to the constructor, which copies the three values.
 */
package com.renvivel.perfectlib;

/**
 * A group of tags: its id, name and detail.
 */
public final class TagGroup {
    private final String id;
    private final String name;
    private final String detail;

    /**
     * The byte is a marker the callers pass; it carries nothing.
     */
    TagGroup(Builder builder, byte unused) {
        // Values are copied, so later changes to the builder leave this group as it was; a setter
        // never called leaves its field null.
        id = builder.id;
        name = builder.name;
        detail = builder.detail;
    }

    static Builder builder() {
        return new Builder();
    }

    public String getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public String getDetail() {
        return detail;
    }

    static final class Builder {
        private String id;
        private String name;
        private String detail;

        Builder setId(String id) {
            this.id = id;
            return this;
        }

        Builder setName(String name) {
            this.name = name;
            return this;
        }

        Builder setDetail(String detail) {
            this.detail = detail;
            return this;
        }
    }
}
