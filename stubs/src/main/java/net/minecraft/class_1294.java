package net.minecraft;

/** Stand-in for Minecraft's status effects: each constant is one effect, named by its field. */
public final class class_1294 {
    public static final class_1294 field_5905 = new class_1294("field_5905");
    public static final class_1294 field_5906 = new class_1294("field_5906");
    public static final class_1294 field_5909 = new class_1294("field_5909");
    public static final class_1294 field_5913 = new class_1294("field_5913");
    public static final class_1294 field_5925 = new class_1294("field_5925");
    /** The effect whose amplifier the server uses as a marker for the client effects. */
    public static final class_1294 field_5926 = new class_1294("field_5926");

    private final String name;

    private class_1294(String name) {
        this.name = name;
    }

    @Override
    public String toString() {
        return name;
    }
}
