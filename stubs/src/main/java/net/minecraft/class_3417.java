/*
 * Each event is a plain object named after its own field and is in no registry, unlike Minecraft,
 * where every sound event is registered under its namespaced sound id.
 */
package net.minecraft;

/**
 * Stand-in for Minecraft's sound events: the ones the mods play, each named by its field. Some
 * come as registry entries, as the mods' code reads them.
 */
public final class class_3417 {
    public static final class_6880<class_3414> field_14564 = new class_6880<>(new class_3414("field_14564"));
    public static final class_3414 field_14597 = new class_3414("field_14597");
    public static final class_3414 field_14627 = new class_3414("field_14627");
    public static final class_3414 field_14693 = new class_3414("field_14693");
    public static final class_3414 field_14696 = new class_3414("field_14696");
    public static final class_3414 field_14703 = new class_3414("field_14703");
    public static final class_3414 field_14780 = new class_3414("field_14780");
    public static final class_3414 field_14798 = new class_3414("field_14798");
    public static final class_3414 field_14802 = new class_3414("field_14802");
    public static final class_3414 field_14813 = new class_3414("field_14813");
    public static final class_3414 field_14879 = new class_3414("field_14879");
    public static final class_3414 field_14891 = new class_3414("field_14891");
    public static final class_3414 field_14970 = new class_3414("field_14970");
    public static final class_6880<class_3414> field_15047 = new class_6880<>(new class_3414("field_15047"));
    public static final class_3414 field_17481 = new class_3414("field_17481");
    public static final class_3414 field_19149 = new class_3414("field_19149");
    public static final class_3414 field_26955 = new class_3414("field_26955");
    public static final class_3414 field_26980 = new class_3414("field_26980");

    private class_3417() {
    }
}
