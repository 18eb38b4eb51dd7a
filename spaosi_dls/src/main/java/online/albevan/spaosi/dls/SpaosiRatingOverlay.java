/*
 * Turns JSON payloads of kind "rating_overlay" into two ranked player boards and draws the board
 * whose scores last changed as a panel that slides in from a screen edge, then slides out after a
 * fixed number of ticks. updateIfRatingOverlay parses each payload and compares every row with the
 * previous payload to find score changes. It then picks which board to show and restarts the show
 * timer. tick advances highlight countdowns, row slide animations and that timer, and render draws
 * the current state. Player heads come from embedded image data, from the skin of a listed online
 * player, or from an asynchronous download that is registered as a texture on the client thread.
 * If all three fail, a drawn placeholder is used.
 */
package online.albevan.spaosi.dls;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.lang.reflect.Constructor;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.net.URI;
import java.net.URLConnection;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Supplier;

import javax.imageio.ImageIO;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_2960;
import net.minecraft.class_310;
import net.minecraft.class_327;
import net.minecraft.class_332;
import net.minecraft.class_640;

/**
 * All state is static. The plain HashMaps (lastStats, visuals) are used only from
 * updateIfRatingOverlay, tick and render. The concurrent maps and sets are the ones also written
 * by the download worker or by tasks it queues through client.execute.
 */
@Environment(EnvType.CLIENT)
public final class SpaosiRatingOverlay {

    /**
     * MAX_ROWS caps rows in both tick and render. ROW_HEIGHT is the spacing between row slots,
     * while each row is filled only 22 px tall, which leaves a 6 px gap between rows.
     */
    private static final int MAX_ROWS = 5;
    private static final int ROW_HEIGHT = 28;

    /**
     * The board stays active for 176 ticks after a trigger. With SLIDE_TICKS at 20 it slides in
     * over ticks 0 to 20, is fully shown until tick 156, and slides out by tick 176.
     */
    private static final int SHOW_TOTAL_TICKS = 88 * 2;
    private static final int SLIDE_TICKS = 20;

    /**
     * Changed rows start their highlight at 104 ticks, counted down in PlayerRow.tick. A
     * downloaded head older than HEAD_TTL_MS is downloaded again while the old one keeps drawing.
     * An in-flight download older than DOWNLOAD_STUCK_MS may be restarted. MAX_SKIN_BYTES is
     * 1,048,576.
     */
    private static final int TARGET_FLASH_TICKS = 52 * 2;
    private static final long HEAD_TTL_MS = 120_000L;
    private static final long DOWNLOAD_STUCK_MS = 8_000L;
    private static final int MAX_SKIN_BYTES = 1 << 20;

    /**
     * A null current means no overlay at all. A blank activeType means the boards are kept but
     * hidden. lifeTicks counts ticks since the last trigger and drives the slide progress.
     */
    private static OverlayData current;
    private static int lifeTicks;

    /**
     * lastStats holds each row's previous score, keyed by rowKey, so a delta can be derived when a
     * payload omits deltaScore. visuals holds animated slot positions and is pruned to the keys of
     * the latest payload.
     */
    private static final Map<String, StatSnapshot> lastStats = new HashMap<>();
    private static final Map<String, RowVisual> visuals = new HashMap<>();
    /**
     * The draw method is cached per texture class. The heads are cached by normalized URL
     * (downloaded) or by name plus a hash of the data (embedded). The last two collections record
     * which URLs are downloading and since when.
     */
    private static final Map<Class<?>, Method> cachedSkinDrawMethods = new ConcurrentHashMap<>();
    private static final Map<String, DownloadedHead> downloadedHeads = new ConcurrentHashMap<>();
    private static final Map<String, PixelHead> embeddedHeads = new ConcurrentHashMap<>();
    private static final Set<String> downloadingHeads = ConcurrentHashMap.newKeySet();
    private static final Map<String, Long> downloadingHeadStartedAt = new ConcurrentHashMap<>();

    /**
     * skinDrawerUnavailable is set only when the class_7532 lookup throws, and then turns off
     * every skin-drawer path for the rest of the session. guiPipelineLookupFailed likewise stops
     * repeated pipeline lookups.
     */
    private static volatile boolean skinDrawerUnavailable;
    private static volatile Object guiTexturedPipeline;
    private static volatile boolean guiPipelineLookupFailed;

    private SpaosiRatingOverlay() {
    }

    /**
     * Returns true when the payload was a rating overlay and was applied. It returns false for
     * blank input, another kind, or any parse failure, and in those cases current is left
     * unchanged. When a board reports a change, it becomes active and lifeTicks restarts.
     * Otherwise the previous active type, possibly blank, is kept, so a refresh without changes
     * updates the data without re-showing the panel or extending its timer.
     */
    public static boolean updateIfRatingOverlay(String json) {
        if (json == null || json.isBlank()) return false;
        try {
            JsonObject root = JsonParser.parseString(json).getAsJsonObject();
            // The kind is compared case-insensitively. A missing kind reads as "" and is rejected.
            if (!"rating_overlay".equalsIgnoreCase(string(root, "kind", ""))) return false;

            BoardData left = parseBoard(root, "left");
            BoardData right = parseBoard(root, "right");
            // Two empty boards clear the overlay completely but still count as handled.
            if (left.isEmpty() && right.isEmpty()) {
                current = null;
                lifeTicks = 0;
                return true;
            }

            // Example: "w" is showing and a new payload changes only the right board. nextType
            // becomes "m" and lifeTicks goes to 0, so the other panel slides in from hidden even
            // mid-display.
            String oldActiveType = current == null ? "" : current.activeType();
            BoardData trigger = chooseTrigger(left, right);
            String nextType = oldActiveType;
            if (trigger != null) {
                nextType = trigger.type;
                lifeTicks = 0;
            }

            current = new OverlayData(left, right, nextType == null ? "" : nextType);
            // Runs after both parses because parseBoard has already created visuals for new keys.
            // Running it earlier would let those keys be kept while stale ones linger.
            cleanupVisuals(left, right);
            return true;
        } catch (Exception ignored) {
            return false;
        }
    }

    /**
     * Highlight counters tick on both boards. Slot animation runs only for the first MAX_ROWS rows
     * of the active board, each moving toward its sorted index. When hidden, activeBoard falls
     * back to the right board, so that board's rows keep animating.
     */
    public static void tick() {
        OverlayData data = current;
        if (data == null) return;

        data.left.tick();
        data.right.tick();
        BoardData active = data.activeBoard();
        if (active != null) {
            int max = Math.min(active.players.size(), MAX_ROWS);
            for (int i = 0; i < max; i++) {
                PlayerRow row = active.players.get(i);
                RowVisual visual = visuals.get(row.key);
                if (visual != null) visual.tick(i);
            }
        }

        // The timer advances only while a board is active. Past 176 ticks the active type is
        // cleared, but the boards are kept so the next change can trigger again.
        if (!data.activeType().isBlank()) {
            lifeTicks++;
            if (lifeTicks > SHOW_TOTAL_TICKS) {
                current = new OverlayData(data.left, data.right, "");
                lifeTicks = 0;
            }
        }
    }

