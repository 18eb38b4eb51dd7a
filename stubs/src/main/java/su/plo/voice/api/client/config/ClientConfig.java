package su.plo.voice.api.client.config;

/** Stand-in for Plasmo Voice's client settings. */
public interface ClientConfig {
    Voice getVoice();

    interface Voice {
        Entry<Boolean> getDisabled();
    }

    interface Entry<T> {
        T value();
    }
}
