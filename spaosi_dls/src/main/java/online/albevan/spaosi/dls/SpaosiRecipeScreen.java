/*
 * Client-only screen that shows a titled 3×3 grid of item icons over a dimmed, slowly pulsing
 * backdrop. Recipes arrive either as a pipe-delimited string through open, or as a JSON object
 * through openIfRecipe, which accepts only objects whose kind is recipe_open. Both parsers turn
 * material names into stacks with stackFor and yield a ParsedRecipe holding nine slots. The new
 * screen is handed to the client's method_1507, and closeScreen passes null to the same call. Each
 * frame draws the backdrop, panel, title, grid with hover tooltip and footer hint in that order,
 * while the tick counter drives the glow.
 */
package online.albevan.spaosi.dls;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.util.Locale;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_11908;
import net.minecraft.class_1792;
import net.minecraft.class_1799;
import net.minecraft.class_1802;
import net.minecraft.class_2561;
import net.minecraft.class_310;
import net.minecraft.class_327;
import net.minecraft.class_332;
import net.minecraft.class_437;
import org.lwjgl.glfw.GLFW;

@Environment(EnvType.CLIENT)
public final class SpaosiRecipeScreen extends class_437 {
    /**
     * Slot edge in pixels; with GAP the grid is 34*3 + 8*2 = 118 pixels wide and tall, and each
     * slot starts 42 pixels after the previous one.
     */
    private static final int SLOT = 34;
    private static final int GAP = 8;

    private final String recipeTitle;
    private final class_1799[] ingredients;
    /**
     * Counts calls to method_25393 and only feeds the sine pulse in renderBackdrop; nothing resets
     * it while the screen lives.
     */
    private int ticks;

    private SpaosiRecipeScreen(String recipeTitle, class_1799[] ingredients) {
        // The blank-title fallback is applied twice, once for the text given to the superclass and
        // once for the field drawn in the header, so both always match.
        super(class_2561.method_43470(recipeTitle == null || recipeTitle.isBlank() ? "Рецепт" : recipeTitle));
        this.recipeTitle = recipeTitle == null || recipeTitle.isBlank() ? "Рецепт" : recipeTitle;
        this.ingredients = ingredients == null ? new class_1799[9] : ingredients;
    }

    /**
     * Parses the pipe format and shows the result; when method_1551 yields null, nothing is parsed
     * or shown.
     */
    public static void open(String data) {
        class_310 client = class_310.method_1551();
        if (client == null) {
            return;
        }
        ParsedRecipe recipe = parse(data);
        client.method_1507(new SpaosiRecipeScreen(recipe.title(), recipe.ingredients()));
    }

    /**
     * Returns true when the JSON is an object whose kind is recipe_open, even if no client is
     * available to show it. Blank input, non-objects, other kinds and any exception during parsing
     * or opening give false.
     */
    public static boolean openIfRecipe(String rawJson) {
        if (rawJson == null || rawJson.isBlank()) {
            return false;
        }
        try {
            JsonElement element = JsonParser.parseString(rawJson);
            if (!element.isJsonObject()) {
                return false;
            }
            JsonObject root = element.getAsJsonObject();
            // A missing, null or non-primitive kind yields the fallback, so such objects are
            // rejected here.
            if (!"recipe_open".equals(string(root, "kind", ""))) {
                return false;
            }
            class_310 client = class_310.method_1551();
            if (client == null) {
                return true;
            }
            // parseJson throws when an ingredient entry is an object or array, and the catch below
            // turns that into false even though the kind matched.
            ParsedRecipe recipe = parseJson(root);
            client.method_1507(new SpaosiRecipeScreen(recipe.title(), recipe.ingredients()));
            return true;
        } catch (Exception ignored) {
            return false;
        }
    }

    @Override
    public boolean method_25421() {
        return false;
    }

    @Override
    public boolean method_25404(class_11908 keyInput) {
        // 256 = Escape, 69 = E
        if (keyInput.comp_4795() == GLFW.GLFW_KEY_ESCAPE || keyInput.comp_4795() == GLFW.GLFW_KEY_E) {
            // Returning true here means the superclass key handling never sees Escape or E.
            closeScreen();
            return true;
        }
        return super.method_25404(keyInput);
    }

    @Override
    public void method_25393() {
        // Advanced before the superclass tick; at 0.045 radians per tick the glow repeats about
        // every 140 ticks.
        this.ticks++;
        super.method_25393();
    }

