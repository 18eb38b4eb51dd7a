/*
 * Shows a timed passport panel on the client from a JSON message. open parses and checks the
 * message, then stores it in the shared static current and resets ageTicks. Each tick call
 * advances ageTicks and clears current once durationTicks is reached. render reads the same state
 * every frame: it fades the panel in and out, wraps and height-clips the lines (adding a "more"
 * marker when some are cut), and draws them with a progress bar that shrinks toward zero. Lines
 * starting with the secret-sign prefix take a taller 28-pixel slot, and the wrapping, height and
 * drawing code must all agree on that.
 */
package online.albevan.spaosi.dls;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.util.ArrayList;
import java.util.List;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_310;
import net.minecraft.class_327;
import net.minecraft.class_332;

@Environment(EnvType.CLIENT)
public final class SpaosiPassportOverlay {
    private static final Gson GSON = new Gson();
    private static PassportData current;
    private static int ageTicks;

    private SpaosiPassportOverlay() {}

    /**
     * Returns true only when a new panel was stored. A blank input, a non-object root, a wrong id
     * and overlay pair, or any parse exception returns false and leaves the current panel as it
     * was.
     */
    public static boolean open(String json) {
        if (json == null || json.isBlank()) return false;
        try {
            JsonObject root = JsonParser.parseString(json).getAsJsonObject();
            String id = string(root, "id", "");
            String overlay = string(root, "overlay", "");
            // Either field is enough, and both are compared ignoring case.
            if (!"player_passport_overlay".equalsIgnoreCase(id) && !"passport".equalsIgnoreCase(overlay)) return false;
            String title = string(root, "title", "Паспорт");
            String subject = string(root, "subject", "");
            // Seconds become ticks at 20 per second, with a floor of 20: 5 gives 100, while 0 or a
            // negative value gives 20.
            int durationTicks = Math.max(20, intValue(root, "durationSeconds", 5) * 20);
            List<String> lines = new ArrayList<>();
            JsonArray array = root.has("lines") && root.get("lines").isJsonArray() ? root.getAsJsonArray("lines") : new JsonArray();
            for (JsonElement element : array) {
                if (element == null || element.isJsonNull()) continue;
                // A non-string element such as an object can make getAsString throw, which rejects
                // the whole message through the catch below.
                String line = element.getAsString();
                if (line != null && !line.isBlank()) lines.add(line.trim());
            }
            current = new PassportData(title, subject, lines, durationTicks);
            // Restarting the age means a new message replaces the old panel and gets its full
            // duration.
            ageTicks = 0;
            return true;
        } catch (Exception ignored) {
            return false;
        }
    }

    /**
     * Must be called once per tick for the panel to expire. The age and duration together drive
     * the fades and the progress bar in render.
     */
    public static void tick() {
        if (current == null) return;
        ageTicks++;
        if (ageTicks >= current.durationTicks) {
            current = null;
            ageTicks = 0;
        }
    }

