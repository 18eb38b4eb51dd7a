package net.minecraft;

/** Stand-in for Minecraft's hit result: what the crosshair points at. */
public abstract class class_239 {
    private final class_243 pos;

    protected class_239(class_243 pos) {
        this.pos = pos;
    }

    public abstract class_240 method_17783();

    public class_243 method_17784() {
        return pos;
    }

    /** Stand-in for the kind of hit. */
    public enum class_240 {
        /** Nothing hit. */
        field_1333,
        /** An entity hit. */
        standInEntity,
        /** A block hit. */
        standInBlock
    }

    /** Stand-in: the top of a block hit at that point. */
    public static class_239 standInBlock(class_243 pos) {
        return new class_239(pos) {
            @Override
            public class_240 method_17783() {
                return class_240.standInBlock;
            }
        };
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
