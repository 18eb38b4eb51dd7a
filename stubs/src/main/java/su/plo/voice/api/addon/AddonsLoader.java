package su.plo.voice.api.addon;

/** Stand-in for Plasmo Voice's addon loader. */
public interface AddonsLoader {
    void load(Object addon);
}
