/*
 * Draws a panel in the top-right corner of the screen that lists the tour ghosts from
 * SpaosiNameplateState closest to the player. On each render call it reads the ghosts again and
 * keeps those within 128 units of the player. It then sorts them nearest first and draws at most
 * four rows, each with a number, a name and a rounded distance. Nothing is drawn when no ghost is
 * in range, or when the client, player or world is missing.
 */
package online.albevan.spaosi.dls;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_2561;
import net.minecraft.class_310;
import net.minecraft.class_327;
import net.minecraft.class_332;

@Environment(EnvType.CLIENT)
public final class ObserverTourHud {
    private ObserverTourHud() {
    }

    public static void render(class_332 context) {
        class_310 client = class_310.method_1551();

        // Without a player or world there is no position to measure from, so the whole panel is
        // skipped.
        if (client == null || client.field_1724 == null || client.field_1687 == null) {
            return;
        }

        List<TourEntry> tours = new ArrayList<>();

        for (SpaosiNameplateState.TourGhostEntry ghost : SpaosiNameplateState.tourGhosts()) {
            // The square root turns the call's result into a straight-line distance, which is used
            // both for the cut-off and for the label.
            double distance = Math.sqrt(client.field_1724.method_5649(ghost.x(), ghost.y(), ghost.z()));

            if (distance > 128.0D) {
                continue;
            }

            tours.add(new TourEntry(ghost.name(), ghost.number(), distance));
        }

        if (tours.isEmpty()) {
            return;
        }

        // Nearest first, so the four rows shown are always the four closest ghosts.
        tours.sort(Comparator.comparingDouble(TourEntry::distance));

        class_327 tr = client.field_1772;

        int width = client.method_22683().method_4486();

        // The panel is anchored to the right edge: on a 400-wide screen x2 is 386 and x1 is 208.
        int x2 = width - 14;
        int panelW = 178;
        int x1 = x2 - panelW;
        int y1 = 18;
        int lineH = 12;
        int visible = Math.min(4, tours.size());
        // Height is the header space plus one row per shown entry: with 3 entries it is 30 + 36 =
        // 66.
        int panelH = 30 + visible * lineH;

        // Draw order matters here: the outer margin comes first, then the panel body, then a
        // one-pixel top stripe painted over it.
        context.method_25294(x1 - 2, y1 - 2, x2 + 2, y1 + panelH + 2, 0x78000000);
        context.method_25294(x1, y1, x2, y1 + panelH, 0xD0140B17);
        context.method_25294(x1, y1, x2, y1 + 1, 0xAAFF78B3);

        context.method_51439(tr, class_2561.method_43470("Невидимый тур рядом"), x1 + 8, y1 + 8, 0xFFFFC7DE, false);

        int y = y1 + 22;

        for (int i = 0; i < visible; i++) {
            TourEntry entry = tours.get(i);

            // The distance is rounded to a whole number, so 12.6 becomes 13.
            String text = "#" + entry.number() + " " + entry.name() + " | " + Math.round(entry.distance()) + "м";

            context.method_51439(
                    tr,
                    class_2561.method_43470(text),
                    x1 + 8,
                    y,
                    0xFFFFFFFF,
                    false
            );

            y += lineH;
        }
    }

    @Environment(EnvType.CLIENT)
    private record TourEntry(String name, int number, double distance) {
    }
}
