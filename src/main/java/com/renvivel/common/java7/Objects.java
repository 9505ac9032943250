package com.renvivel.common.java7;

/**
 * java.util.Objects' null checks, for code that must run where Java 7's is missing.
 */
public final class Objects {
    private Objects() {
    }

    public static <T> T requireNonNull(T object) {
        return java.util.Objects.requireNonNull(object);
    }

    public static <T> T requireNonNull(T object, String message) {
        return java.util.Objects.requireNonNull(object, message);
    }
}