    public static void render(class_332 context) {
        // current is read once, so the whole frame draws a single snapshot even if tick clears it.
        PassportData data = current;
        class_310 client = class_310.method_1551();
        if (data == null || client == null || client.field_1724 == null || client.field_1772 == null) return;

        class_327 tr = client.field_1772;
        int width = client.method_22683().method_4486();
        int height = client.method_22683().method_4502();
        // Remaining fraction of the duration: age 25 of 100 gives 0.75, which sets the filled
        // length of the bottom bar.
        float progress = 1.0F - Math.min(1.0F, Math.max(0.0F, ageTicks / (float) Math.max(1, data.durationTicks)));
        // Fades in over 6 ticks and out over the last 10; age 0 gives alpha 0, so nothing is drawn
        // on the first frame.
        float fadeIn = Math.min(1.0F, ageTicks / 6.0F);
        float fadeOut = Math.min(1.0F, Math.max(0.0F, (data.durationTicks - ageTicks) / 10.0F));
        float fade = Math.min(fadeIn, fadeOut);
        int alpha = (int)(238 * fade);
        if (alpha <= 5) return;

        // Width is the larger of a third of the screen and half minus 24, clamped to 210..310: a
        // width of 960 gives 310, and 400 gives 210.
        int panelWidth = Math.max(210, Math.min(310, Math.max(width / 3, (width / 2) - 24)));
        int textWidth = panelWidth - 22;
        int maxPanelHeight = Math.max(96, height - 34);
        List<String> wrappedAll = wrapLines(tr, data.lines, textWidth);
        // 57 is the 44-pixel header plus the 13-pixel footer used below, so the lines never push
        // the bar past maxPanelHeight.
        List<String> wrapped = fitLinesByHeight(tr, wrappedAll, Math.max(24, maxPanelHeight - 57), textWidth);
        int lineHeight = totalLineHeight(wrapped);
        int panelHeight = Math.min(maxPanelHeight, 44 + lineHeight + 13);
        int x = width - panelWidth - 14;
        // Centred vertically, then clamped to 12 pixels from the bottom; the outer max keeps the
        // 12-pixel top margin when the panel is taller than the screen.
        int y = Math.max(12, Math.min(height - panelHeight - 12, (height / 2) - (panelHeight / 2)));

        int bg = argb(alpha, 9, 9, 15);
        int bg2 = argb((int)(220 * fade), 27, 24, 42);
        int border = argb((int)(120 * fade), 188, 137, 255);
        int glow = argb((int)(44 * fade), 168, 96, 255);
        // The glow extends 3 pixels beyond the panel, bg2 is inset 1 pixel, and four 1-pixel
        // strips form the border.
        context.method_25294(x - 3, y - 3, x + panelWidth + 3, y + panelHeight + 3, glow);
        context.method_25294(x, y, x + panelWidth, y + panelHeight, bg);
        context.method_25294(x + 1, y + 1, x + panelWidth - 1, y + panelHeight - 1, bg2);
        context.method_25294(x, y, x + panelWidth, y + 1, border);
        context.method_25294(x, y + panelHeight - 1, x + panelWidth, y + panelHeight, border);
        context.method_25294(x, y, x + 1, y + panelHeight, border);
        context.method_25294(x + panelWidth - 1, y, x + panelWidth, y + panelHeight, border);

        int titleColor = argb((int)(255 * fade), 239, 232, 255);
        int subColor = argb((int)(206 * fade), 184, 174, 216);
        int labelColor = argb((int)(188 * fade), 152, 145, 178);
        int valueColor = argb((int)(242 * fade), 232, 230, 247);
        int warnColor = argb((int)(255 * fade), 255, 122, 132);
        context.method_25303(tr, data.title, x + 10, y + 8, titleColor);
        if (!data.subject.isBlank()) {
            // The subject is right-aligned and cut to leave 88 pixels for the title; the title
            // itself is not cut.
            String subject = fit(tr, data.subject, panelWidth - 88);
            context.method_25303(tr, subject, x + panelWidth - 10 - tr.method_1727(subject), y + 8, subColor);
        }

        int cursorY = y + 27;
        context.method_25294(x + 10, cursorY - 3, x + panelWidth - 10, cursorY - 2, argb((int)(70 * fade), 210, 185, 255));
        for (String line : wrapped) {
            // A badge is drawn 3 pixels down inside a 28-pixel step, matching the heights used by
            // totalLineHeight and fitLinesByHeight.
            if (isSecretBadgeLine(line)) {
                renderSecretBadge(context, tr, line, x + 8, cursorY + 3, panelWidth - 16, fade);
                cursorY += 28;
                continue;
            }

            int colon = line.indexOf(':');
            // A colon at index 0 or no colon at all falls through to a plain line; otherwise the
            // text up to and including the first colon is the label.
            if (colon > 0) {
                String label = line.substring(0, colon + 1);
                String value = line.substring(colon + 1).trim();
                context.method_25303(tr, label, x + 10, cursorY + 4, labelColor);
                int vx = x + 10 + tr.method_1727(label) + 4;
                // Three specific values, matched ignoring case, switch the value to the warning
                // colour.
                int color = value.equalsIgnoreCase("Нет") || value.equalsIgnoreCase("Скрыто") || value.equalsIgnoreCase("Пиздабол") ? warnColor : valueColor;
                context.method_25303(tr, fit(tr, value, x + panelWidth - 12 - vx), vx, cursorY + 4, color);
            } else {
                context.method_25303(tr, fit(tr, line, textWidth), x + 10, cursorY + 4, valueColor);
            }
            cursorY += 12;
        }

        int barX1 = x + 10;
        int barY1 = y + panelHeight - 9;
        int barX2 = x + panelWidth - 10;
        int barY2 = barY1 + 3;
        context.method_25294(barX1, barY1, barX2, barY2, argb((int)(80 * fade), 75, 68, 100));
        // At least one pixel stays filled even when progress reaches 0.
        int filled = barX1 + Math.max(1, (int) ((barX2 - barX1) * progress));
        context.method_25294(barX1, barY1, filled, barY2, argb((int)(210 * fade), 189, 139, 255));
    }

