package com.renvivel.common.network;

@FunctionalInterface
public interface ProgressCallback {
    /**
     * @param progress from 0 to 1
     */
    void onProgressChange(double progress);
}
