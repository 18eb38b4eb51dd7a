/*
 * Replaces what method_1919 draws with a compact grid, and recolors latency icons for moderators.
 * Entries from the client's network handler are filtered through SpaosiNameplateState, sorted, and
 * laid out in up to six columns of at most 20 rows. When they overflow, they are split into pages
 * that advance every five seconds while the list stays open. Wrapped header and footer text is
 * centered above and below the grid, with a page counter between header and grid when there is
 * more than one page. The method_1923 hook and spaosi$drawLatencyIcon apply the same moderator
 * tint to the latency icon, and profile id and name are read reflectively.
 */
package online.albevan.spaosi.dls.mixin;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.UUID;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_10799;
import net.minecraft.class_2561;
import net.minecraft.class_266;
import net.minecraft.class_269;
import net.minecraft.class_2960;
import net.minecraft.class_310;
import net.minecraft.class_327;
import net.minecraft.class_332;
import net.minecraft.class_355;
import net.minecraft.class_5481;
import net.minecraft.class_640;

import online.albevan.spaosi.dls.SpaosiNameplateState;

import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Environment(EnvType.CLIENT)
@Mixin(class_355.class)
public abstract class PlayerListHudPingMixin {
    /**
     * Tint for the latency icon of entries that SpaosiNameplateState.tabModerator accepts, used
     * both in grid cells and in the method_1923 hook.
     */
    private static final int SPAOSI_MODERATOR_PING_COLOR = 0xFFFF3333;
    private static final int PAGE_SWITCH_MILLIS = 5000;
    private static final int TAB_RESET_MILLIS = 650;
    private static final int ROW_HEIGHT = 9;
    private static final int COLUMN_GAP = 5;
    private static final int SCREEN_MARGIN = 10;
    private static final int TOP_MARGIN = 10;
    private static final int PING_SPACE = 14;
    /**
     * The first layout pass clamps the cell width between MIN_CELL_WIDTH and MAX_CELL_WIDTH; only
     * a screen narrower than that can push it lower, and never below 48.
     */
    private static final int MIN_CELL_WIDTH = 82;
    private static final int MAX_CELL_WIDTH = 150;
    private static final int MAX_ROWS_PER_COLUMN = 20;

    /**
     * Static, so the paging state is shared by every instance: one field marks when the current
     * opening began, the other the previous frame, and the page index is derived from the time
     * since the opening.
     */
    private static long spaosi$tabOpenedAtMillis = 0L;
    private static long spaosi$lastRenderAtMillis = 0L;

    /**
     * Six latency textures, chosen by spaosi$latencyTexture from a latency value.
     */
    @Shadow @Final private static class_2960 field_45365;
    @Shadow @Final private static class_2960 field_45366;
    @Shadow @Final private static class_2960 field_45367;
    @Shadow @Final private static class_2960 field_45368;
    @Shadow @Final private static class_2960 field_45369;
    @Shadow @Final private static class_2960 field_45370;
    /**
     * Wrapped into the header lines drawn above the grid; field_2154 supplies the footer lines
     * below it.
     */
    @Shadow private class_2561 field_2153;
    @Shadow private class_2561 field_2154;

