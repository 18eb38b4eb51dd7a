package su.plo.voice.api.event;

/** Stand-in for Plasmo Voice's event bus. */
public interface EventBus {
    void register(Object addon, Object listener);

    void unregister(Object addon);

    /** Calls the listeners; false when a listener cancelled the event. */
    boolean fire(Event event);
}