    /**
     * Draws nothing while hidden, without a client or field_1724, when field_1690.field_1842 is
     * set, or without the text renderer. Geometry depends on screen size and the slide progress.
     */
    public static void render(class_332 context) {
        OverlayData data = current;
        class_310 client = class_310.method_1551();
        if (data == null || data.activeType().isBlank() || client == null || client.field_1724 == null || client.field_1690.field_1842) return;

        class_327 tr = client.field_1772;
        if (tr == null) return;

        BoardData board = data.activeBoard();
        if (board == null || board.players.isEmpty()) return;

        int screenWidth = client.method_22683().method_4486();
        int screenHeight = client.method_22683().method_4502();
        int rows = Math.min(board.players.size(), MAX_ROWS);
        // Width is a third of the screen clamped to 238..292 (960 px gives 292, 600 px gives 238).
        // Height for 5 rows is 44 + 140 + 26 = 210. Top is a tenth of the screen height clamped to
        // 18..52.
        int width = Math.max(238, Math.min(292, screenWidth / 3));
        int height = 44 + rows * ROW_HEIGHT + 26;
        int top = Math.max(18, Math.min(52, screenHeight / 10));
        // A "w" board anchors 12 px from the left edge and an "m" board 12 px from the right. The
        // hidden position lies 22 px beyond the edge plus the full width.
        boolean leftSide = board.type.equals("w");
        int enterLeftX = leftSide ? 12 : screenWidth - width - 12;
        int hiddenLeftX = leftSide ? -width - 22 : screenWidth + 22;
        // Progress at or below 0.01 skips drawing. Example: a left board of width 238 has a hidden
        // x of -260 and an entered x of 12, so at p = 0.5 it is drawn at x = -124.
        double p = visibilityProgress();
        if (p <= 0.01D) return;
        int left = (int) Math.round(hiddenLeftX + (enterLeftX - hiddenLeftX) * p);

        renderBoard(context, client, tr, board, left, top, width, height, rows);
    }

    /**
     * Draws the panel in fixed layers: shadow, header band and accent line, title, up to `rows`
     * player rows, then the footer. The accent colours follow the board type.
     */
    private static void renderBoard(class_332 context, class_310 client, class_327 tr, BoardData board, int x, int y, int width, int height, int rows) {
        int ink = argb(255, 42, 12, 11);
        int inkSoft = argb(88, 24, 10, 14);
        int inkSofter = argb(54, 24, 10, 14);
        int paper = argb(255, 255, 242, 235);
        int paperSoft = argb(210, 239, 215, 205);
        int yellow = argb(255, 255, 217, 82);
        int yellowSoft = argb(92, 255, 217, 82);
        int pink = argb(255, 255, 0, 127);
        int blue = argb(255, 0, 220, 245);
        int accent = board.type.equals("w") ? pink : blue;
        int accentSoft = board.type.equals("w") ? argb(132, 255, 0, 127) : argb(132, 0, 220, 245);
        int accentVerySoft = board.type.equals("w") ? argb(54, 255, 0, 127) : argb(54, 0, 220, 245);
        int danger = argb(255, 255, 105, 115);
        int good = argb(255, 100, 244, 172);

        // The shadow is inset 10 px and the header band spans y+8 to y+31. The 2 px accent
        // underline overlaps the band's bottom edge.
        context.method_25294(x + 10, y + 9, x + width - 10, y + height - 4, argb(26, 0, 0, 0));
        context.method_25294(x + 8, y + 8, x + width - 8, y + 31, inkSofter);
        strokeRect(context, x + 8, y + 8, x + width - 8, y + 31, accentSoft);
        context.method_25294(x + 14, y + 30, x + width - 14, y + 32, accent);

        String title = board.type.equals("w") ? "W РЕЙТИНГ" : "M РЕЙТИНГ";
        drawTitle(context, tr, title, x + 17, y + 15, accent);

        // Rows start 43 px below the panel top. Each row's y is slotTop + slot * 28, so a
        // fractional slot from RowVisual places the row between positions while it animates.
        int slotTop = y + 43;
        int rowH = 22;
        int headSize = 18;

        for (int i = 0; i < rows; i++) {
            PlayerRow row = board.players.get(i);
            int visibleIndex = i;
            // Normally parseBoard already created the visual. computeIfAbsent covers the case
            // where it is missing. visibleIndex is copied because the lambda needs an effectively
            // final value.
            RowVisual visual = visuals.computeIfAbsent(row.key, ignored -> new RowVisual(visibleIndex));
            int rowY = slotTop + (int) Math.round(visual.slot * ROW_HEIGHT);
            // Rows still counting down their highlight get a darker fill and a two-pixel yellow
            // outline drawn outside the row bounds.
            boolean hot = row.highlightTicks > 0;

            int rowFill = hot ? argb(104, 42, 22, 18) : inkSoft;
            context.method_25294(x + 10, rowY, x + width - 10, rowY + rowH, rowFill);
            context.method_25294(x + 10, rowY + rowH - 1, x + width - 10, rowY + rowH, accentVerySoft);
            if (hot) {
                strokeRect(context, x + 8, rowY - 2, x + width - 8, rowY + rowH + 2, yellowSoft);
                strokeRect(context, x + 9, rowY - 1, x + width - 9, rowY + rowH + 1, yellow);
            }

            String rank = "#" + row.rank;
            drawBoldText(context, tr, rank, x + 16, rowY + 7, hot ? yellow : paperSoft);

            // The head sits in an 18 px square with a 2 px outer frame (yellow when highlighted)
            // and a 1 px ink ring. The ink shows through wherever head pixels are skipped as
            // transparent.
            int headX = x + 51;
            int headY = rowY + 2;
            context.method_25294(headX - 2, headY - 2, headX + headSize + 2, headY + headSize + 2, hot ? yellow : argb(166, 42, 12, 11));
            context.method_25294(headX - 1, headY - 1, headX + headSize + 1, headY + headSize + 1, ink);
            if (!drawPlayerHead(context, client, row.name, row.skinUrl, row.headPng, headX, headY, headSize)) {
                drawCleanFallbackHead(context, row.name, headX, headY, headSize, board.type.equals("w"));
            }

            // The name gets whatever width the right-aligned score leaves. With width 238 and a
            // score text w px wide, nameMax = 220 - 78 - w - 12 = 130 - w, never below 22.
            int nameX = x + 78;
            int scoreRight = x + width - 18;
            String score = String.valueOf(row.score);
            int scoreWidth = tr.method_1727(score);
            int nameMax = Math.max(22, scoreRight - nameX - scoreWidth - 12);
            String name = fit(tr, row.name, nameMax);
            drawBoldText(context, tr, name, nameX, rowY + 7, paper);
            // Negative scores use the danger colour, positive scores paper, and zero the softer
            // paper colour.
            context.method_25303(tr, score, scoreRight - scoreWidth, rowY + 7, row.score < 0 ? danger : row.score > 0 ? paper : paperSoft);

            // While highlighted, a signed delta floats 8 px above the row and bobs by up to 1.5 px
            // following sin(highlightTicks / 6).
            if (row.deltaScore != 0 && row.highlightTicks > 0) {
                String delta = signed(row.deltaScore);
                int deltaColor = row.deltaScore < 0 ? danger : good;
                int floatY = rowY - 8 + (int) Math.round(Math.sin(row.highlightTicks / 6.0D) * 1.5D);
                context.method_25303(tr, delta, scoreRight - tr.method_1727(delta), floatY, deltaColor);
            }
        }

        String cta = "Бафф/дебафф - rating.example";
        // The footer is centred but kept at least 12 px from the left edge when the text is wider
        // than the panel. A thin accent line sits just above it.
        int ctaX = x + Math.max(12, (width - tr.method_1727(cta)) / 2);
        int ctaY = y + height - 16;
        context.method_25303(tr, cta, ctaX, ctaY, paperSoft);
        context.method_25294(x + 18, ctaY - 5, x + width - 18, ctaY - 4, accentVerySoft);
    }

    /**
     * Returns the board that reported a change, or null if neither did. If both changed, the
     * larger maxAbsDelta wins and ties go to left. Example: left 5, right 5 gives left, and left
     * 3, right 7 gives right.
     */
    private static BoardData chooseTrigger(BoardData left, BoardData right) {
        boolean leftChanged = left != null && left.hasScoreChange;
        boolean rightChanged = right != null && right.hasScoreChange;
        if (leftChanged && rightChanged) return left.maxAbsDelta >= right.maxAbsDelta ? left : right;
        if (leftChanged) return left;
        if (rightChanged) return right;
        return null;
    }