    /**
     * Runs before method_1919 and cancels it after drawing, so the target's own list never appears
     * once this path completes; require = 0 lets loading continue if the target is absent.
     */
    @Inject(
            method = "method_1919",
            at = @At("HEAD"),
            cancellable = true,
            require = 0
    )
    private void spaosi$renderCompactPagedPlayerList(class_332 context, int scaledWindowWidth, class_269 scoreboard, class_266 objective, CallbackInfo ci) {
        class_310 client = class_310.method_1551();
        // Returning without cancelling leaves the target method to draw whenever any of these
        // client parts is missing.
        if (client == null || client.field_1724 == null || client.method_1562() == null || client.field_1772 == null) {
            return;
        }

        List<class_640> entries = new ArrayList<>(client.method_1562().method_2880());
        // Drops null entries, entries without a profile, those whose profile name is "spaosi" in
        // any letter case, and those that SpaosiNameplateState.tabVisible rejects.
        entries.removeIf(entry -> entry == null || entry.method_2966() == null || "spaosi".equalsIgnoreCase(spaosi$profileName(entry)) || !SpaosiNameplateState.tabVisible(spaosi$profileId(entry)));
        // With nothing left, the target is still cancelled, so neither the list nor the header or
        // footer appears.
        if (entries.isEmpty()) {
            ci.cancel();
            return;
        }

        // The key is the trimmed profile name, or the display text stripped of formatting when the
        // name is blank; ties fall back to the raw profile name, both compared case-insensitively.
        entries.sort(Comparator.comparing((class_640 entry) -> spaosi$sortName(entry), String.CASE_INSENSITIVE_ORDER)
                .thenComparing(entry -> spaosi$profileName(entry), String.CASE_INSENSITIVE_ORDER));

        class_327 textRenderer = client.field_1772;
        int screenWidth = Math.max(1, scaledWindowWidth);
        int screenHeight = Math.max(1, client.method_22683().method_4502());
        int availableWidth = Math.max(MIN_CELL_WIDTH, screenWidth - SCREEN_MARGIN * 2);

        List<class_5481> headerLines = spaosi$wrapLines(textRenderer, field_2153, availableWidth);
        List<class_5481> footerLines = spaosi$wrapLines(textRenderer, field_2154, availableWidth);
        int headerHeight = spaosi$textBlockHeight(headerLines);
        int footerHeight = spaosi$textBlockHeight(footerLines);
        // Reserves the header, the footer, one row for the page counter and 6 pixels. Example: a
        // 240-pixel-high screen with no header or footer reserves 15, leaves 240-20-15=205, and
        // 205/9=22 rows are capped to 20.
        int reservedHeight = headerHeight + footerHeight + ROW_HEIGHT + 6;
        int availableHeight = Math.max(ROW_HEIGHT * 4, screenHeight - TOP_MARGIN * 2 - reservedHeight);
        int rowsCapacity = Math.max(4, Math.min(MAX_ROWS_PER_COLUMN, availableHeight / ROW_HEIGHT));

        int longestNameWidth = spaosi$longestNameWidth(textRenderer, entries);
        // Example: a longest name of 60 pixels gives 60+14+4=78, which is raised to the 82
        // minimum.
        int cellWidth = Math.max(MIN_CELL_WIDTH, Math.min(MAX_CELL_WIDTH, longestNameWidth + PING_SPACE + 4));
        if (cellWidth > availableWidth) {
            cellWidth = Math.max(48, availableWidth);
        }

        // Example: a width of 427 gives availableWidth 407 and (407+5)/(82+5)=4 columns; the count
        // never exceeds 6.
        int maxColumnsByWidth = Math.max(1, Math.min(6, (availableWidth + COLUMN_GAP) / Math.max(1, cellWidth + COLUMN_GAP)));
        // With 130 entries and 20 rows, 7 columns are desired, 4 fit, so pageSize is 80 and
        // pageCount is 2.
        int desiredColumns = Math.max(1, (entries.size() + rowsCapacity - 1) / rowsCapacity);
        int columns = Math.max(1, Math.min(maxColumnsByWidth, desiredColumns));
        int pageSize = Math.max(1, rowsCapacity * columns);
        int pageCount = Math.max(1, (entries.size() + pageSize - 1) / pageSize);

        // A gap between frames means the tab list was reopened, so paging restarts from the first page
        long now = System.currentTimeMillis();
        if (spaosi$tabOpenedAtMillis <= 0L || now - spaosi$lastRenderAtMillis > TAB_RESET_MILLIS) {
            spaosi$tabOpenedAtMillis = now;
        }
        spaosi$lastRenderAtMillis = now;

        // The index counts whole five-second periods since opening, wrapped by pageCount: after
        // 12000 ms with 2 pages, 2 % 2 = 0 returns to the first page.
        int page = pageCount <= 1 ? 0 : (int) (((now - spaosi$tabOpenedAtMillis) / PAGE_SWITCH_MILLIS) % pageCount);
        int from = Math.min(entries.size(), page * pageSize);
        int to = Math.min(entries.size(), from + pageSize);
        // In the 130-entry example, the second page covers indices 80 up to 130.
        List<class_640> visible = entries.subList(from, to);

        // Recomputed from this page's own size, so a short last page is not spread over unused
        // columns: 50 entries with 20 rows give min(4, 3)=3 columns and ceil(50/3)=17 rows.
        int visibleColumns = Math.max(1, Math.min(columns, (visible.size() + rowsCapacity - 1) / rowsCapacity));
        int visibleRows = Math.max(1, Math.min(rowsCapacity, (visible.size() + visibleColumns - 1) / visibleColumns));
        int pageHeight = pageCount > 1 ? ROW_HEIGHT + 2 : 0;
        int panelWidth = visibleColumns * cellWidth + (visibleColumns - 1) * COLUMN_GAP;
        // If the columns still overflow, the available width minus the gaps is split evenly among
        // them, again with a floor of 48.
        if (panelWidth > availableWidth) {
            cellWidth = Math.max(48, (availableWidth - COLUMN_GAP * (visibleColumns - 1)) / visibleColumns);
            panelWidth = visibleColumns * cellWidth + (visibleColumns - 1) * COLUMN_GAP;
        }

        int centerX = screenWidth / 2;
        // The panel is centered, but never starts left of SCREEN_MARGIN.
        int x = Math.max(SCREEN_MARGIN, (screenWidth - panelWidth) / 2);
        int y = TOP_MARGIN;

        if (!headerLines.isEmpty()) {
            spaosi$drawTextBlock(context, textRenderer, headerLines, centerX, y);
            y += headerHeight;
        }

        if (pageCount > 1) {
            String pageText = (page + 1) + "/" + pageCount;
            int pageWidth = textRenderer.method_1727(pageText) + 6;
            int pageX = x + (panelWidth - pageWidth) / 2;
            context.method_25294(pageX, y, pageX + pageWidth, y + ROW_HEIGHT, 0x66000000);
            context.method_51433(textRenderer, pageText, pageX + 3, y + 1, 0xFFE0E0E0, false);
            y += pageHeight;
        }

        int listY = y;
        for (int i = 0; i < visible.size(); i++) {
            class_640 entry = visible.get(i);
            // Entries fill across a row before moving down, which is why visibleRows divides by
            // visibleColumns.
            int column = i % visibleColumns;
            int row = i / visibleColumns;
            int rowX = x + column * (cellWidth + COLUMN_GAP);
            int rowY = listY + row * ROW_HEIGHT;

            context.method_25294(rowX, rowY, rowX + cellWidth, rowY + ROW_HEIGHT, 0x55333333);
            var name = spaosi$entryName(entry);
            // This rectangle ends PING_SPACE short of the cell's right edge, clear of the icon
            // drawn from width - 11, and brackets the name draw together with method_44380.
            context.method_44379(rowX + 1, rowY, rowX + Math.max(2, cellWidth - PING_SPACE), rowY + ROW_HEIGHT);
            context.method_51439(textRenderer, name, rowX + 2, rowY + 1, -1, false);
            context.method_44380();
            spaosi$drawLatencyIcon(context, cellWidth, rowX, rowY, entry);
        }

        if (!footerLines.isEmpty()) {
            // The footer sits 3 pixels below the rows actually used on this page, so it moves up
            // on a short page.
            int footerY = listY + visibleRows * ROW_HEIGHT + 3;
            spaosi$drawFooterBlock(context, textRenderer, footerLines, centerX, footerY, availableWidth);
        }

        ci.cancel();
    }

