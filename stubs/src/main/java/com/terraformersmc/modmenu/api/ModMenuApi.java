package com.terraformersmc.modmenu.api;

/** Stand-in for ModMenu's entry point: gives the mod's config screen factory. */
public interface ModMenuApi {
    ConfigScreenFactory<?> getModConfigScreenFactory();
}
