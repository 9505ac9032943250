package com.renvivel.common.network;

public final class DownloadReport {
    private DownloadReport() {
    }

    /**
     * How far a download is.
     */
    public static final class ProgressReport {
        private final long received;
        private final long total;

        ProgressReport(long received, long total) {
            this.received = received;
            this.total = total;
        }

        /**
         * From 0 to 1; 0 while the size is unknown.
         */
        public double getProgress() {
            return total > 0 ? (double) received / total : 0;
        }
    }
}
