/*
 * Replaces the target's method_1919 drawing with a paged grid built from
 * client.method_1562().method_2880(), sorted by team name and then by profile name. The page shown
 * changes every five seconds. The timing uses two static timestamps that carry over between
 * renders, so paging restarts when rendering pauses. A second hook on method_1923 draws the
 * latency icon in red for entries that SpaosiNameplateState.tabModerator flags. Both paths choose
 * the icon through spaosi$latencyTexture.
 */
package online.albevan.spaosi.dls.mixin;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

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
public abstract class PlayerListHudPingMixin
{
    /**
     * Tint used by both latency drawing paths for flagged entries, in place of the plain
     * 0xFFFFFFFF.
     */
    private static final int SPAOSI_MODERATOR_PING_COLOR = 0xFFFF3333;
    private static final int PAGE_SWITCH_MILLIS = 5000;
    private static final int TAB_RESET_MILLIS = 650;
    private static final int ROW_HEIGHT = 11;
    private static final int COLUMN_GAP = 6;
    private static final int OUTER_MARGIN = 8;
    private static final int PANEL_PADDING = 5;
    private static final int MIN_CELL_WIDTH = 116;
    private static final int TARGET_CELL_WIDTH = 158;
    private static final int MAX_CELL_WIDTH = 210;
    private static final int MAX_ROWS_PER_COLUMN = 14;

    /**
     * Start of the current paging cycle; zero before the first render, which forces a reset.
     */
    private static long spaosi$tabOpenedAtMillis;
    /**
     * Time of the latest grid render, used to detect a gap longer than TAB_RESET_MILLIS.
     */
    private static long spaosi$lastRenderAtMillis;

    /**
     * Shadowed icon identifiers, chosen only through spaosi$latencyTexture by latency band.
     */
    @Shadow
    @Final
    private static class_2960 field_45365;

    @Shadow
    @Final
    private static class_2960 field_45366;

    @Shadow
    @Final
    private static class_2960 field_45367;

    @Shadow
    @Final
    private static class_2960 field_45368;

    @Shadow
    @Final
    private static class_2960 field_45369;

    @Shadow
    @Final
    private static class_2960 field_45370;

