package net.fabricmc.fabric.api.event;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/** Stand-in for Fabric's event: keeps its listeners, which the stand-in client calls. */
public final class Event<T> {
    private final List<T> listeners = new CopyOnWriteArrayList<>();

    public void register(T listener) {
        listeners.add(listener);
    }

    /** Stand-in: the listeners in the order they were registered. */
    public List<T> standInListeners() {
        return listeners;
    }
}
