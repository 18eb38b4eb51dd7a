package net.minecraft;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/** Stand-in for Minecraft's living entity: status effects, held items and body/head turn. */
public class class_1309 extends class_1297 {
    public float field_6283;
    public float field_6241;
    private final Map<class_1294, class_1293> effects = new LinkedHashMap<>();
    private class_1799 mainHand = class_1799.field_8037;
    private class_1799 offHand = class_1799.field_8037;
    private final List<class_1799> armor = new ArrayList<>();

    public class_1309(class_638 world) {
        super(world);
    }

    /** A living entity can be picked until it is removed. */
    @Override
    public boolean method_5863() {
        return method_5805();
    }

    public class_1293 method_6112(class_1294 effect) {
        return effects.get(effect);
    }

    public boolean method_6059(class_1294 effect) {
        return effects.containsKey(effect);
    }

    public boolean method_6092(class_1293 effect) {
        effects.put(effect.standInEffect(), effect);
        return true;
    }

    public void standInRemoveEffect(class_1294 effect) {
        effects.remove(effect);
    }

    public class_1799 method_6047() {
        return mainHand;
    }

    public class_1799 method_6079() {
        return offHand;
    }

    public void standInSetMainHand(class_1799 stack) {
        this.mainHand = stack;
    }

    /** Stand-in: the armour pieces worn, head first. */
    public List<class_1799> standInArmor() {
        return armor;
    }

    /** Effect durations count down; an effect that runs out is removed. */
    @Override
    public void standInTick() {
        super.standInTick();
        effects.values().removeIf(effect -> !effect.standInTick());
    }
}
