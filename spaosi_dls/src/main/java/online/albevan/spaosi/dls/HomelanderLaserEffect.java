/*
 * Turns pipe-delimited "laser" messages into short-lived beams kept in a static list, and on each
 * tick call emits a line of particles for every beam that still has ticks left. sync appends
 * beams, tick draws each live beam, counts it down and drops it once its count reaches zero, and
 * clear empties the list. tick also clears everything when the client, its field_1687 or its
 * field_1713 is null, so beams queued by sync are only drawn while both are present.
 */
package online.albevan.spaosi.dls;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_2398;
import net.minecraft.class_243;
import net.minecraft.class_310;

@Environment(EnvType.CLIENT)
public final class HomelanderLaserEffect {
    private static final List<LaserBeam> BEAMS = new ArrayList<>();

    private HomelanderLaserEffect() {
    }

    public static void sync(String data) {
        if (data == null || data.isBlank()) {
            return;
        }

        // The -1 limit keeps trailing empty fields, so "laser|1|2|3|4|5|6|" still yields 8 parts
        // and the empty tick field falls back to 8.
        String[] parts = data.split("\\|", -1);
        if (parts.length < 8 || !parts[0].equalsIgnoreCase("laser")) {
            return;
        }

        class_243 start = new class_243(parseDouble(parts[1], 0.0D), parseDouble(parts[2], 0.0D), parseDouble(parts[3], 0.0D));
        // Each end coordinate falls back to the matching start coordinate on its own, so an
        // unparsable end axis leaves the beam flat along that axis.
        class_243 end = new class_243(parseDouble(parts[4], start.field_1352), parseDouble(parts[5], start.field_1351), parseDouble(parts[6], start.field_1350));
        // Clamped to 2..30: "100" gives 30, "1" gives 2, and an unparsable value gives 8.
        int ticks = Math.max(2, Math.min(30, parseInt(parts[7], 8)));
        BEAMS.add(new LaserBeam(start, end, ticks));
    }

    public static void tick(class_310 client) {
        if (client == null || client.field_1687 == null || client.field_1713 == null) {
            clear();
            return;
        }

        // An explicit iterator allows expired beams to be removed while looping.
        Iterator<LaserBeam> iterator = BEAMS.iterator();
        while (iterator.hasNext()) {
            LaserBeam beam = iterator.next();
            // A beam with ticksLeft 8 is drawn on 8 calls and removed on the 9th.
            if (beam.ticksLeft <= 0) {
                iterator.remove();
                continue;
            }

            draw(client, beam);
            beam.ticksLeft--;
        }
    }

    public static void clear() {
        BEAMS.clear();
    }

    private static void draw(class_310 client, LaserBeam beam) {
        class_243 diff = beam.end.method_1020(beam.start);
        double length = diff.method_1033();
        // Beams this short draw nothing but still count down in tick.
        if (length <= 0.05D) {
            return;
        }

        class_243 direction = diff.method_1029();
        double step = 0.16D;
        // Points are length / 0.16 truncated and clamped to 1..260: length 10 gives 62 points, and
        // beyond 41.6 the 260-point cap stops short of end.
        int points = Math.min(260, Math.max(1, (int) (length / step)));
        class_243 cursor = beam.start;

        for (int i = 0; i < points; i++) {
            // Cycles 0, 0.002 … 0.008 along the beam and shifts by one each tick as ticksLeft
            // falls.
            double flicker = ((i + beam.ticksLeft) % 5) * 0.002D;
            client.field_1713.method_3056(class_2398.field_11240, cursor.field_1352, cursor.field_1351, cursor.field_1350, flicker, 0.0D, flicker);
            client.field_1713.method_3056(class_2398.field_11207, cursor.field_1352, cursor.field_1351, cursor.field_1350, 0.0D, 0.0D, 0.0D);
            // Extra particles go on every second point and every seventh point.
            if (i % 2 == 0) {
                client.field_1713.method_3056(class_2398.field_11251, cursor.field_1352, cursor.field_1351, cursor.field_1350, 0.0D, 0.0D, 0.0D);
            }
            if (i % 7 == 0) {
                client.field_1713.method_3056(class_2398.field_11239, cursor.field_1352, cursor.field_1351, cursor.field_1350, 0.0D, 0.0D, 0.0D);
            }
            cursor = cursor.method_1019(direction.method_1021(step));
        }
    }

    /**
     * Any failure, including a null value, yields the fallback.
     */
    private static int parseInt(String value, int fallback) {
        try {
            return Integer.parseInt(value);
        } catch (Exception ignored) {
            return fallback;
        }
    }

    private static double parseDouble(String value, double fallback) {
        try {
            return Double.parseDouble(value);
        } catch (Exception ignored) {
            return fallback;
        }
    }

    @Environment(EnvType.CLIENT)
    private static final class LaserBeam {
        private final class_243 start;
        private final class_243 end;
        /**
         * Counted down by tick once per draw.
         */
        private int ticksLeft;

        private LaserBeam(class_243 start, class_243 end, int ticksLeft) {
            this.start = start;
            this.end = end;
            this.ticksLeft = ticksLeft;
        }
    }
}