    @Override
    public void method_25394(class_332 context, int mouseX, int mouseY, float delta) {
        int w = this.field_22789;
        int h = this.field_22790;
        class_327 tr = this.field_22793;

        renderBackdrop(context, w, h);

        // All sizes come from constants: gridW = gridH = 118, panelW = max(232, 194) = 232 and
        // panelH = 210, so the panel has the same size in every window and only its position
        // follows the window.
        int gridW = SLOT * 3 + GAP * 2;
        int gridH = SLOT * 3 + GAP * 2;
        int panelW = Math.max(232, gridW + 76);
        int panelH = gridH + 92;
        // Integer halving centres the panel; on an odd width such as 855 the left margin is 311
        // and the right 312.
        int panelX = w / 2 - panelW / 2;
        int panelY = h / 2 - panelH / 2;
        renderPanel(context, panelX, panelY, panelW, panelH);

        context.method_27534(tr, class_2561.method_43470(recipeTitle), w / 2, panelY + 18, 0xFFEFE8FF);

        // The grid is centred on the window rather than the panel, which lines up because the
        // panel is centred the same way; it starts 48 pixels below the panel top, under the title
        // at +18.
        int gridX = w / 2 - gridW / 2;
        int gridY = panelY + 48;
        renderGrid(context, tr, gridX, gridY, mouseX, mouseY);

        context.method_27534(tr, class_2561.method_43470("Esc - закрыть"), w / 2, panelY + panelH - 23, 0xFF7F789F);

        // The superclass render runs last, so anything it draws lies over the custom panel.
        super.method_25394(context, mouseX, mouseY, delta);
    }

    private void renderBackdrop(class_332 context, int w, int h) {
        // Three base layers: a translucent full-screen dim, an extra violet tint on the top half
        // and a light darkening on the bottom half.
        context.method_25294(0, 0, w, h, 0xAA030309);
        context.method_25294(0, 0, w, h / 2, 0x330E0920);
        context.method_25294(0, h / 2, w, h, 0x22000000);
        // glow swings between 26 and 42; ring i uses glow - 7i clamped to at least 4, so at glow
        // 26 the outermost ring (i = 4) gets alpha 4 instead of -2.
        int glow = 34 + (int)(Math.sin(this.ticks * 0.045D) * 8.0D);
        int cx = w / 2;
        int cy = h / 2;
        // Five concentric rectangles from half-size 150×86 up to 318×198 stack their alpha, so the
        // tint is densest near the centre where all five overlap.
        for (int i = 0; i < 5; i++) {
            int padX = 150 + i * 42;
            int padY = 86 + i * 28;
            int alpha = Math.max(4, glow - i * 7);
            context.method_25294(cx - padX, cy - padY, cx + padX, cy + padY, argb(alpha, 58, 30, 96));
        }
    }

    private void renderPanel(class_332 context, int x, int y, int w, int h) {
        // Drawn outermost first: a 4-pixel shadow, then three frames each inset by 2 pixels, so
        // later fills cover the middle of earlier ones and leave thin borders.
        context.method_25294(x - 4, y - 4, x + w + 4, y + h + 4, 0x66000000);
        context.method_25294(x, y, x + w, y + h, 0xF0060610);
        context.method_25294(x + 2, y + 2, x + w - 2, y + h - 2, 0xEE151225);
        context.method_25294(x + 4, y + 4, x + w - 4, y + h - 4, 0xEE211936);
        int accent = 0xFFB58BFF;
        // Accent lines: a 1-pixel rule near the top and bottom edges plus 2-pixel-wide,
        // 14-pixel-tall corner ticks, brighter at the top than at the bottom.
        context.method_25294(x + 10, y + 8, x + w - 10, y + 9, accent);
        context.method_25294(x + 10, y + h - 9, x + w - 10, y + h - 8, 0xFF5F4A94);
        context.method_25294(x + 8, y + 8, x + 10, y + 22, accent);
        context.method_25294(x + w - 10, y + 8, x + w - 8, y + 22, accent);
        context.method_25294(x + 8, y + h - 22, x + 10, y + h - 8, 0xFF5F4A94);
        context.method_25294(x + w - 10, y + h - 22, x + w - 8, y + h - 8, 0xFF5F4A94);
    }

