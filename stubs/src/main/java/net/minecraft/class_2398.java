/*
 * Unlike Minecraft's particle types, these have no registry id or parameters.
 */
package net.minecraft;

/** Stand-in for Minecraft's particle types: each constant is one type, named by its field. */
public final class class_2398 {
    public static final class_2398 field_11207 = new class_2398("field_11207");
    public static final class_2398 field_11239 = new class_2398("field_11239");
    public static final class_2398 field_11240 = new class_2398("field_11240");
    public static final class_2398 field_11251 = new class_2398("field_11251");
    public static final class_2398 field_17430 = new class_2398("field_17430");
    public static final class_2398 field_28803 = new class_2398("field_28803");

    private final String name;

    private class_2398(String name) {
        this.name = name;
    }

    @Override
    public String toString() {
        return name;
    }
}
