package net.fabricmc.loader.api;

/** Stand-in for a mod version. */
@FunctionalInterface
public interface Version {
    String getFriendlyString();
}