    private void renderGrid(class_332 context, class_327 tr, int gridX, int gridY, int mouseX, int mouseY) {
        String hoveredName = null;
        for (int row = 0; row < 3; row++) {
            for (int col = 0; col < 3; col++) {
                // index walks the grid row by row, so ingredient 0 is top-left, 2 top-right and 8
                // bottom-right; row 1, col 2 gives index 5 at gridX + 84, gridY + 42.
                int index = row * 3 + col;
                int x = gridX + col * (SLOT + GAP);
                int y = gridY + row * (SLOT + GAP);
                // Half-open bounds keep a pointer on a slot edge from counting twice; the 8-pixel
                // gap belongs to no slot.
                boolean hovered = mouseX >= x && mouseX < x + SLOT && mouseY >= y && mouseY < y + SLOT;
                renderSlot(context, x, y, hovered);
                // Indices past a shorter array render as empty slots instead of throwing.
                class_1799 stack = index < ingredients.length ? ingredients[index] : class_1799.field_8037;
                if (!stack.method_7960()) {
                    // An offset of 9 centres a 16-pixel item icon in the 34-pixel slot, since (34
                    // − 16) / 2 = 9.
                    context.method_51427(stack, x + 9, y + 9);
                    if (hovered) {
                        // Only the name is captured here; the tooltip is drawn after the loop so
                        // no later slot paints over it.
                        hoveredName = stack.method_7964().getString();
                    }
                }
            }
        }
        // The box sits 10 pixels right of and below the pointer, is tw + 12 wide and 18 tall, with
        // a 1-pixel dark rim around the inner fill.
        if (hoveredName != null && !hoveredName.isBlank()) {
            int tw = tr.method_1727(hoveredName);
            int boxX = mouseX + 10;
            int boxY = mouseY + 10;
            context.method_25294(boxX - 4, boxY - 4, boxX + tw + 8, boxY + 14, 0xEE05050A);
            context.method_25294(boxX - 3, boxY - 3, boxX + tw + 7, boxY + 13, 0xEE211936);
            context.method_27535(tr, class_2561.method_43470(hoveredName), boxX, boxY, 0xFFEDE8FF);
        }
    }

    private void renderSlot(class_332 context, int x, int y, boolean hovered) {
        // Hovered slots swap to a lighter border and a brighter inner fill; the shadow and dark
        // inner rim stay the same.
        int outer = hovered ? 0xFFD8C0FF : 0xFF6D579C;
        int inner = hovered ? 0xFF332553 : 0xFF130F20;
        context.method_25294(x - 2, y - 2, x + SLOT + 2, y + SLOT + 2, 0x99000000);
        context.method_25294(x, y, x + SLOT, y + SLOT, outer);
        context.method_25294(x + 1, y + 1, x + SLOT - 1, y + SLOT - 1, 0xFF06060B);
        context.method_25294(x + 3, y + 3, x + SLOT - 3, y + SLOT - 3, inner);
        context.method_25294(x + 4, y + 4, x + SLOT - 4, y + 5, 0x552E2448);
    }

    private void closeScreen() {
        class_310.method_1551().method_1507(null);
    }

    private static ParsedRecipe parseJson(JsonObject root) {
        String title = string(root, "title", "Рецепт");
        // Pre-filled with the empty stack so slots not covered by a short array hold an empty
        // stack rather than null.
        class_1799[] stacks = new class_1799[9];
        for (int i = 0; i < stacks.length; i++) {
            stacks[i] = class_1799.field_8037;
        }
        // A null root or a missing or non-array ingredients field behaves like an empty list,
        // giving nine empty slots.
        JsonArray array = root != null && root.has("ingredients") && root.get("ingredients").isJsonArray()
                ? root.getAsJsonArray("ingredients")
                : new JsonArray();
        // Only the first nine entries are read; extra ones are ignored.
        for (int i = 0; i < Math.min(9, array.size()); i++) {
            JsonElement element = array.get(i);
            // JSON null leaves a slot empty; a number comes back as its text from getAsString and
            // then fails the name lookup, while an object or array throws.
            stacks[i] = element == null || element.isJsonNull() ? class_1799.field_8037 : stackFor(element.getAsString());
        }
        // string already covers a missing or null title; this also replaces a blank one.
        return new ParsedRecipe(title == null || title.isBlank() ? "Рецепт" : title, stacks);
    }

    private static String string(JsonObject object, String key, String fallback) {
        try {
            // getAsString throws for objects and arrays, so those also fall back; numbers and
            // booleans come back as their text.
            return object != null && object.has(key) && !object.get(key).isJsonNull() ? object.get(key).getAsString() : fallback;
        } catch (Exception ignored) {
            return fallback;
        }
    }

    // Format: "title|id1,id2,...,id9"
    private static ParsedRecipe parse(String data) {
        String title = "Рецепт";
        class_1799[] stacks = new class_1799[9];
        for (int i = 0; i < stacks.length; i++) {
            stacks[i] = class_1799.field_8037;
        }
        // Null or blank data yields the default title and nine empty slots.
        if (data == null || data.isBlank()) {
            return new ParsedRecipe(title, stacks);
        }
        // Limit 2 splits only at the first pipe, so later pipes stay in the ingredient text; with
        // no pipe the whole string is the trimmed title and all slots stay empty.
        String[] parts = data.split("\\|", 2);
        if (parts.length >= 1 && !parts[0].isBlank()) {
            title = parts[0].trim();
        }
        if (parts.length >= 2) {
            // -1 keeps trailing empty fields, so positions hold: "Cake|wheat,, minecraft:sugar"
            // puts wheat in slot 0, leaves slot 1 empty and resolves slot 2 to sugar.
            String[] ids = parts[1].split(",", -1);
            for (int i = 0; i < Math.min(9, ids.length); i++) {
                stacks[i] = stackFor(ids[i]);
            }
        }
        return new ParsedRecipe(title, stacks);
    }

