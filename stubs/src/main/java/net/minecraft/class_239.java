package net.minecraft;

/** Stand-in for Minecraft's hit result: what the crosshair points at. */
public abstract class class_239 {
    protected final class_243 field_1329;

    protected class_239(class_243 pos) {
        this.field_1329 = pos;
    }

    public abstract class_240 method_17783();

    public class_243 method_17784() {
        return field_1329;
    }

    /** Stand-in for the kind of hit. */
    public enum class_240 {
        field_1333,
        field_1332,
        field_1331
    }

    /** Stand-in: nothing hit, at the end of the reach. */
    public static class_239 standInMiss(class_243 pos) {
        return new class_239(pos) {
            @Override
            public class_240 method_17783() {
                return class_240.field_1333;
            }
        };
    }
}
