package net.fabricmc.loader.api.metadata;

import java.util.List;

import net.fabricmc.loader.api.Version;

/** Stand-in for a mod's fabric.mod.json. */
public interface ModMetadata {
    String getId();

    String getName();

    Version getVersion();

    /** Stand-in: the class names of one kind of entry point. */
    List<String> standInEntrypoints(String kind);
}