    private static class_1799 stackFor(String material) {
        if (material == null || material.isBlank()) {
            return class_1799.field_8037;
        }
        // Trim and uppercase come first, then prefix and separator rewriting: " minecraft:short
        // grass" becomes SHORT_GRASS. The prefix is removed wherever it appears, not only at the
        // start.
        String key = material.trim().toUpperCase(Locale.ROOT)
                .replace("MINECRAFT:", "")
                .replace(" ", "_")
                .replace("-", "_");
        if (key.isBlank() || key.equals("AIR") || key.equals("EMPTY") || key.equals("NONE") || key.equals("NULL")) {
            return class_1799.field_8037;
        }
        // Only the listed aliases resolve; any other name falls to null and renders as an empty
        // slot rather than failing.
        class_1792 item = switch (key) {
            case "WHEAT", "MILLET", "PSHENO" -> class_1802.field_8861;
            case "WHEAT_SEEDS", "SEEDS" -> class_1802.field_8317;
            case "PAPER" -> class_1802.field_8407;
            case "STRING", "THREAD" -> class_1802.field_8276;
            case "SHORT_GRASS", "GRASS" -> class_1802.field_8602;
            case "DIRT", "EARTH" -> class_1802.field_8831;
            case "REDSTONE", "REDSTONE_DUST" -> class_1802.field_8725;
            case "DIAMOND" -> class_1802.field_8477;
            case "LEATHER" -> class_1802.field_8745;
            case "PHANTOM_MEMBRANE" -> class_1802.field_8614;
            case "FEATHER" -> class_1802.field_8153;
            case "RABBIT_FOOT" -> class_1802.field_8073;
            case "GUNPOWDER" -> class_1802.field_8054;
            case "GHAST_TEAR" -> class_1802.field_8070;
            case "NETHER_WART" -> class_1802.field_8790;
            case "PRISMARINE_CRYSTALS" -> class_1802.field_8434;
            case "AMETHYST_SHARD" -> class_1802.field_27063;
            case "FERMENTED_SPIDER_EYE" -> class_1802.field_8711;
            case "GLOWSTONE_DUST" -> class_1802.field_8601;
            case "BONE_MEAL" -> class_1802.field_8324;
            case "SUGAR" -> class_1802.field_8479;
            case "BLAZE_POWDER" -> class_1802.field_8183;
            case "SHULKER_SHELL" -> class_1802.field_8815;
            case "EXPERIENCE_BOTTLE", "EXP_BOTTLE" -> class_1802.field_8287;
            case "ENDER_CHEST" -> class_1802.field_8466;
            case "TRAPPED_CHEST" -> class_1802.field_8247;
            case "CHEST" -> class_1802.field_8106;
            case "CALIBRATED_SCULK_SENSOR" -> class_1802.field_43194;
            case "SCULK_SENSOR" -> class_1802.field_28101;
            case "NETHERITE_SCRAP" -> class_1802.field_22021;
            case "GOLD_INGOT" -> class_1802.field_8695;
            case "IRON", "IRON_INGOT" -> class_1802.field_8620;
            case "ROTTEN_FLESH" -> class_1802.field_8511;
            case "BOWL" -> class_1802.field_8428;
            case "BROWN_MUSHROOM" -> class_1802.field_17516;
            case "RED_MUSHROOM" -> class_1802.field_17517;
            case "LAPIS", "LAPIS_LAZULI" -> class_1802.field_8759;
            // Both names share one case, and the ternary picks the item by which alias matched.
            case "ENDER_PEARL", "EYE_OF_ENDER" -> key.equals("EYE_OF_ENDER") ? class_1802.field_8449 : class_1802.field_8634;
            default -> null;
        };
        return item == null ? class_1799.field_8037 : new class_1799(item);
    }

    private static int argb(int alphaValue, int r, int g, int b) {
        // Each channel is clamped to 0..255 before packing, so out-of-range input cannot bleed
        // into neighbouring bytes; argb(30, 58, 30, 96) gives 0x1E3A1E60.
        int alpha = Math.max(0, Math.min(255, alphaValue));
        return alpha << 24
                | Math.max(0, Math.min(255, r)) << 16
                | Math.max(0, Math.min(255, g)) << 8
                | Math.max(0, Math.min(255, b));
    }

    /**
     * Carries a parse result from parse or parseJson to the constructor; both build a nine-entry
     * array in which every entry is set to a stack.
     */
    @Environment(EnvType.CLIENT)
    private record ParsedRecipe(String title, class_1799[] ingredients) {
    }
}
