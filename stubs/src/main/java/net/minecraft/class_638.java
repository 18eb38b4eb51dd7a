package net.minecraft;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Predicate;

/**
 * Stand-in for Minecraft's client world: the overworld, flat ground up to y 64, its players and
 * other entities, and a world border 2000 blocks wide around 0,0.
 */
public class class_638 extends class_1937 {
    private static final class_5321 OVERWORLD = new class_5321(class_2960.method_60655("minecraft", "overworld"));
    static final int GROUND_Y = 64;

    private final List<class_1297> entities = new ArrayList<>();

    public class_5321 method_27983() {
        return OVERWORLD;
    }

    public int method_31607() {
        return -64;
    }

    public int method_31600() {
        return 320;
    }

    @Override
    public class_2680 method_8320(class_2338 pos) {
        return new class_2680(pos.standInY() >= GROUND_Y);
    }

    public List<class_742> method_18456() {
        List<class_742> players = new ArrayList<>();
        for (class_1297 entity : entities) {
            if (entity instanceof class_742 player) players.add(player);
        }
        return players;
    }

    /** Entities other than the given one whose box meets the given box and that pass the test. */
    public List<class_1297> method_8333(class_1297 except, class_238 box, Predicate<? super class_1297> predicate) {
        List<class_1297> found = new ArrayList<>();
        for (class_1297 entity : entities) {
            if (entity != except && entity.method_5829().standInIntersects(box) && predicate.test(entity)) found.add(entity);
        }
        return found;
    }

    public class_1297 method_8469(int id) {
        for (class_1297 entity : entities) {
            if (entity.method_5628() == id) return entity;
        }
        return null;
    }

    public void method_53875(class_1297 entity) {
        entities.add(entity);
    }

    void standInRemove(class_1297 entity) {
        entities.remove(entity);
    }

    public List<class_1297> standInEntities() {
        return List.copyOf(entities);
    }

    /** Stand-in: one world tick of every entity. */
    public void standInTick() {
        for (class_1297 entity : List.copyOf(entities)) {
            entity.standInTick();
        }
    }

    /** Stand-in: the vanilla world border as the renderer draws it. */
    public class_12078 standInBorderState() {
        class_12078 state = new class_12078();
        state.field_63105 = -1000.0D;
        state.field_63106 = 1000.0D;
        state.field_63107 = -1000.0D;
        state.field_63108 = 1000.0D;
        state.field_63109 = 0x20A0FF;
        state.field_63110 = 1.0D;
        return state;
    }
}
