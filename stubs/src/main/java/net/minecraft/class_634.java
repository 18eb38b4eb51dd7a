package net.minecraft;

import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;

/** Stand-in for Minecraft's connection to the server while playing: holds the player list. */
public class class_634 {
    private final Map<UUID, class_640> players = new LinkedHashMap<>();

    public Collection<class_640> method_2880() {
        return players.values();
    }

    /** Stand-in: the server lists a player. */
    public void standInAddPlayer(class_640 entry) {
        players.put(entry.method_2966().id(), entry);
    }
}