    @Inject(
            method = "method_1923",
            at = @At("HEAD"),
            cancellable = true,
            require = 0
    )
    private void spaosi$renderRedModeratorPing(class_332 context, int width, int x, int y, class_640 entry, CallbackInfo ci) {
        UUID profileId = spaosi$profileId(entry);
        // Non-moderators, and entries without a resolvable UUID, fall through to the target
        // method's own icon.
        if (entry == null || profileId == null || !SpaosiNameplateState.tabModerator(profileId)) {
            return;
        }
        class_2960 texture = spaosi$latencyTexture(entry.method_2959());
        // Uses the same position and size that spaosi$drawLatencyIcon uses inside grid cells.
        context.method_52707(class_10799.field_56883, texture, x + width - 11, y, 10, 8, SPAOSI_MODERATOR_PING_COLOR);
        ci.cancel();
    }

    private static List<class_5481> spaosi$wrapLines(class_327 textRenderer, class_2561 text, int maxWidth) {
        if (textRenderer == null || text == null) {
            return List.of();
        }
        // The wrap width never goes below 40 pixels.
        return textRenderer.method_1728(text, Math.max(40, maxWidth));
    }

    private static int spaosi$textBlockHeight(List<class_5481> lines) {
        // Each line takes one row, plus 3 pixels per block: two lines give 21, and no lines give
        // 0, so no space is reserved.
        return lines == null || lines.isEmpty() ? 0 : lines.size() * ROW_HEIGHT + 3;
    }

