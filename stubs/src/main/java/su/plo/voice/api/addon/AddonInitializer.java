package su.plo.voice.api.addon;

/** Stand-in for a Plasmo Voice addon's start and stop. */
public interface AddonInitializer {
    void onAddonInitialize();

    default void onAddonShutdown() {
    }
}
