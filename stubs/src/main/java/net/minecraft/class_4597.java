package net.minecraft;

import java.util.LinkedHashMap;
import java.util.Map;

import standin.game.Out;

/** Stand-in for Minecraft's vertex consumer provider. */
public interface class_4597 {
    class_4588 method_73477(class_1921 layer);

    /**
     * Stand-in for the immediate provider: counts the vertices given per layer and, when a layer
     * is drawn, prints {@code draw: mesh LAYER N quads}.
     */
    class class_4598 implements class_4597 {
        private final Map<class_1921, int[]> vertices = new LinkedHashMap<>();

        @Override
        public class_4588 method_73477(class_1921 layer) {
            int[] count = vertices.computeIfAbsent(layer, key -> new int[1]);
            return new class_4588() {
                @Override
                public class_4588 method_56824(class_4587.class_4665 entry, float x, float y, float z) {
                    count[0]++;
                    return this;
                }

                @Override
                public class_4588 method_22915(float red, float green, float blue, float alpha) {
                    return this;
                }
            };
        }

        public void method_22994(class_1921 layer) {
            int[] count = vertices.remove(layer);
            if (count != null && count[0] > 0) Out.line("draw", "mesh " + layer + " " + count[0] / 4 + " quads");
        }
    }
}