    private static int spaosi$maxLineWidth(class_327 textRenderer, List<class_5481> lines) {
        if (textRenderer == null || lines == null || lines.isEmpty()) {
            return 0;
        }

        int width = 0;
        for (var line : lines) {
            width = Math.max(width, textRenderer.method_30880(line));
        }

        return width;
    }

    private static void spaosi$drawTextBlock(class_332 context, class_327 textRenderer, List<class_5481> lines, int centerX, int y) {
        if (lines == null || lines.isEmpty()) {
            return;
        }

        for (int i = 0; i < lines.size(); i++) {
            var line = lines.get(i);
            int width = textRenderer.method_30880(line);
            int x = centerX - width / 2;
            int rowY = y + i * ROW_HEIGHT;
            context.method_25294(x - 3, rowY, x + width + 3, rowY + ROW_HEIGHT, 0x66000000);
            context.method_51430(textRenderer, line, x, rowY + 1, 0xFFE0E0E0, false);
        }
    }

    private static void spaosi$drawFooterBlock(class_332 context, class_327 textRenderer, List<class_5481> lines, int centerX, int y, int availableWidth) {
        if (lines == null || lines.isEmpty()) {
            return;
        }

        int maxBoxWidth = Math.max(MIN_CELL_WIDTH, availableWidth);
        for (int i = 0; i < lines.size(); i++) {
            var line = lines.get(i);
            int lineWidth = textRenderer.method_30880(line);
            int rowY = y + i * ROW_HEIGHT;
            // The box is the line width plus 28, kept between 82 and the available width: a
            // 100-pixel line gets a 128-pixel box.
            int boxWidth = Math.min(maxBoxWidth, Math.max(MIN_CELL_WIDTH, lineWidth + 28));
            // Only the box is clamped to SCREEN_MARGIN; the text stays centered on centerX.
            int boxX = Math.max(SCREEN_MARGIN, centerX - boxWidth / 2);
            int textX = centerX - lineWidth / 2;

            context.method_25294(boxX, rowY, boxX + boxWidth, rowY + ROW_HEIGHT, 0x55333333);
            context.method_51430(textRenderer, line, textX, rowY + 1, 0xFFE0E0E0, false);
        }
    }

