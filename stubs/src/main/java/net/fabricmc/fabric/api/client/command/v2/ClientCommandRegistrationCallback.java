package net.fabricmc.fabric.api.client.command.v2;

import com.mojang.brigadier.CommandDispatcher;

import net.fabricmc.fabric.api.event.Event;
import net.minecraft.class_7157;

/** Stand-in for Fabric's client command registration event. */
@FunctionalInterface
public interface ClientCommandRegistrationCallback {
    /**
     * Unlike Fabric's array-backed event, this Event has no invoker(); it only stores the
     * listeners registered on it.
     */
    Event<ClientCommandRegistrationCallback> EVENT = new Event<>();

    void register(CommandDispatcher<FabricClientCommandSource> dispatcher, class_7157 registryAccess);
}
