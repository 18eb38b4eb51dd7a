package net.minecraft;

import java.util.ArrayList;
import java.util.List;

/** Stand-in for Minecraft's player list (tab) HUD: a header, one row per listed player, a footer. */
public class class_355 {
    private static final class_2960 field_45365 = class_2960.method_60655("minecraft", "icon/ping_unknown");
    private static final class_2960 field_45366 = class_2960.method_60655("minecraft", "icon/ping_1");
    private static final class_2960 field_45367 = class_2960.method_60655("minecraft", "icon/ping_2");
    private static final class_2960 field_45368 = class_2960.method_60655("minecraft", "icon/ping_3");
    private static final class_2960 field_45369 = class_2960.method_60655("minecraft", "icon/ping_4");
    private static final class_2960 field_45370 = class_2960.method_60655("minecraft", "icon/ping_5");

    private final class_310 client;
    private class_2561 field_2153;
    private class_2561 field_2154;

    public class_355(class_310 client) {
        this.client = client;
    }

    /** Draws the list centred at the top: header, rows of name and latency icon, footer. */
    public void method_1919(class_332 context, int scaledWindowWidth, class_269 scoreboard, class_266 objective) {
        // Scoreboard and objective are ignored, and players keep arrival order in one 120-pixel
        // column, unlike Minecraft, which sorts entries, splits them into columns and shows heads
        // and objective scores.
        class_327 renderer = client.field_1772;
        List<class_640> entries = new ArrayList<>(client.method_1562().method_2880());
        int width = 120;
        int x = (scaledWindowWidth - width) / 2;
        int y = 10;
        if (field_2153 != null) {
            context.method_27534(renderer, field_2153, scaledWindowWidth / 2, y, -1);
            y += 10;
        }
        for (class_640 entry : entries) {
            context.method_25294(x, y, x + width, y + 8, 0x20FFFFFF);
            class_2561 name = entry.method_2971() != null ? entry.method_2971() : class_2561.method_43470(entry.method_2966().name());
            context.method_51439(renderer, name, x, y, -1, true);
            method_1923(context, width, x, y, entry);
            y += 9;
        }
        if (field_2154 != null) context.method_27534(renderer, field_2154, scaledWindowWidth / 2, y + 1, -1);
    }

    /** The latency icon at the right end of a row. */
    protected void method_1923(class_332 context, int width, int x, int y, class_640 entry) {
        int latency = entry.method_2959();
        class_2960 icon = latency < 0 ? field_45365 : latency < 150 ? field_45370 : latency < 300 ? field_45369
                : latency < 600 ? field_45368 : latency < 1000 ? field_45367 : field_45366;
        context.method_52707(class_10799.field_56883, icon, x + width - 11, y, 10, 8, -1);
    }

    /** Stand-in: the server sets the header and footer. */
    public void standInSetHeaderFooter(class_2561 header, class_2561 footer) {
        this.field_2153 = header;
        this.field_2154 = footer;
    }
}
