package net.minecraft;

import org.joml.Matrix4f;

/** Stand-in for Minecraft's matrix stack: one position matrix. */
public class class_4587 {
    private final class_4665 entry = new class_4665(new Matrix4f());

    public void method_34425(Matrix4f matrix) {
        entry.matrix.mul(matrix);
    }

    public class_4665 method_23760() {
        return entry;
    }

    /** Stand-in for one entry of the stack. */
    public static final class class_4665 {
        private final Matrix4f matrix;

        class_4665(Matrix4f matrix) {
            this.matrix = matrix;
        }
    }
}