    /**
     * Badge lines are kept whole. Other lines are split greedily: cut shrinks from the full length
     * while the prefix plus an ellipsis measures wider than maxWidth, but never below 8. The break
     * then moves back to the last space when that space sits past index 8. At least one character
     * is consumed on each pass, so the loop ends.
     */
    private static List<String> wrapLines(class_327 tr, List<String> lines, int maxWidth) {
        List<String> out = new ArrayList<>();
        if (lines == null) return out;
        for (String line : lines) {
            if (line == null || line.isBlank()) continue;
            String remaining = line.trim();
            if (isSecretBadgeLine(remaining)) {
                out.add(remaining);
                continue;
            }
            while (!remaining.isEmpty()) {
                if (tr.method_1727(remaining) <= maxWidth) {
                    out.add(remaining);
                    break;
                }
                int cut = remaining.length();
                while (cut > 8 && tr.method_1727(remaining.substring(0, cut) + "…") > maxWidth) cut--;
                int space = remaining.lastIndexOf(' ', Math.max(1, cut));
                if (space > 8) cut = space;
                out.add(remaining.substring(0, Math.max(1, cut)).trim());
                remaining = remaining.substring(Math.min(remaining.length(), Math.max(1, cut))).trim();
            }
        }
        return out;
    }

    private static boolean isSecretBadgeLine(String line) {
        return line != null && line.trim().startsWith("Тайный знак:");
    }

    /**
     * Must use the same 28 and 12 pixel heights as render's cursor steps, or the computed panel
     * height will not match what is drawn.
     */
    private static int totalLineHeight(List<String> lines) {
        int total = 0;
        if (lines == null) return total;
        for (String line : lines) total += isSecretBadgeLine(line) ? 28 : 12;
        return total;
    }

    /**
     * Adds lines until the next one would exceed maxHeight. It then removes earlier lines until a
     * 12-pixel marker fits, counting each removed line as hidden. For example, with maxHeight 40
     * and three 12-pixel lines already used (36), a fourth line sets hidden to size minus 3, one
     * line is popped (used 24), and the marker shows hidden + 1. If the list empties and the
     * marker still does not fit, no marker is added.
     */
    private static List<String> fitLinesByHeight(class_327 tr, List<String> lines, int maxHeight, int maxWidth) {
        List<String> out = new ArrayList<>();
        if (lines == null || lines.isEmpty()) return out;
        int used = 0;
        for (int i = 0; i < lines.size(); i++) {
            String line = lines.get(i);
            int h = isSecretBadgeLine(line) ? 28 : 12;
            if (used + h > maxHeight) {
                // Drop trailing lines until the "more" marker fits
                int hidden = lines.size() - i;
                String more = "... еще " + hidden;
                int moreHeight = 12;
                while (!out.isEmpty() && used + moreHeight > maxHeight) {
                    String removed = out.remove(out.size() - 1);
                    used -= isSecretBadgeLine(removed) ? 28 : 12;
                    hidden++;
                    more = "... еще " + hidden;
                }
                if (used + moreHeight <= maxHeight) out.add(fit(tr, more, maxWidth));
                break;
            }
            out.add(line);
            used += h;
        }
        return out;
    }

