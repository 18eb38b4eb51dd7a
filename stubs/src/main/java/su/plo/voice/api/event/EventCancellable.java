package su.plo.voice.api.event;

/** Stand-in for an event a listener may cancel. */
public abstract class EventCancellable implements Event {
    private boolean cancelled;

    public boolean isCancelled() {
        return cancelled;
    }

    public void setCancelled(boolean cancelled) {
        this.cancelled = cancelled;
    }
}
