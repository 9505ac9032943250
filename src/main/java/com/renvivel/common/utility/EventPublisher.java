package com.renvivel.common.utility;

import com.renvivel.common.PfCommons;
import com.renvivel.common.concurrent.CallingThread;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Subscribers grouped by their callback type; an event reaches every subscriber of its type, on
 * the publishing thread.
 */
public final class EventPublisher {
    /**
     * Marks a callback type that can subscribe.
     */
    public interface Subscriber {
    }

    public interface Event<T extends Subscriber> {
        void deliver(T subscriber);
    }

    private final Map<Class<?>, List<Subscriber>> subscribers = new ConcurrentHashMap<>();

    public <T extends Subscriber> void subscribe(Class<T> type, T subscriber) {
        subscribers.computeIfAbsent(type, ignored -> new CopyOnWriteArrayList<>()).add(subscriber);
    }

    /**
     * Removes every subscriber of the type.
     */
    public <T extends Subscriber> void unsubscribe(Class<T> type) {
        subscribers.remove(type);
    }

    /**
     * Delivers the event on the thread asked for: ANY is the publishing thread.
     */
    public <T extends Subscriber> void publish(Class<T> type, Event<T> event, CallingThread thread) {
        if (thread == CallingThread.MAIN) {
            PfCommons.post(() -> publish(type, event));
        } else {
            publish(type, event);
        }
    }

    public <T extends Subscriber> void publish(Class<T> type, Event<T> event) {
        final List<Subscriber> list = subscribers.get(type);
        if (list == null) {
            return;
        }
        for (Subscriber subscriber : list) {
            event.deliver(type.cast(subscriber));
        }
    }
}