    /**
     * Strips the prefix and splits on the last " | " into a name and a role; a separator at index
     * 0 is not split. The 24-pixel box fits inside the 28-pixel slot, and the text colour changes
     * depending on whether a role exists.
     */
    private static void renderSecretBadge(class_332 context, class_327 tr, String line, int x, int y, int width, float fade) {
        String raw = line == null ? "" : line.trim();
        String value = raw.startsWith("Тайный знак:") ? raw.substring("Тайный знак:".length()).trim() : raw;
        String name = value;
        String role = "";
        int split = value.lastIndexOf(" | ");
        if (split > 0) {
            name = value.substring(0, split).trim();
            role = value.substring(split + 3).trim();
        }

        int h = 24;
        int bg = argb((int)(230 * fade), 4, 5, 8);
        int bg2 = argb((int)(210 * fade), 15, 13, 20);
        int border = argb((int)(190 * fade), 174, 139, 78);
        int glow = argb((int)(42 * fade), 188, 142, 68);
        int title = argb((int)(255 * fade), 216, 184, 117);
        int valueColor = argb((int)(245 * fade), 238, 232, 216);
        int roleColor = argb((int)(205 * fade), 160, 145, 118);

        context.method_25294(x - 1, y - 1, x + width + 1, y + h + 1, glow);
        context.method_25294(x, y, x + width, y + h, bg);
        context.method_25294(x + 1, y + 1, x + width - 1, y + h - 1, bg2);
        context.method_25294(x, y, x + width, y + 1, border);
        context.method_25294(x, y + h - 1, x + width, y + h, border);
        context.method_25294(x, y, x + 1, y + h, border);
        context.method_25294(x + width - 1, y, x + width, y + h, border);
        context.method_25294(x + 7, y + 6, x + 8, y + h - 6, argb((int)(120 * fade), 118, 91, 54));

        context.method_25303(tr, "✦ Тайный знак", x + 12, y + 4, title);
        String compactRole = role.isBlank() ? "" : " · " + role;
        String badgeText = fit(tr, name + compactRole, width - 20);
        context.method_25303(tr, badgeText, x + 12, y + 14, role.isBlank() ? valueColor : roleColor);
    }

    /**
     * Blank text gives "". Otherwise characters are dropped from the end until the text plus an
     * ellipsis fits, but one character is always kept, so very narrow limits can still overflow.
     */
    private static String fit(class_327 tr, String text, int maxWidth) {
        if (text == null || text.isBlank()) return "";
        if (tr.method_1727(text) <= maxWidth) return text;
        String value = text;
        while (value.length() > 1 && tr.method_1727(value + "…") > maxWidth) value = value.substring(0, value.length() - 1);
        return value + "…";
    }

    /**
     * Missing or JSON null values give the fallback, as does any exception from getAsString, such
     * as for an object value.
     */
    private static String string(JsonObject root, String key, String fallback) {
        JsonElement element = root.get(key);
        if (element == null || element.isJsonNull()) return fallback;
        try {
            String value = element.getAsString();
            return value == null ? fallback : value;
        } catch (Exception ignored) {
            return fallback;
        }
    }

    private static int intValue(JsonObject root, String key, int fallback) {
        JsonElement element = root.get(key);
        if (element == null || element.isJsonNull()) return fallback;
        try { return element.getAsInt(); } catch (Exception ignored) { return fallback; }
    }

    /**
     * Alpha is clamped to 0..255, so fade products stay valid; the colour channels are masked to
     * their low 8 bits.
     */
    private static int argb(int a, int r, int g, int b) {
        int alpha = Math.max(0, Math.min(255, a));
        return (alpha << 24) | ((r & 255) << 16) | ((g & 255) << 8) | (b & 255);
    }

    /**
     * The lines list holds trimmed, non-blank strings, and durationTicks is at least 20 when built
     * by open.
     */
    @Environment(EnvType.CLIENT)
    private record PassportData(String title, String subject, List<String> lines, int durationTicks) {}
}