    /**
     * A missing or non-object board becomes an empty one. Its type defaults to "w" for left and
     * "m" for right, and any value other than "w" becomes "m", so both boards can end up with type
     * "m".
     */
    private static BoardData parseBoard(JsonObject root, String key) {
        JsonObject object = root.has(key) && root.get(key).isJsonObject() ? root.getAsJsonObject(key) : new JsonObject();
        String type = string(object, "type", key.equals("left") ? "w" : "m").toLowerCase(Locale.ROOT);
        if (!type.equals("w")) type = "m";

        List<PlayerRow> players = new ArrayList<>();
        boolean changed = false;
        int maxAbsDelta = 0;

        JsonArray array = object.has("players") && object.get("players").isJsonArray() ? object.getAsJsonArray("players") : new JsonArray();
        for (JsonElement element : array) {
            // Non-object entries and entries with blank names are skipped without using up a
            // position.
            if (element == null || !element.isJsonObject()) continue;
            JsonObject row = element.getAsJsonObject();
            String name = string(row, "name", "").trim();
            if (name.isBlank()) continue;
            // The rank defaults to the row's position among accepted rows plus one and is clamped
            // to at least 1. Buff and debuff are clamped to be non-negative.
            int rank = Math.max(1, intValue(row, "rank", players.size() + 1));
            int score = intValue(row, "score", 0);
            int buff = Math.max(0, intValue(row, "buffScore", 0));
            int debuff = Math.max(0, intValue(row, "debuffScore", 0));
            String skinUrl = string(row, "skinUrl", "").trim();
            String headPng = string(row, "headPng", "").trim();
            // headBase64 is read only when headPng is absent or blank.
            if (headPng.isBlank()) headPng = string(row, "headBase64", "").trim();

            String rowKey = rowKey(type, name);
            StatSnapshot old = lastStats.get(rowKey);
            // Integer.MIN_VALUE marks an absent deltaScore, and an explicit value is used as sent.
            // When absent, the delta is 0 on first sight, otherwise score minus the previous
            // score. Example: previous 40, now 55 gives delta 15, a highlighted row and
            // maxAbsDelta 15.
            int delta = intValue(row, "deltaScore", Integer.MIN_VALUE);
            boolean explicitChanged = boolValue(row, "changed", false);
            if (delta == Integer.MIN_VALUE) delta = old == null ? 0 : score - old.score;
            // An explicit changed flag highlights a row even with a zero delta. A row seen for the
            // first time is never highlighted from its delta alone, even an explicit one.
            boolean rowChanged = explicitChanged || (old != null && delta != 0);
            int highlightTicks = rowChanged ? TARGET_FLASH_TICKS : 0;
            if (rowChanged) {
                changed = true;
                maxAbsDelta = Math.max(maxAbsDelta, Math.abs(delta));
            }

            // A new visual starts at the row's arrival position, so a new row appears in place
            // rather than sliding in. tick later replaces targetSlot with the row's index after
            // sorting.
            RowVisual visual = visuals.get(rowKey);
            if (visual == null) {
                visual = new RowVisual(players.size());
                visuals.put(rowKey, visual);
            }
            visual.targetSlot = players.size();

            // The snapshot is stored whether or not the row changed, so the next payload compares
            // against this one. Duplicate names on one board share a key and therefore one visual,
            // and the later row's snapshot wins.
            lastStats.put(rowKey, new StatSnapshot(score, buff, debuff, rank));
            players.add(new PlayerRow(rowKey, type, rank, name, score, buff, debuff, delta, highlightTicks, skinUrl, headPng));
        }

        // List.sort is stable, so rows with equal rank keep their payload order.
        players.sort((a, b) -> Integer.compare(a.rank, b.rank));
        return new BoardData(type, players, changed, maxAbsDelta);
    }

    /**
     * Drops visuals for keys that are not on either board. A player who returns later starts at
     * their arrival slot instead of an old position.
     */
    private static void cleanupVisuals(BoardData left, BoardData right) {
        HashSet<String> live = new HashSet<>();
        if (left != null) for (PlayerRow row : left.players) live.add(row.key);
        if (right != null) for (PlayerRow row : right.players) live.add(row.key);
        visuals.keySet().removeIf(key -> !live.contains(key));
    }

    /**
     * enter rises from 0 to 1 over the first 20 ticks and exit falls from 1 to 0 over the last 20,
     * and the smaller one is eased. Example: at lifeTicks 10, enter is 0.5 and the eased value is
     * 1 - 0.5^3 = 0.875. At tick 166, exit is 0.5, also giving 0.875. At tick 0 the result is 0,
     * so render draws nothing on the trigger tick.
     */
    private static double visibilityProgress() {
        double enter = clamp01(lifeTicks / (double) SLIDE_TICKS);
        double exit = clamp01((SHOW_TOTAL_TICKS - lifeTicks) / (double) SLIDE_TICKS);
        return easeOutCubic(Math.min(enter, exit));
    }

    /**
     * Ease-out cubic: fast at the start and slowing near 1. Input is clamped first, so values
     * outside 0..1 cannot overshoot.
     */
    private static double easeOutCubic(double value) {
        double v = clamp01(value);
        double inv = 1.0D - v;
        return 1.0D - inv * inv * inv;
    }

    private static double clamp01(double value) {
        return value < 0.0D ? 0.0D : value > 1.0D ? 1.0D : value;
    }

    private static boolean drawPlayerHead(class_332 context, class_310 client, String name, String skinUrl, String headPng, int x, int y, int size) {
        // A blank name skips all three sources, so the caller draws the placeholder.
        if (name == null || name.isBlank()) return false;

        // Priority 1: head pixels embedded in the payload.
        if (drawEmbeddedHeadPixels(context, name, headPng, x, y, size)) return true;

        // Priority 2: only the currently-loaded player skin from the online list.
        if (client != null && drawOnlinePlayerHead(context, client, name, x, y, size)) return true;

        // Priority 3: fallback download of the skin from skinUrl.
        return client != null && drawDownloadedPlayerHead(context, client, skinUrl, name, x, y, size);
    }

    /**
     * Accepts raw base64 or a data URL, stripping everything up to the first comma. Decoded images
     * are cached. A decode failure is not cached and is attempted again on every frame.
     */
    private static boolean drawEmbeddedHeadPixels(class_332 context, String name, String headPng, int x, int y, int size) {
        String raw = headPng == null ? "" : headPng.trim();
        if (raw.isBlank()) return false;
        int comma = raw.indexOf(',');
        if (raw.startsWith("data:") && comma >= 0) raw = raw.substring(comma + 1).trim();
        if (raw.isBlank()) return false;

        String key = safeTextureKey(name) + ":" + Integer.toHexString(raw.hashCode());
        PixelHead head = embeddedHeads.get(key);
        if (head == null) {
            try {
                byte[] bytes = Base64.getDecoder().decode(raw);
                BufferedImage image = ImageIO.read(new ByteArrayInputStream(bytes));
                if (image == null || image.getWidth() <= 0 || image.getHeight() <= 0) return false;
                // Only the top-left region of at most 32x32 pixels is kept. Larger images are
                // cropped, not scaled.
                int w = Math.min(32, Math.max(1, image.getWidth()));
                int h = Math.min(32, Math.max(1, image.getHeight()));
                int[] pixels = new int[w * h];
                image.getRGB(0, 0, w, h, pixels, 0, w);
                head = new PixelHead(w, h, pixels);
                embeddedHeads.put(key, head);
                // Once the cache exceeds 256 entries it is emptied, keeping only the entry just
                // decoded.
                if (embeddedHeads.size() > 256) {
                    embeddedHeads.clear();
                    embeddedHeads.put(key, head);
                }
            } catch (Throwable ignored) {
                return false;
            }
        }

        // Nearest-neighbour scaling with one fill per source pixel. For 8 source pixels and size
        // 18, pixel 0 covers 0..2 and pixel 3 covers 6..9 (3*18/8 = 6, 4*18/8 = 9). Spans that
        // round to zero are widened to 1 px. Pixels with alpha below 12 are skipped.
        int srcW = Math.max(1, head.width());
        int srcH = Math.max(1, head.height());
        int[] pixels = head.pixels();
        for (int sy = 0; sy < srcH; sy++) {
            int drawY1 = y + (sy * size) / srcH;
            int drawY2 = y + ((sy + 1) * size) / srcH;
            if (drawY2 <= drawY1) drawY2 = drawY1 + 1;
            for (int sx = 0; sx < srcW; sx++) {
                int color = pixels[sy * srcW + sx];
                int alpha = (color >>> 24) & 255;
                if (alpha < 12) continue;
                int drawX1 = x + (sx * size) / srcW;
                int drawX2 = x + ((sx + 1) * size) / srcW;
                if (drawX2 <= drawX1) drawX2 = drawX1 + 1;
                context.method_25294(drawX1, drawY1, drawX2, drawY2, color);
            }
        }
        return true;
    }

