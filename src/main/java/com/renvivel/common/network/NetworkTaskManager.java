package com.renvivel.common.network;

/**
 * Runs the SDK's network tasks; a task's priority orders it among the others.
 */
public final class NetworkTaskManager {
    public NetworkTaskManager() {
    }

    public enum TaskPriority {
        LOW,
        NORMAL
    }
}
