package net.minecraft;

import java.util.ArrayList;
import java.util.List;

import standin.game.Out;

/**
 * Stand-in for Minecraft's chat HUD: keeps the messages that arrived, newest last, and their rows:
 * each message wrapped to the chat's width, rows kept newest first, the bottom row of a message
 * ending it. Row 0 sits 40 px above the bottom of the screen, each row 9 px high at the chat's
 * scale, text from x = 2.
 */
public class class_338 {
    private static final int FOCUSED_ROWS = 20;

    private final class_310 client;
    private final List<class_2561> messages = new ArrayList<>();
    private final List<class_303.class_7590> field_2064 = new ArrayList<>();
    private int field_2066;

    class_338(class_310 client) {
        this.client = client;
    }

    /** A chat line arrives: kept, wrapped into rows and printed. */
    public void method_1812(class_2561 message) {
        messages.add(message);
        Out.line("chat", Out.text(message));
        double scale = client.field_1690.method_42554().method_41753();
        int width = (int) ((int) (client.field_1690.method_42556().method_41753() * 280.0 + 40.0) / scale);
        List<class_5481> rows = client.field_1772.method_1728(message, width);
        for (int i = 0; i < rows.size(); i++) {
            field_2064.addFirst(new class_303.class_7590(rows.get(i), i == rows.size() - 1));
        }
    }

    public List<class_2561> standInMessages() {
        return messages;
    }

    /** Stand-in: the open chat's rows, oldest at the top. */
    public void standInRender(class_332 context) {
        double scale = client.field_1690.method_42554().method_41753();
        int height = client.method_22683().method_4502();
        int last = Math.min(field_2064.size(), field_2066 + FOCUSED_ROWS);
        for (int i = last - 1; i >= field_2066; i--) {
            context.method_51430(client.field_1772, field_2064.get(i).comp_896(), 2,
                    (int) (height - 40.0 - (i - field_2066 + 1) * 9.0 * scale), 0xFFFFFFFF, true);
        }
    }

    /** Stand-in: the style of the chat character at this point of the screen, or null. */
    public class_2583 standInStyleAt(double x, double y) {
        double scale = client.field_1690.method_42554().method_41753();
        double fromBottom = (client.method_22683().method_4502() - y - 40.0) / scale;
        if (fromBottom < 0.0) return null;
        int row = (int) (fromBottom / 9.0) + field_2066;
        if (row >= field_2064.size() || row >= field_2066 + FOCUSED_ROWS) return null;
        int column = (int) Math.floor((x - 2.0) / scale / client.field_1772.method_1727(" "));
        class_2583[] found = {null};
        field_2064.get(row).comp_896().accept((index, style, codePoint) -> {
            if (index != column) return true;
            found[0] = style;
            return false;
        });
        return found[0];
    }
}
