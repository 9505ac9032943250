/*
 * Creates one NetworkTaskManager when the class is first loaded and returns that same instance
 * from every call to get.
 */
package com.renvivel.perfectlib.ymk.kernelctrl.networktaskmanager;

import com.renvivel.common.network.NetworkTaskManager;

/**
 * The SDK's one network task manager.
 */
public final class NetworkTaskManagerHolder {
    private static final NetworkTaskManager MANAGER = new NetworkTaskManager();

    private NetworkTaskManagerHolder() {
    }

    public static NetworkTaskManager get() {
        return MANAGER;
    }
}
