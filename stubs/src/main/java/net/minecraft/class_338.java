package net.minecraft;

import java.util.ArrayList;
import java.util.List;

import standin.game.Out;

/**
 * Stand-in for Minecraft's chat HUD. A message is wrapped to the chat's width into rows, kept newest
 * first; the bottom row of a message ends it. Row 0 sits 40 px above the bottom of the screen, each
 * row 9 px high at the chat's scale, text from x = 2.
 */
public class class_338 {
    private static final int FOCUSED_ROWS = 20;

    private final class_310 client;
    private final List<class_303.class_7590> field_2064 = new ArrayList<>();
    private int field_2066;

    class_338(class_310 client) {
        this.client = client;
    }

    public void method_1812(class_2561 message) {
        Out.line("chat", Out.text(message));
        double scale = client.field_1690.method_42554().method_41753();
        int maxWidth = (int) ((int) (client.field_1690.method_42556().method_41753() * 280.0 + 40.0) / scale);
        List<List<Glyph>> rows = new ArrayList<>();
        List<Glyph> row = new ArrayList<>();
        int[] width = {0};
        rows.add(row);
        message.standInVisit(class_2583.field_24360, (index, style, codePoint) -> {
            List<Glyph> current = rows.getLast();
            int glyphWidth = client.field_1772.standInWidth(style);
            if (codePoint == '\n' || width[0] + glyphWidth > maxWidth) {
                List<Glyph> next = new ArrayList<>();
                int space = lastSpace(current);
                if (codePoint != '\n' && space >= 0) {
                    next.addAll(current.subList(space + 1, current.size()));
                    current.subList(space, current.size()).clear();
                }
                rows.add(next);
                current = next;
                width[0] = 0;
                for (Glyph glyph : next) width[0] += client.field_1772.standInWidth(glyph.style());
                if (codePoint == '\n') return true;
            }
            current.add(new Glyph(codePoint, style));
            width[0] += glyphWidth;
            return true;
        });
        for (int i = 0; i < rows.size(); i++) {
            List<Glyph> glyphs = List.copyOf(rows.get(i));
            field_2064.addFirst(new class_303.class_7590(visitor -> {
                for (int index = 0; index < glyphs.size(); index++) {
                    if (!visitor.accept(index, glyphs.get(index).style(), glyphs.get(index).codePoint())) return false;
                }
                return true;
            }, i == rows.size() - 1));
        }
    }

    /** Stand-in: the open chat's rows, oldest at the top. */
    public void standInRender(class_332 context) {
        double scale = client.field_1690.method_42554().method_41753();
        int height = client.method_22683().method_4502();
        int last = Math.min(field_2064.size(), field_2066 + FOCUSED_ROWS);
        for (int i = last - 1; i >= field_2066; i--) {
            StringBuilder text = new StringBuilder();
            field_2064.get(i).comp_896().accept((index, style, codePoint) -> {
                text.appendCodePoint(codePoint);
                return true;
            });
            context.standInText(text.toString(), 2, (int) (height - 40.0 - (i - field_2066 + 1) * 9.0 * scale));
        }
    }

    /** Stand-in: the style of the chat character at this point of the screen, or null. */
    public class_2583 standInStyleAt(double x, double y) {
        double scale = client.field_1690.method_42554().method_41753();
        double fromBottom = (client.method_22683().method_4502() - y - 40.0) / scale;
        if (fromBottom < 0.0) return null;
        int row = (int) (fromBottom / 9.0) + field_2066;
        if (row >= field_2064.size() || row >= field_2066 + FOCUSED_ROWS) return null;
        double textX = (x - 2.0) / scale;
        if (textX < 0.0) return null;
        class_2583[] found = {null};
        int[] left = {0};
        field_2064.get(row).comp_896().accept((index, style, codePoint) -> {
            left[0] += client.field_1772.standInWidth(style);
            if (textX < left[0]) {
                found[0] = style;
                return false;
            }
            return true;
        });
        return found[0];
    }

    private static int lastSpace(List<Glyph> glyphs) {
        for (int i = glyphs.size() - 1; i > 0; i--) {
            if (glyphs.get(i).codePoint() == ' ') return i;
        }
        return -1;
    }

    private record Glyph(int codePoint, class_2583 style) {
    }
}
