package com.renvivel.common.network;

public final class NetworkTaskManager {
    private NetworkTaskManager() {
    }

    public enum TaskPriority {
        LOW
    }
}