    /**
     * With require = 0, the game still runs if this target is not found. The original method is
     * cancelled only at the very end, after the grid is drawn.
     */
    @Inject(method = "method_1919", at = @At("HEAD"), cancellable = true, require = 0)
    private void spaosi$renderPagedPlayerList(class_332 context, int scaledWindowWidth, class_269 scoreboard,
        class_266 objective, CallbackInfo ci)
    {
        class_310 client = class_310.method_1551();

        // Returning without ci.cancel() lets the original method draw instead, as happens when the
        // list is empty below.
        if (client == null
                || client.field_1724 == null
                || client.method_1562() == null
                || client.field_1772 == null)
        {
            return;
        }

        // The copy lets removeIf and sort change the order without touching the collection it came
        // from.
        List<class_640> entries = new ArrayList<class_640>(client.method_1562().method_2880());
        entries.removeIf(entry -> entry == null || entry.method_2966() == null);

        if (entries.isEmpty())
        {
            return;
        }

        // Entries with no team map to "", which sorts before every named team.
        entries.sort(Comparator
                .comparing(PlayerListHudPingMixin::spaosi$teamName, String.CASE_INSENSITIVE_ORDER)
                .thenComparing(PlayerListHudPingMixin::spaosi$profileName, String.CASE_INSENSITIVE_ORDER));

        int screenWidth = Math.max(1, scaledWindowWidth);
        int screenHeight = Math.max(1, client.method_22683().method_4502());
        // The Math.max floors keep every later division and page count positive, even in a tiny
        // window.
        int availableWidth = Math.max(MIN_CELL_WIDTH, screenWidth - OUTER_MARGIN * 2);
        int availableHeight = Math.max(ROW_HEIGHT + 33, screenHeight - 44);

        // Example: at width 480 and height 270, availableWidth is 464 and availableHeight is 226.
        // That gives rows = 14, maxColumns = 464/116 = 4 and preferredColumns = 464/158 = 2, so
        // columns = 2 and pageSize = 28.
        int rows = Math.max(4, Math.min(MAX_ROWS_PER_COLUMN, availableHeight / ROW_HEIGHT));
        int maxColumns = Math.max(1, Math.min(6, availableWidth / MIN_CELL_WIDTH));
        int preferredColumns = Math.max(1, Math.min(6, availableWidth / TARGET_CELL_WIDTH));
        int columns = Math.max(1, Math.min(maxColumns, preferredColumns));
        int pageSize = Math.max(1, rows * columns);
        // This is ceiling division: 40 entries with a pageSize of 28 give 2 pages.
        int pageCount = Math.max(1, (entries.size() + pageSize - 1) / pageSize);

        long now = System.currentTimeMillis();

        // Restart paging from the first page when the list is shown again after a pause
        if (spaosi$tabOpenedAtMillis <= 0L || now - spaosi$lastRenderAtMillis > TAB_RESET_MILLIS)
        {
            spaosi$tabOpenedAtMillis = now;
        }

        spaosi$lastRenderAtMillis = now;

        // Example: 12000 ms after the cycle started, 12000/5000 = 2 and 2 % 2 = 0, so the first
        // page is back.
        int page = pageCount <= 1
                ? 0
                : (int) (((now - spaosi$tabOpenedAtMillis) / PAGE_SWITCH_MILLIS) % pageCount);

        // Page 1 of the 40-entry example gives from = 28, to = 40, leaving 12 visible entries.
        int from = Math.min(entries.size(), page * pageSize);
        int to = Math.min(entries.size(), from + pageSize);
        List<class_640> visible = entries.subList(from, to);

        // Only as many columns as the visible entries need are kept. With 12 entries and 14 rows
        // that is one column, so cellWidth becomes min(210, (464 - 10)/1) = 210.
        int visibleColumns = Math.max(1, Math.min(columns, (visible.size() + rows - 1) / rows));
        int cellWidth = Math.max(
                MIN_CELL_WIDTH,
                Math.min(MAX_CELL_WIDTH, (availableWidth - COLUMN_GAP * (visibleColumns - 1) - PANEL_PADDING * 2) / visibleColumns)
        );

        int panelWidth = visibleColumns * cellWidth + COLUMN_GAP * (visibleColumns - 1) + PANEL_PADDING * 2;
        // In a narrow window the 116 floor can overflow the screen. At width 100, panelWidth 126
        // exceeds 84, so panelWidth becomes 84 and cellWidth = max(60, 74) = 74.
        if (panelWidth > screenWidth - OUTER_MARGIN * 2)
        {
            panelWidth = screenWidth - OUTER_MARGIN * 2;
            cellWidth = Math.max(60, (panelWidth - COLUMN_GAP * (visibleColumns - 1) - PANEL_PADDING * 2) / visibleColumns);
        }

        // This balances the rows across the columns in use. For 28 entries in 2 columns it gives
        // 14 rows; for 12 entries in 1 column it gives 12.
        int visibleRows = Math.max(1, Math.min(rows, (visible.size() + visibleColumns - 1) / visibleColumns));
        // The extra 8 pixels make room for the hint line drawn at y + 14 when there are several
        // pages.
        int headerHeight = pageCount > 1 ? 22 : 14;
        int panelHeight = headerHeight + visibleRows * ROW_HEIGHT + 5;

        int x = Math.max(OUTER_MARGIN, (screenWidth - panelWidth) / 2);
        // The panel sits a fifth of the leftover height from the top, clamped to 4..10. For the
        // 12-entry page, panelHeight is 22 + 132 + 5 = 159 and (270 - 159)/5 = 22, so y becomes
        // 10.
        int y = Math.max(4, Math.min(10, (screenHeight - panelHeight) / 5));

        // The first fill is one pixel larger on each side than the second, so it shows as a border
        // around the panel.
        context.method_25294(x - 1, y - 1, x + panelWidth + 1, y + panelHeight + 1, 0x66000000);
        context.method_25294(x, y, x + panelWidth, y + panelHeight, 0xBB050508);

        class_327 textRenderer = client.field_1772;
        String title;

        if (pageCount > 1)
        {
            title = "Игроки " + (from + 1) + "-" + to + " / " + entries.size()
                    + "  •  страница " + (page + 1) + "/" + pageCount;
        }
        else
        {
            title = "Игроки: " + entries.size();
        }

        int titleX = x + (panelWidth - textRenderer.method_1727(title)) / 2;
        context.method_51433(textRenderer, title, titleX, y + 4, 0xFFE8D7FF, false);

        if (pageCount > 1)
        {
            String hint = "TAB: автолистание каждые 5 сек";
            int hintX = x + (panelWidth - textRenderer.method_1727(hint)) / 2;
            context.method_51433(textRenderer, hint, hintX, y + 14, 0xFF8E7A9F, false);
        }

        int listY = y + headerHeight;

        for (int i = 0; i < visible.size(); ++i)
        {
            class_640 entry = visible.get(i);
            // Entries fill a column from top to bottom before moving on to the next column, each
            // column as tall as the panel's visibleRows.
            int column = i / visibleRows;
            int row = i % visibleRows;
            int rowX = x + PANEL_PADDING + column * (cellWidth + COLUMN_GAP);
            int rowY = listY + row * ROW_HEIGHT;

            context.method_25294(rowX - 1, rowY, rowX + cellWidth, rowY + ROW_HEIGHT - 1, 0x33000000);

            class_2561 name = spaosi$entryName(entry);
            // This call pair brackets the name with a box ending 16 pixels before the cell edge.
            // That keeps it clear of the 10-wide icon placed at cellWidth - 13.
            context.method_44379(rowX + 2, rowY, rowX + cellWidth - 16, rowY + ROW_HEIGHT);
            context.method_51439(textRenderer, name, rowX + 2, rowY + 1, 0xFFFFFFFF, false);
            context.method_44380();

            spaosi$drawLatencyIcon(context, cellWidth, rowX, rowY + 1, entry);
        }

        // Cancelling here means the original method never runs once the grid has been drawn.
        ci.cancel();
    }

