package net.minecraft;

import java.util.Optional;

/** Stand-in for Minecraft's axis-aligned box. */
public class class_238 {
    private final double minX;
    private final double minY;
    private final double minZ;
    private final double maxX;
    private final double maxY;
    private final double maxZ;

    public class_238(double x1, double y1, double z1, double x2, double y2, double z2) {
        this.minX = Math.min(x1, x2);
        this.minY = Math.min(y1, y2);
        this.minZ = Math.min(z1, z2);
        this.maxX = Math.max(x1, x2);
        this.maxY = Math.max(y1, y2);
        this.maxZ = Math.max(z1, z2);
    }

    /** Grown by this much on every side. */
    public class_238 method_1014(double value) {
        return new class_238(minX - value, minY - value, minZ - value,
                maxX + value, maxY + value, maxZ + value);
    }

    /** Stretched along a vector. */
    public class_238 method_18804(class_243 by) {
        double x = by.field_1352;
        double y = by.field_1351;
        double z = by.field_1350;
        return new class_238(minX + Math.min(0, x), minY + Math.min(0, y), minZ + Math.min(0, z),
                maxX + Math.max(0, x), maxY + Math.max(0, y), maxZ + Math.max(0, z));
    }

    public boolean standInIntersects(class_238 other) {
        return minX < other.maxX && maxX > other.minX && minY < other.maxY
                && maxY > other.minY && minZ < other.maxZ && maxZ > other.minZ;
    }

    /** Where the segment from start to end first enters this box. */
    public Optional<class_243> method_992(class_243 start, class_243 end) {
        // A segment that starts inside the box gives its start point here; Minecraft's box gives
        // empty then, since it reports only entry through a face.
        double[] t = {0.0D, 1.0D};
        if (!clip(start.field_1352, end.field_1352 - start.field_1352, minX, maxX, t)
                || !clip(start.field_1351, end.field_1351 - start.field_1351, minY, maxY, t)
                || !clip(start.field_1350, end.field_1350 - start.field_1350, minZ, maxZ, t)) {
            return Optional.empty();
        }
        return Optional.of(start.method_35590(end, t[0]));
    }

    private static boolean clip(double from, double delta, double min, double max, double[] t) {
        if (Math.abs(delta) < 1.0E-9D) return from >= min && from <= max;
        double a = (min - from) / delta;
        double b = (max - from) / delta;
        t[0] = Math.max(t[0], Math.min(a, b));
        t[1] = Math.min(t[1], Math.max(a, b));
        return t[0] <= t[1];
    }
}
