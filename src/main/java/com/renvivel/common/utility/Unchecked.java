package com.renvivel.common.utility;

public final class Unchecked {
    private Unchecked() {
    }

    /**
     * The exception itself when it is unchecked, else wrapped, so it can be thrown anywhere.
     */
    public static RuntimeException of(Throwable throwable) {
        if (throwable instanceof RuntimeException) {
            return (RuntimeException) throwable;
        }
        if (throwable instanceof Error) {
            throw (Error) throwable;
        }
        return new RuntimeException(throwable);
    }
}