    @Inject(method = "method_1923", at = @At("HEAD"), cancellable = true, require = 0)
    private void spaosi$renderRedModeratorPing(class_332 context, int width, int x, int y, class_640 entry, CallbackInfo ci)
    {
        // Unflagged or incomplete entries fall through to the original icon drawing.
        if (entry == null || entry.method_2966() == null || !SpaosiNameplateState.tabModerator(entry.method_2966().id()))
        {
            return;
        }

        class_2960 texture = spaosi$latencyTexture(entry.method_2959());
        // The icon sits 11 pixels in from the right, unlike the grid's 13.
        context.method_52707(class_10799.field_56883, texture, x + width - 11, y, 10, 8, SPAOSI_MODERATOR_PING_COLOR);
        ci.cancel();
    }

    private static void spaosi$drawLatencyIcon(class_332 context, int width, int x, int y, class_640 entry)
    {
        if (entry == null)
        {
            return;
        }

        // A missing method_2966() result counts as unflagged and is drawn in 0xFFFFFFFF.
        int color = entry.method_2966() != null && SpaosiNameplateState.tabModerator(entry.method_2966().id())
                ? SPAOSI_MODERATOR_PING_COLOR
                : 0xFFFFFFFF;

        context.method_52707(class_10799.field_56883, spaosi$latencyTexture(entry.method_2959()), x + width - 13, y, 10, 8, color);
    }

    private static class_2561 spaosi$entryName(class_640 entry)
    {
        if (entry == null)
        {
            // A null entry yields method_43473() instead of failing.
            return class_2561.method_43473();
        }

        class_2561 displayName = entry.method_2971();

        if (displayName != null)
        {
            return displayName;
        }

        // When method_2971() gives nothing, the plain profile name is used, or "" if that is
        // missing.
        return class_2561.method_43470(spaosi$profileName(entry));
    }

    private static String spaosi$teamName(class_640 entry)
    {
        try
        {
            // Any exception yields "", so one bad entry cannot break sorting.
            return entry.method_2955() == null ? "" : entry.method_2955().method_1197();
        }
        catch (Exception ignored)
        {
            return "";
        }
    }

    private static String spaosi$profileName(class_640 entry)
    {
        try
        {
            return entry.method_2966() != null && entry.method_2966().name() != null ? entry.method_2966().name() : "";
        }
        catch (Exception ignored)
        {
            return "";
        }
    }

    private static class_2960 spaosi$latencyTexture(int latency)
    {
        // Bands are checked in ascending order, so the first match wins. For example, 420 fails <
        // 150 and < 300 but passes < 600, giving field_45368. Negative values get their own
        // texture.
        if (latency < 0)
        {
            return field_45365;
        }

        if (latency < 150)
        {
            return field_45370;
        }

        if (latency < 300)
        {
            return field_45369;
        }

        if (latency < 600)
        {
            return field_45368;
        }

        if (latency < 1000)
        {
            return field_45367;
        }

        return field_45366;
    }
}
