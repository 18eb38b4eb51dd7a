package net.minecraft;

import java.util.Optional;

/** Stand-in for Minecraft's axis-aligned box. */
public class class_238 {
    public final double field_1323;
    public final double field_1322;
    public final double field_1321;
    public final double field_1320;
    public final double field_1325;
    public final double field_1324;

    public class_238(double x1, double y1, double z1, double x2, double y2, double z2) {
        this.field_1323 = Math.min(x1, x2);
        this.field_1322 = Math.min(y1, y2);
        this.field_1321 = Math.min(z1, z2);
        this.field_1320 = Math.max(x1, x2);
        this.field_1325 = Math.max(y1, y2);
        this.field_1324 = Math.max(z1, z2);
    }

    /** Grown by this much on every side. */
    public class_238 method_1014(double value) {
        return new class_238(field_1323 - value, field_1322 - value, field_1321 - value,
                field_1320 + value, field_1325 + value, field_1324 + value);
    }

    /** Stretched along a vector. */
    public class_238 method_18804(class_243 by) {
        double x = by.field_1352;
        double y = by.field_1351;
        double z = by.field_1350;
        return new class_238(field_1323 + Math.min(0, x), field_1322 + Math.min(0, y), field_1321 + Math.min(0, z),
                field_1320 + Math.max(0, x), field_1325 + Math.max(0, y), field_1324 + Math.max(0, z));
    }

    public boolean standInIntersects(class_238 other) {
        return field_1323 < other.field_1320 && field_1320 > other.field_1323 && field_1322 < other.field_1325
                && field_1325 > other.field_1322 && field_1321 < other.field_1324 && field_1324 > other.field_1321;
    }

    /** Where the segment from start to end first enters this box. */
    public Optional<class_243> method_992(class_243 start, class_243 end) {
        double[] t = {0.0D, 1.0D};
        if (!clip(start.field_1352, end.field_1352 - start.field_1352, field_1323, field_1320, t)
                || !clip(start.field_1351, end.field_1351 - start.field_1351, field_1322, field_1325, t)
                || !clip(start.field_1350, end.field_1350 - start.field_1350, field_1321, field_1324, t)) {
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