    /**
     * Looks up the named entry in the client's player list and draws its skin reflectively. Any
     * failure, including a missing method, falls through to false so the download path can be
     * tried.
     */
    private static boolean drawOnlinePlayerHead(class_332 context, class_310 client, String name, int x, int y, int size) {
        if (skinDrawerUnavailable || client == null || client.method_1562() == null || name == null || name.isBlank()) return false;
        try {
            class_640 entry = findPlayerListEntry(client, name);
            if (entry == null) return false;

            // Prefer SkinTextures; otherwise fall back to the texture exposed
            // through texture() or getTexture().
            Object skinTextures = invokeNoArg(entry, "method_52810");
            if (skinTextures != null) {
                Method skinTexturesDrawer = skinDrawMethod(skinTextures);
                if (skinTexturesDrawer != null && invokeSkinDraw(skinTexturesDrawer, context, skinTextures, x, y, size)) {
                    return true;
                }
            }

            // If method_52810 returned null, these calls also return null and the method
            // returns false.
            Object textureId = invokeNoArg(skinTextures, "texture");
            if (textureId == null) textureId = invokeNoArg(skinTextures, "getTexture");
            if (textureId == null) return false;

            Method drawer = skinDrawMethod(textureId);
            return drawer != null && invokeSkinDraw(drawer, context, textureId, x, y, size);
        } catch (Throwable ignored) {
            return false;
        }
    }

    /**
     * On the first request for a URL this starts a download and returns false, so the placeholder
     * shows until the texture is ready. An entry older than the TTL triggers a new download but is
     * still drawn in the meantime. It tries the skin-textures drawer, then the drawer on the raw
     * texture id, then a generic texture draw at the stored image size.
     */
    private static boolean drawDownloadedPlayerHead(class_332 context, class_310 client, String skinUrl, String name, int x, int y, int size) {
        String url = normalizeSkinUrl(skinUrl);
        if (url.isBlank()) return false;

        DownloadedHead head = downloadedHeads.get(url);
        long now = System.currentTimeMillis();
        if (head == null) {
            requestHeadDownload(client, url, name);
            return false;
        }
        if (now - head.fetchedAtMillis > HEAD_TTL_MS) {
            requestHeadDownload(client, url, name);
        }

        if (head.skinTextures != null) {
            Method skinTexturesDrawer = skinDrawMethod(head.skinTextures);
            if (skinTexturesDrawer != null && invokeSkinDraw(skinTexturesDrawer, context, head.skinTextures, x, y, size)) {
                return true;
            }
        }

        Method drawer = skinDrawMethod(head.textureId);
        if (drawer != null && invokeSkinDraw(drawer, context, head.textureId, x, y, size)) return true;
        return drawRegisteredTexture(context, head.textureId, x, y, size, head.width, head.height);
    }

    /**
     * Upgrades http texture URLs on the platform's texture host to https. Anything that is not
     * http or https yields "", which disables downloading. The host prefix check is
     * case-sensitive.
     */
    private static String normalizeSkinUrl(String skinUrl) {
        String url = skinUrl == null ? "" : skinUrl.trim();
        if (url.startsWith("http://textures.minecraft.net/texture/")) {
            return "https://" + url.substring("http://".length());
        }
        String lower = url.toLowerCase(Locale.ROOT);
        if (!lower.startsWith("http://") && !lower.startsWith("https://")) return "";
        return url;
    }

    /**
     * Deduplicates by URL through the in-flight set. An entry older than 8 s is cleared first so
     * the download can start again. The network work, image conversion and image decoding run on
     * the common pool. Only texture registration and the cache write run on the client thread
     * through execute.
     */
    private static void requestHeadDownload(class_310 client, String url, String name) {
        if (client == null || url == null || url.isBlank()) return;
        long now = System.currentTimeMillis();
        Long started = downloadingHeadStartedAt.get(url);
        if (started != null && now - started > DOWNLOAD_STUCK_MS) {
            downloadingHeads.remove(url);
            downloadingHeadStartedAt.remove(url);
        }
        if (!downloadingHeads.add(url)) return;
        downloadingHeadStartedAt.put(url, now);

        CompletableFuture.runAsync(() -> {
            try {
                URI uri = URI.create(url);
                // The scheme is checked again on the parsed URI before opening the connection.
                // Connect and read timeouts are 3.5 s and 4.5 s, and caching is disabled both
                // locally and through the request headers.
                String scheme = uri.getScheme() == null ? "" : uri.getScheme().toLowerCase(Locale.ROOT);
                if (!scheme.equals("http") && !scheme.equals("https")) return;
                URLConnection connection = uri.toURL().openConnection();
                connection.setConnectTimeout(3500);
                connection.setReadTimeout(4500);
                connection.setUseCaches(false);
                connection.setRequestProperty("User-Agent", "SpaosiRatingOverlay/2.0");
                connection.setRequestProperty("Cache-Control", "no-cache, no-store, max-age=0");
                connection.setRequestProperty("Pragma", "no-cache");
                byte[] bytes;
                try (InputStream input = connection.getInputStream()) {
                    // Reading one byte past the limit tells an oversized body apart from one
                    // exactly 1 MiB long. Oversized bodies are dropped without being cached.
                    bytes = input.readNBytes(MAX_SKIN_BYTES + 1);
                }
                if (bytes.length > MAX_SKIN_BYTES) return;

                // Full skins are normalized but not cropped, and they later get a skin-textures
                // wrapper so the skin drawer can cut out the face. Other images are reduced to a
                // 32x32 head.
                boolean useFullSkin = shouldUseFullMinecraftSkin(url, bytes);
                byte[] png = useFullSkin ? normalizeFullSkinPng(bytes) : avatarHeadPng(bytes);
                if (png == null) return;
                ImageSize imageSize = readImageSize(png);
                Object nativeImage = readNativeImage(png);
                if (nativeImage == null || imageSize == null) return;

                client.execute(() -> {
                    // The texture label combines the player name with the hex hash of the URL.
                    Object textureObject = registerNativeImageTexture(client, nativeImage, name + "_" + Integer.toHexString(url.hashCode()));
                    if (textureObject instanceof class_2960 textureId) {
                        Object skinTextures = useFullSkin ? createSkinTextures(textureId) : null;
                        downloadedHeads.put(url, new DownloadedHead(
                                textureId,
                                skinTextures,
                                Math.max(1, imageSize.width),
                                Math.max(1, imageSize.height),
                                System.currentTimeMillis()
                        ));
                    }
                });
            } catch (Throwable ignored) {
            } finally {
                // The finally block clears the in-flight markers after success, after an early
                // return and after failure. A failed URL is therefore retried the next time its
                // head is drawn, because it has no cache entry.
                downloadingHeads.remove(url);
                downloadingHeadStartedAt.remove(url);
            }
        });
    }

