/*
 * Log settings made through Builder: logcat defaults to INFO, and file logging keeps no folder and
 * level 0 until enableFileLogger sets both together.
 */
package com.renvivel.perfectlib;

import java.io.File;

/**
 * Where the SDK logs, and from which level (android.util.Log levels).
 */
public final class DebugMode {
    final int logcatLevel;
    final File logFolder;
    final int fileLevel;

    private DebugMode(Builder builder) {
        logcatLevel = builder.logcatLevel;
        logFolder = builder.logFolder;
        fileLevel = builder.fileLevel;
    }

    public static Builder builder() {
        return new Builder();
    }

    public static final class Builder {
        private int logcatLevel = android.util.Log.INFO;
        private File logFolder;
        /**
         * A level of 0 with a null folder means enableFileLogger was not called; 0 is below every
         * android.util.Log level.
         */
        private int fileLevel;

        private Builder() {
        }

        public Builder enableLogcat(int level) {
            this.logcatLevel = level;
            return this;
        }

        public Builder enableFileLogger(File folder, int level) {
            this.logFolder = folder;
            this.fileLevel = level;
            return this;
        }

        public DebugMode build() {
            return new DebugMode(this);
        }
    }
}