    private static void spaosi$drawLatencyIcon(class_332 context, int width, int x, int y, class_640 entry) {
        if (entry == null) {
            return;
        }

        UUID profileId = spaosi$profileId(entry);
        // Moderators get SPAOSI_MODERATOR_PING_COLOR and everyone else -1, drawn at the spot
        // spaosi$renderRedModeratorPing uses.
        int color = profileId != null && SpaosiNameplateState.tabModerator(profileId) ? SPAOSI_MODERATOR_PING_COLOR : -1;
        context.method_52707(class_10799.field_56883, spaosi$latencyTexture(entry.method_2959()), x + width - 11, y, 10, 8, color);
    }

    private static int spaosi$longestNameWidth(class_327 textRenderer, List<class_640> entries) {
        int width = 0;
        for (class_640 entry : entries) {
            // Measures the same component drawn in the cell, so a display name counts rather than
            // the profile name.
            width = Math.max(width, textRenderer.method_27525(spaosi$entryName(entry)));
        }
        return width;
    }

    private static String spaosi$sortName(class_640 entry) {
        String profileName = spaosi$profileName(entry);
        if (profileName != null && !profileName.isBlank()) {
            return profileName.trim();
        }

        var name = spaosi$entryName(entry);
        // Removes each § together with the character after it, and every ●, before trimming.
        return name == null ? "" : name.getString().replaceAll("§.", "").replace("●", "").trim();
    }

    /**
     * Returns the entry's own display component when set, otherwise literal text of the profile
     * name, which is empty when no name can be read.
     */
    private static class_2561 spaosi$entryName(class_640 entry) {
        if (entry == null) {
            return class_2561.method_43473();
        }

        var displayName = entry.method_2971();
        if (displayName != null) {
            return displayName;
        }

        return class_2561.method_43470(spaosi$profileName(entry));
    }

    private static String spaosi$teamName(class_640 entry) {
        try {
            return entry.method_2955() == null ? "" : entry.method_2955().method_1197();
        } catch (Exception ignored) {
            return "";
        }
    }

    // The profile accessor is looked up by name so both record-style and getter-style profiles work
    private static UUID spaosi$profileId(class_640 entry) {
        if (entry == null || entry.method_2966() == null) {
            return null;
        }

        Object value = spaosi$invokeNoArg(entry.method_2966(), "id");
        if (!(value instanceof UUID)) {
            value = spaosi$invokeNoArg(entry.method_2966(), "getId");
        }

        // Null when neither accessor returns a UUID.
        return value instanceof UUID uuid ? uuid : null;
    }

    private static String spaosi$profileName(class_640 entry) {
        if (entry == null || entry.method_2966() == null) {
            return "";
        }

        Object value = spaosi$invokeNoArg(entry.method_2966(), "name");
        if (!(value instanceof String)) {
            value = spaosi$invokeNoArg(entry.method_2966(), "getName");
        }

        return value instanceof String text ? text : "";
    }

    /**
     * Calls a public no-argument method found through getMethod, inherited ones included; any
     * exception, a missing method among them, yields null so callers can try their fallback name.
     */
    private static Object spaosi$invokeNoArg(Object target, String methodName) {
        if (target == null || methodName == null || methodName.isBlank()) {
            return null;
        }

        try {
            Method method = target.getClass().getMethod(methodName);
            method.setAccessible(true);
            return method.invoke(target);
        } catch (Exception ignored) {
            return null;
        }
    }

    /**
     * Thresholds rise in steps: -1 gives field_45365, 120 gives field_45370, 450 gives
     * field_45368, and 1500 or more gives field_45366.
     */
    private static class_2960 spaosi$latencyTexture(int latency) {
        if (latency < 0) {
            return field_45365;
        }
        if (latency < 150) {
            return field_45370;
        }
        if (latency < 300) {
            return field_45369;
        }
        if (latency < 600) {
            return field_45368;
        }
        if (latency < 1000) {
            return field_45367;
        }
        return field_45366;
    }

}