    /**
     * URLs on known avatar-service paths are always treated as ready-made heads. Otherwise an
     * image at least 64x32 counts as a full skin, and an image that cannot be decoded does not.
     */
    private static boolean shouldUseFullMinecraftSkin(String url, byte[] bytes) {
        String lower = url == null ? "" : url.toLowerCase(Locale.ROOT);
        if (lower.contains("mc-heads.net/avatar/") || lower.contains("minotar.net/avatar/") || lower.contains("minotar.net/helm/")) return false;
        try {
            BufferedImage image = ImageIO.read(new ByteArrayInputStream(bytes));
            return image != null && image.getWidth() >= 64 && image.getHeight() >= 32;
        } catch (Throwable ignored) {
            return false;
        }
    }

    /**
     * Redraws the skin unscaled into a new ARGB image of the same size and re-encodes it as PNG.
     * Images under 64x32 are routed to avatarHeadPng instead.
     */
    private static byte[] normalizeFullSkinPng(byte[] skinBytes) {
        if (skinBytes == null || skinBytes.length == 0) return null;
        try {
            BufferedImage skin = ImageIO.read(new ByteArrayInputStream(skinBytes));
            if (skin == null || skin.getWidth() < 64 || skin.getHeight() < 32) return avatarHeadPng(skinBytes);
            int w = skin.getWidth();
            int h = skin.getHeight();
            BufferedImage out = new BufferedImage(w, h, BufferedImage.TYPE_INT_ARGB);
            Graphics2D g = out.createGraphics();
            try {
                g.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_NEAREST_NEIGHBOR);
                g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_OFF);
                g.drawImage(skin, 0, 0, null);
            } finally {
                g.dispose();
            }
            ByteArrayOutputStream output = new ByteArrayOutputStream(Math.max(512, w * h));
            ImageIO.write(out, "png", output);
            return output.toByteArray();
        } catch (Throwable ignored) {
            return null;
        }
    }

    /**
     * Images under 64x32 are treated as avatars and passed to normalizePng. For skins, the 8x8
     * face at (8,8)-(16,16) is scaled 4x into 32x32, and the hat layer at (40,8)-(48,16) is drawn
     * over it with nearest-neighbour sampling.
     */
    private static byte[] avatarHeadPng(byte[] skinBytes) {
        if (skinBytes == null || skinBytes.length == 0) return null;
        try {
            BufferedImage skin = ImageIO.read(new ByteArrayInputStream(skinBytes));
            if (skin == null) return null;
            if (skin.getWidth() < 64 || skin.getHeight() < 32) return normalizePng(skinBytes);

            BufferedImage head = new BufferedImage(32, 32, BufferedImage.TYPE_INT_ARGB);
            Graphics2D g = head.createGraphics();
            try {
                g.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_NEAREST_NEIGHBOR);
                g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_OFF);
                g.drawImage(skin, 0, 0, 32, 32, 8, 8, 16, 16, null);
                if (skin.getWidth() >= 48) g.drawImage(skin, 0, 0, 32, 32, 40, 8, 48, 16, null);
            } finally {
                g.dispose();
            }
            ByteArrayOutputStream output = new ByteArrayOutputStream(512);
            ImageIO.write(head, "png", output);
            return output.toByteArray();
        } catch (Throwable ignored) {
            return null;
        }
    }

    /**
     * Produces a square PNG whose side is the shorter image dimension clamped to 8..128, copying
     * the top-left square at 1:1. Example: 100x80 gives the top-left 80x80, and 300x300 is cropped
     * to 128x128.
     */
    private static byte[] normalizePng(byte[] bytes) {
        if (bytes == null || bytes.length == 0) return null;
        try {
            BufferedImage image = ImageIO.read(new ByteArrayInputStream(bytes));
            if (image == null) return null;
            int size = Math.max(8, Math.min(128, Math.min(image.getWidth(), image.getHeight())));
            BufferedImage out = new BufferedImage(size, size, BufferedImage.TYPE_INT_ARGB);
            Graphics2D g = out.createGraphics();
            try {
                g.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_NEAREST_NEIGHBOR);
                g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_OFF);
                g.drawImage(image, 0, 0, size, size, 0, 0, size, size, null);
            } finally {
                g.dispose();
            }
            ByteArrayOutputStream output = new ByteArrayOutputStream(512);
            ImageIO.write(out, "png", output);
            return output.toByteArray();
        } catch (Throwable ignored) {
            return null;
        }
    }

    /**
     * Decodes the PNG again only to learn its dimensions. Returns null on failure, which makes the
     * download step give up.
     */
    private static ImageSize readImageSize(byte[] bytes) {
        try {
            BufferedImage image = ImageIO.read(new ByteArrayInputStream(bytes));
            return image == null ? null : new ImageSize(image.getWidth(), image.getHeight());
        } catch (Throwable ignored) {
            return null;
        }
    }

    /**
     * Calls the static method_4309(InputStream) on class_1011 reflectively. Any failure returns
     * null and the download is dropped.
     */
    private static Object readNativeImage(byte[] bytes) {
        if (bytes == null || bytes.length == 0) return null;
        try {
            Class<?> nativeImageClass = Class.forName("net.minecraft.class_1011");
            Method read = nativeImageClass.getMethod("method_4309", InputStream.class);
            try (ByteArrayInputStream input = new ByteArrayInputStream(bytes)) {
                return read.invoke(null, input);
            }
        } catch (Throwable ignored) {
            return null;
        }
    }

    /**
     * First tries registerDynamicTexture(String, texture), which returns its own id. Otherwise it
     * builds the id spaosi_dls:rating_heads/<name key> and calls method_4616(id, texture). In that
     * second path the id depends only on the name.
     */
    private static Object registerNativeImageTexture(class_310 client, Object nativeImage, String name) {
        if (client == null || nativeImage == null) return null;
        try {
            Class<?> nativeTextureClass = Class.forName("net.minecraft.class_1043");
            Object dynamic = createNativeImageBackedTexture(nativeTextureClass, nativeImage, name);
            if (dynamic == null) return null;

            Object textureManager = client.method_1531();
            Method registerDynamic = findRegisterDynamicTextureMethod(textureManager.getClass(), dynamic);
            if (registerDynamic != null) {
                Object result = registerDynamic.invoke(textureManager, "spaosi_rating_head", dynamic);
                if (result instanceof class_2960 id) return id;
            }

            Object id = identifier("spaosi_dls", "rating_heads/" + safeTextureKey(name));
            if (id == null) return null;
            Method register = findRegisterTextureMethod(textureManager.getClass(), id, dynamic);
            if (register == null) return null;
            register.invoke(textureManager, id, dynamic);
            return id;
        } catch (Throwable ignored) {
            return null;
        }
    }

    /**
     * Uses the first declared constructor shaped (image), (Supplier, image) or (String, image).
     * The two-argument forms get the label spaosi_rating_head/<name key>. Any reflection error
     * returns null.
     */
    private static Object createNativeImageBackedTexture(Class<?> nativeTextureClass, Object nativeImage, String name) {
        try {
            for (Constructor<?> ctor : nativeTextureClass.getDeclaredConstructors()) {
                ctor.setAccessible(true);
                Class<?>[] params = ctor.getParameterTypes();
                if (params.length == 1 && params[0].isInstance(nativeImage)) return ctor.newInstance(nativeImage);
                if (params.length == 2 && Supplier.class.isAssignableFrom(params[0]) && params[1].isInstance(nativeImage)) {
                    Supplier<String> labelSupplier = () -> "spaosi_rating_head/" + safeTextureKey(name);
                    return ctor.newInstance(labelSupplier, nativeImage);
                }
                if (params.length == 2 && params[0] == String.class && params[1].isInstance(nativeImage)) {
                    return ctor.newInstance("spaosi_rating_head/" + safeTextureKey(name), nativeImage);
                }
            }
        } catch (Throwable ignored) {
        }
        return null;
    }

    /**
     * Finds the nested enum named Model and prefers WIDE, then CLASSIC, then its first constant.
     * Each constructor is then tried with arguments chosen by parameter type. Only the first
     * parameter that accepts an identifier gets textureId and later ones get null. String
     * parameters get "spaosi-rating", booleans get true, enums get WIDE, CLASSIC or their first
     * constant, and other references get null. A constructor needing any other primitive, or
     * lacking an identifier parameter, is skipped. The first constructor that succeeds wins.
     */
    private static Object createSkinTextures(class_2960 textureId) {
        if (textureId == null) return null;
        try {
            Class<?> skinTexturesClass = Class.forName("net.minecraft.class_8685");
            Class<?> modelClass = null;
            for (Class<?> nested : skinTexturesClass.getDeclaredClasses()) {
                if (nested.getSimpleName().equals("Model") && nested.isEnum()) {
                    modelClass = nested;
                    break;
                }
            }
            Object model = enumConstant(modelClass, "WIDE");
            if (model == null) model = enumConstant(modelClass, "CLASSIC");
            if (model == null) model = firstEnumConstant(modelClass);

            for (Constructor<?> ctor : skinTexturesClass.getDeclaredConstructors()) {
                ctor.setAccessible(true);
                Class<?>[] params = ctor.getParameterTypes();
                Object[] args = new Object[params.length];
                boolean usable = true;
                boolean identifierAssigned = false;
                for (int i = 0; i < params.length; i++) {
                    Class<?> type = params[i];
                    if (type.isInstance(textureId)) {
                        args[i] = identifierAssigned ? null : textureId;
                        identifierAssigned = true;
                    } else if (type == String.class) {
                        args[i] = "spaosi-rating";
                    } else if (type == boolean.class || type == Boolean.class) {
                        args[i] = Boolean.TRUE;
                    } else if (type.isEnum()) {
                        Object enumArg = enumConstant(type, "WIDE");
                        if (enumArg == null) enumArg = enumConstant(type, "CLASSIC");
                        if (enumArg == null) enumArg = firstEnumConstant(type);
                        args[i] = enumArg;
                    } else if (model != null && type.isInstance(model)) {
                        args[i] = model;
                    } else if (type.isPrimitive()) {
                        usable = false;
                        break;
                    } else {
                        args[i] = null;
                    }
                }
                if (!usable || !identifierAssigned) continue;
                try {
                    return ctor.newInstance(args);
                } catch (Throwable ignored) {
                }
            }
        } catch (Throwable ignored) {
        }
        return null;
    }

    /**
     * Names match case-insensitively. Returns null for a null or non-enum class.
     */
    private static Object enumConstant(Class<?> enumClass, String wantedName) {
        if (enumClass == null || !enumClass.isEnum() || wantedName == null) return null;
        try {
            for (Object value : enumClass.getEnumConstants()) {
                if (value instanceof Enum<?> enumValue && enumValue.name().equalsIgnoreCase(wantedName)) return value;
            }
        } catch (Throwable ignored) {
        }
        return null;
    }

    /**
     * Returns the first declared constant, or null when there is none.
     */
    private static Object firstEnumConstant(Class<?> enumClass) {
        if (enumClass == null || !enumClass.isEnum()) return null;
        try {
            Object[] constants = enumClass.getEnumConstants();
            return constants == null || constants.length <= 0 ? null : constants[0];
        } catch (Throwable ignored) {
            return null;
        }
    }

    /**
     * Searches public methods only, for registerDynamicTexture with a String and a parameter that
     * accepts this texture object.
     */
    private static Method findRegisterDynamicTextureMethod(Class<?> managerClass, Object nativeTexture) {
        if (managerClass == null || nativeTexture == null) return null;
        for (Method method : managerClass.getMethods()) {
            if (!"registerDynamicTexture".equals(method.getName())) continue;
            if (method.getParameterCount() != 2) continue;
            Class<?>[] params = method.getParameterTypes();
            if (params[0] == String.class && params[1].isInstance(nativeTexture)) return method;
        }
        return null;
    }

    /**
     * Same search for method_4616 taking an id and this texture, in that order.
     */
    private static Method findRegisterTextureMethod(Class<?> managerClass, Object textureId, Object nativeTexture) {
        if (managerClass == null || textureId == null || nativeTexture == null) return null;
        for (Method method : managerClass.getMethods()) {
            if (!"method_4616".equals(method.getName())) continue;
            if (method.getParameterCount() != 2) continue;
            Class<?>[] params = method.getParameterTypes();
            if (params[0].isInstance(textureId) && params[1].isInstance(nativeTexture)) return method;
        }
        return null;
    }

    /**
     * Used only for downloaded heads. When the pipeline lookup failed, only the texture-first
     * shapes in tryDrawTexture can match.
     */
    private static boolean drawRegisteredTexture(class_332 context, class_2960 textureId, int x, int y, int size, int imageWidth, int imageHeight) {
        if (context == null || textureId == null || imageWidth <= 0 || imageHeight <= 0) return false;
        Object pipeline = guiTexturedPipeline();
        // Each method_25290 found is tried in reflection order. The first that matches a known
        // layout and does not throw wins.
        for (Method method : context.getClass().getMethods()) {
            if (!"method_25290".equals(method.getName())) continue;
            if (tryDrawTexture(method, context, pipeline, textureId, x, y, size, imageWidth, imageHeight)) return true;
        }
        return false;
    }

    /**
     * Maps each supported parameter count to a fixed argument list: position, u and v of 0, the
     * drawn size, and the image size. Some shapes repeat the image size or add a trailing -1. Any
     * invoke failure returns false so the next overload is tried.
     */
    private static boolean tryDrawTexture(Method method, class_332 context, Object pipeline, class_2960 textureId, int x, int y, int size, int imageWidth, int imageHeight) {
        Class<?>[] p = method.getParameterTypes();
        try {
            // Pipeline-based layouts:
            // (pipeline, texture, x, y, u, v, w, h, texW, texH, ...)
            if (p.length == 10 && pipeline != null && p[0].isInstance(pipeline) && p[1].isInstance(textureId)) {
                method.invoke(context, pipeline, textureId, x, y, 0.0F, 0.0F, size, size, imageWidth, imageHeight);
                return true;
            }
            if (p.length == 11 && pipeline != null && p[0].isInstance(pipeline) && p[1].isInstance(textureId)) {
                method.invoke(context, pipeline, textureId, x, y, 0.0F, 0.0F, size, size, imageWidth, imageHeight, -1);
                return true;
            }
            if (p.length == 12 && pipeline != null && p[0].isInstance(pipeline) && p[1].isInstance(textureId)) {
                method.invoke(context, pipeline, textureId, x, y, 0.0F, 0.0F, size, size, imageWidth, imageHeight, imageWidth, imageHeight);
                return true;
            }
            if (p.length == 13 && pipeline != null && p[0].isInstance(pipeline) && p[1].isInstance(textureId)) {
                method.invoke(context, pipeline, textureId, x, y, 0.0F, 0.0F, size, size, imageWidth, imageHeight, imageWidth, imageHeight, -1);
                return true;
            }

            // Texture-first layouts without a pipeline argument.
            if (p.length == 9 && p[0].isInstance(textureId)) {
                method.invoke(context, textureId, x, y, 0.0F, 0.0F, size, size, imageWidth, imageHeight);
                return true;
            }
            if (p.length == 11 && p[0].isInstance(textureId)) {
                method.invoke(context, textureId, x, y, 0.0F, 0.0F, size, size, imageWidth, imageHeight, imageWidth, imageHeight);
                return true;
            }
        } catch (Throwable ignored) {
        }
        return false;
    }

    /**
     * Reads the static field field_56883 of class_10799 once, or GUI when that field is absent. A
     * missing class or field sets the failure flag so the lookup is not retried. Concurrent first
     * calls would just repeat the lookup.
     */
    private static Object guiTexturedPipeline() {
        if (guiTexturedPipeline == null && !guiPipelineLookupFailed) {
            try {
                Class<?> pipelinesClass = Class.forName("net.minecraft.class_10799");
                try {
                    guiTexturedPipeline = pipelinesClass.getField("field_56883").get(null);
                } catch (NoSuchFieldException fallback) {
                    guiTexturedPipeline = pipelinesClass.getField("GUI").get(null);
                }
            } catch (Throwable ignored) {
                guiPipelineLookupFailed = true;
                return null;
            }
        }
        return guiTexturedPipeline;
    }

    /**
     * Prefers the static method_60655(namespace, path) and otherwise falls back to a public
     * (String, String) constructor. Returns null if neither exists.
     */
    private static Object identifier(String namespace, String path) {
        try {
            Class<?> idClass = Class.forName("net.minecraft.class_2960");
            try {
                Method of = idClass.getMethod("method_60655", String.class, String.class);
                return of.invoke(null, namespace, path);
            } catch (NoSuchMethodException ignored) {
                return idClass.getConstructor(String.class, String.class).newInstance(namespace, path);
            }
        } catch (Throwable ignored) {
            return null;
        }
    }

    /**
     * Returns the first entry whose profile name matches after trimming and lower-casing. Entries
     * without a method_2966 value are skipped, and errors while iterating return null.
     */
    private static class_640 findPlayerListEntry(class_310 client, String name) {
        String wanted = safeNameKey(name);
        if (wanted.isBlank()) return null;
        try {
            for (class_640 entry : client.method_1562().method_2880()) {
                if (entry == null || entry.method_2966() == null) continue;
                String profileName = profileName(entry.method_2966());
                if (safeNameKey(profileName).equals(wanted)) return entry;
            }
        } catch (Exception ignored) {
        }
        return null;
    }

    /**
     * Tries getName, then name, so either accessor style works. Anything other than a String gives
     * null.
     */
    private static String profileName(Object profile) {
        Object value = invokeNoArg(profile, "getName");
        if (value == null) value = invokeNoArg(profile, "name");
        return value instanceof String name ? name : null;
    }

    /**
     * Only public methods are found. setAccessible lets a public method declared in a non-public
     * class be invoked. A null target or any failure returns null, so callers can chain lookups.
     */
    private static Object invokeNoArg(Object target, String methodName) {
        if (target == null) return null;
        try {
            Method method = target.getClass().getMethod(methodName);
            method.setAccessible(true);
            return method.invoke(target);
        } catch (Throwable ignored) {
            return null;
        }
    }

    /**
     * Finds the first public static method_52722 with 5 to 8 parameters whose first parameter
     * accepts the draw context and whose second accepts this texture object. The result is cached
     * per texture class. A failed search is not cached and runs again on the next call.
     */
    private static Method skinDrawMethod(Object textureObject) {
        // The name check and static check come before the parameter filters. isAssignableFrom on
        // the first parameter accepts class_332 or any supertype of it. A throw from the class
        // lookup disables skin drawing permanently, unlike an empty search.
        if (skinDrawerUnavailable || textureObject == null) return null;
        Class<?> textureClass = textureObject.getClass();
        Method cached = cachedSkinDrawMethods.get(textureClass);
        if (cached != null) return cached;
        try {
            Class<?> drawerClass = Class.forName("net.minecraft.class_7532");
            for (Method method : drawerClass.getMethods()) {
                if (!"method_52722".equals(method.getName())) continue;
                if (!Modifier.isStatic(method.getModifiers())) continue;
                Class<?>[] p = method.getParameterTypes();
                if (p.length < 5 || p.length > 8) continue;
                if (!p[0].isAssignableFrom(class_332.class)) continue;
                if (!p[1].isInstance(textureObject)) continue;
                cachedSkinDrawMethods.put(textureClass, method);
                return method;
            }
            return null;
        } catch (Throwable ignored) {
            skinDrawerUnavailable = true;
            return null;
        }
    }

    /**
     * Fills the parameters after size with true, then false, then -1, according to the parameter
     * count. On failure the cached method for this texture class is dropped so the next call
     * searches again.
     */
    private static boolean invokeSkinDraw(Method method, class_332 context, Object textureObject, int x, int y, int size) {
        try {
            int count = method.getParameterCount();
            if (count == 5) {
                method.invoke(null, context, textureObject, x, y, size);
                return true;
            }
            if (count == 6) {
                method.invoke(null, context, textureObject, x, y, size, true);
                return true;
            }
            if (count == 7) {
                method.invoke(null, context, textureObject, x, y, size, true, false);
                return true;
            }
            if (count == 8) {
                method.invoke(null, context, textureObject, x, y, size, true, false, -1);
                return true;
            }
        } catch (Throwable ignored) {
            cachedSkinDrawMethods.remove(textureObject.getClass());
        }
        return false;
    }

    /**
     * Draws a face from fixed offsets tuned for the 18 px size: a hair band, side locks, two eyes,
     * a mouth and a corner highlight. The hair shade comes from bits 4..6 of the name hash, giving
     * tone = 0.35 + n/20 for n in 0..7, which is 0.35 to 0.70.
     */
    private static void drawCleanFallbackHead(class_332 context, String name, int x, int y, int size, boolean female) {
        int pink = argb(255, 255, 0, 127);
        int blue = argb(255, 0, 190, 225);
        int pinkDark = argb(255, 120, 0, 65);
        int blueDark = argb(255, 0, 92, 110);
        int skin = argb(255, 255, 210, 178);
        int black = argb(255, 42, 12, 11);
        int paper = argb(255, 255, 242, 235);
        int accent = female ? pink : blue;
        int dark = female ? pinkDark : blueDark;
        int hash = name == null ? 0 : name.hashCode();
        double tone = 0.35D + ((hash >>> 4) & 7) / 20.0D;
        int hair = mix(accent, dark, tone);

        context.method_25294(x, y, x + size, y + size, skin);
        context.method_25294(x, y, x + size, y + 5, hair);
        context.method_25294(x, y + 4, x + 4, y + 12, hair);
        context.method_25294(x + size - 4, y + 4, x + size, y + 12, hair);
        context.method_25294(x + 5, y + 8, x + 7, y + 10, black);
        context.method_25294(x + size - 7, y + 8, x + size - 5, y + 10, black);
        context.method_25294(x + size / 2 - 2, y + 14, x + size / 2 + 3, y + 15, dark);
        context.method_25294(x + 1, y + 1, x + 3, y + 3, paper);
    }

    /**
     * Linear blend per RGB channel with the result fully opaque. Example: pink (255,0,127) with
     * pinkDark (120,0,65) at 0.5 gives (188,0,96), since 255 - 67.5 = 187.5 rounds to 188.
     */
    private static int mix(int left, int right, double t) {
        double k = clamp01(t);
        int aR = (left >> 16) & 255;
        int aG = (left >> 8) & 255;
        int aB = left & 255;
        int bR = (right >> 16) & 255;
        int bG = (right >> 8) & 255;
        int bB = right & 255;
        return argb(255, (int) Math.round(aR + (bR - aR) * k), (int) Math.round(aG + (bG - aG) * k), (int) Math.round(aB + (bB - aB) * k));
    }

    /**
     * Fakes bold by drawing the text twice, 1 px apart. drawBoldText does the same but skips blank
     * text.
     */
    private static void drawTitle(class_332 context, class_327 tr, String text, int x, int y, int color) {
        context.method_25303(tr, text, x, y, color);
        context.method_25303(tr, text, x + 1, y, color);
    }

    private static void drawBoldText(class_332 context, class_327 tr, String text, int x, int y, int color) {
        if (text == null || text.isBlank()) return;
        context.method_25303(tr, text, x, y, color);
        context.method_25303(tr, text, x + 1, y, color);
    }

    /**
     * Draws a 1 px border that lies inside the given bounds on all four sides.
     */
    private static void strokeRect(class_332 context, int left, int top, int right, int bottom, int color) {
        context.method_25294(left, top, right, top + 1, color);
        context.method_25294(left, bottom - 1, right, bottom, color);
        context.method_25294(left, top, left + 1, bottom, color);
        context.method_25294(right - 1, top, right, bottom, color);
    }

    /**
     * Drops one trailing character at a time until the text plus an ellipsis fits. The loop stops
     * at one character, so a very narrow limit can still be exceeded.
     */
    private static String fit(class_327 tr, String text, int maxWidth) {
        if (text == null || text.isBlank()) return "";
        if (tr.method_1727(text) <= maxWidth) return text;
        String out = text;
        while (out.length() > 1 && tr.method_1727(out + "…") > maxWidth) {
            out = out.substring(0, out.length() - 1);
        }
        return out + "…";
    }

    /**
     * Positive values get a leading "+" (5 becomes "+5"). Negative values keep their own sign.
     */
    private static String signed(int value) {
        return value > 0 ? "+" + value : String.valueOf(value);
    }

    /**
     * Example: type "m" and name " Steve " give "m:steve", so the same player on the other board
     * has a separate key.
     */
    private static String rowKey(String type, String name) {
        return (type == null ? "m" : type.toLowerCase(Locale.ROOT)) + ":" + safeNameKey(name);
    }

    private static String safeNameKey(String name) {
        return name == null ? "" : name.trim().toLowerCase(Locale.ROOT);
    }

    /**
     * Lower-cases the name and replaces characters outside a-z, 0-9, _ . / - with "_". It then
     * URL-encodes and turns "%" into "_", so "Foo/Bar" becomes "foo_2Fbar". A blank result becomes
     * "player".
     */
    private static String safeTextureKey(String name) {
        String safe = name == null ? "player" : name.toLowerCase(Locale.ROOT).replaceAll("[^a-z0-9_./-]", "_");
        if (safe.isBlank()) safe = "player";
        return URLEncoder.encode(safe, StandardCharsets.UTF_8).replace("%", "_");
    }

    /**
     * Returns the fallback for missing, null, or values that cannot be read as a string.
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

    /**
     * Returns the fallback for missing, null or non-numeric values.
     */
    private static int intValue(JsonObject root, String key, int fallback) {
        JsonElement element = root.get(key);
        if (element == null || element.isJsonNull()) return fallback;
        try {
            return element.getAsInt();
        } catch (Exception ignored) {
            return fallback;
        }
    }

    /**
     * Returns the fallback for missing, null or unreadable values.
     */
    private static boolean boolValue(JsonObject root, String key, boolean fallback) {
        JsonElement element = root.get(key);
        if (element == null || element.isJsonNull()) return fallback;
        try {
            return element.getAsBoolean();
        } catch (Exception ignored) {
            return fallback;
        }
    }

    /**
     * Each channel is clamped to 0..255 before packing. Example: argb(255, 42, 12, 11) is
     * 0xFF2A0C0B.
     */
    private static int argb(int a, int r, int g, int b) {
        return (Math.max(0, Math.min(255, a)) << 24)
                | (Math.max(0, Math.min(255, r)) << 16)
                | (Math.max(0, Math.min(255, g)) << 8)
                | Math.max(0, Math.min(255, b));
    }

    /**
     * activeBoard returns left only for "w". Any other value, including the blank hidden state,
     * returns right.
     */
    @Environment(EnvType.CLIENT)
    private record OverlayData(BoardData left, BoardData right, String activeType) {
        private BoardData activeBoard() {
            return "w".equals(activeType) ? left : right;
        }
    }

    /**
     * Holds a parsed board. Its summary fields are fixed at parse time, and only the rows'
     * highlight counters change afterwards.
     */
    @Environment(EnvType.CLIENT)
    private static final class BoardData {
        private final String type;
        private final List<PlayerRow> players;
        private final boolean hasScoreChange;
        private final int maxAbsDelta;

        private BoardData(String type, List<PlayerRow> players, boolean hasScoreChange, int maxAbsDelta) {
            this.type = type == null || type.isBlank() ? "m" : type;
            this.players = players == null ? List.of() : players;
            this.hasScoreChange = hasScoreChange;
            this.maxAbsDelta = maxAbsDelta;
        }

        private boolean isEmpty() {
            return players.isEmpty();
        }

        private void tick() {
            for (PlayerRow row : players) row.tick();
        }
    }

    /**
     * Holds one parsed row. highlightTicks is its only mutable field and counts down once per tick
     * until it reaches 0.
     */
    @Environment(EnvType.CLIENT)
    private static final class PlayerRow {
        private final String key;
        private final String type;
        private final int rank;
        private final String name;
        private final int score;
        private final int buffScore;
        private final int debuffScore;
        private final int deltaScore;
        private final String skinUrl;
        private final String headPng;
        private int highlightTicks;

        private PlayerRow(String key, String type, int rank, String name, int score, int buffScore, int debuffScore, int deltaScore, int highlightTicks, String skinUrl, String headPng) {
            this.key = key;
            this.type = type;
            this.rank = rank;
            this.name = name;
            this.score = score;
            this.buffScore = buffScore;
            this.debuffScore = debuffScore;
            this.deltaScore = deltaScore;
            this.highlightTicks = highlightTicks;
            this.skinUrl = skinUrl == null ? "" : skinUrl;
            this.headPng = headPng == null ? "" : headPng;
        }

        private void tick() {
            if (highlightTicks > 0) highlightTicks--;
        }
    }

    /**
     * slot is the drawn position in row units and moves toward targetSlot.
     */
    @Environment(EnvType.CLIENT)
    private static final class RowVisual {
        private double slot;
        private double targetSlot;

        private RowVisual(double slot) {
            this.slot = slot;
            this.targetSlot = slot;
        }

        /**
         * Closes 18% of the remaining gap each tick and snaps once within 0.008. Example: from 0
         * toward 2, the slot is 0.36 after one tick and 0.6552 after two.
         */
        private void tick(double target) {
            targetSlot = target;
            double delta = targetSlot - slot;
            if (Math.abs(delta) < 0.008D) {
                slot = targetSlot;
            } else {
                slot += delta * 0.18D;
            }
        }
    }

    /**
     * Only score is read back, when deriving a missing delta.
     */
    @Environment(EnvType.CLIENT)
    private record StatSnapshot(int score, int buff, int debuff, int rank) {
    }

    /**
     * width and height are those of the normalized PNG and feed the generic texture draw.
     * fetchedAtMillis drives the re-download TTL.
     */
    @Environment(EnvType.CLIENT)
    private record DownloadedHead(class_2960 textureId, Object skinTextures, int width, int height, long fetchedAtMillis) {
    }

    @Environment(EnvType.CLIENT)
    private record ImageSize(int width, int height) {
    }

    /**
     * pixels holds width * height ARGB values in row-major order, read back by
     * drawEmbeddedHeadPixels.
     */
    @Environment(EnvType.CLIENT)
    private record PixelHead(int width, int height, int[] pixels) {
    }
}
