package net.minecraft;

/** Stand-in for Minecraft's entity types: each constant is one type. */
public final class class_1299 {
    public static final class_1299 field_6085 = new class_1299("cow");

    private final String name;

    private class_1299(String name) {
        this.name = name;
    }

    @Override
    public String toString() {
        return name;
    }
}
