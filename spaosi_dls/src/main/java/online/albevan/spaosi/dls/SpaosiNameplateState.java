/*
 * Holds client-side state received as JSON payloads: per-player nameplate entries, tab-list
 * moderator and visibility marks, tour ghost positions and the local player's tour status, plus
 * debug counters. update parses each payload and dispatches on its "kind" field to a handler that
 * writes the concurrent maps or volatile fields, stamping each record with the current wall-clock
 * time. Readers such as nameplate, tabModerator, tabVisible and tourGhosts treat records older
 * than their TTL as absent and evict them lazily while reading. The debug accessors turn the last
 * payload, update, lookup and error into single text lines.
 */
package online.albevan.spaosi.dls;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;

@Environment(EnvType.CLIENT)
public final class SpaosiNameplateState {
    /**
     * Lifetimes in milliseconds, compared with a strict ">" against now minus the record's stamp,
     * so an entry exactly 120000 ms old still counts as live.
     */
    private static final long NAMEPLATE_TTL_MILLIS = 120_000L;
    private static final long TOUR_TTL_MILLIS = 1500L;
    private static final long TAB_ROLE_TTL_MILLIS = 6_000L;
    private static final long TAB_VISIBILITY_TTL_MILLIS = 90_000L;
    /**
     * Concurrent maps let the removeIf eviction in readers interleave with writes from update
     * without a ConcurrentModificationException.
     */
    private static final Map<UUID, NameplateEntry> NAMEPLATES = new ConcurrentHashMap<>();
    /**
     * Values are the time the UUID was last listed in a tab_roles payload, not a role flag.
     */
    private static final Map<UUID, Long> TAB_MODERATORS = new ConcurrentHashMap<>();
    private static final Map<UUID, Long> TAB_VISIBLE = new ConcurrentHashMap<>();
    private static final Map<UUID, TourGhostEntry> TOUR_GHOSTS = new ConcurrentHashMap<>();

    private static volatile long tourSelfSeenAtMillis;
    private static volatile boolean tourSelfActive;
    private static volatile int tourSelfNumber;
    private static volatile String tourSelfExpires = "";
    private static volatile long lastNameplateSyncMillis;
    private static volatile long lastTabVisibilitySyncMillis;
    private static volatile int lastNameplateCount;
    private static volatile long lastRendererMillis;
    private static volatile int rendererFrames;
    private static volatile String lastError = "";
    private static volatile String lastPayloadKind = "none";
    private static volatile String lastPayloadPreview = "none";
    private static volatile String lastNameplateUpdatePreview = "none";
    private static volatile String lastRendererLookup = "none";

    private SpaosiNameplateState() {
    }

    /**
     * Null or blank input is ignored without touching the debug fields. Any exception from parsing
     * or a handler, such as a non-object root or a "players" value that is not an array, is caught
     * and its simple class name stored in lastError; changes made before the throw stay in place.
     */
    public static void update(String json) {
        if (json == null || json.isBlank()) return;
        try {
            JsonObject root = JsonParser.parseString(json).getAsJsonObject();
            String kind = string(root, "kind");
            lastPayloadKind = kind == null || kind.isBlank() ? "unknown" : kind;
            // The preview is stored before dispatch, so a payload that later fails still shows up
            // in payloadDebugLine.
            lastPayloadPreview = compact(json, 360);
            if ("nameplates".equals(kind)) {
                updateNameplates(root.getAsJsonArray("players"));
                lastError = "";
                return;
            }
            if ("nameplate_update".equals(kind)) {
                // A missing or non-object "player" passes null; putNameplate then finds no uuid
                // and stores nothing, but the sync time and count are still refreshed.
                updateNameplate(root.has("player") && root.get("player").isJsonObject() ? root.getAsJsonObject("player") : null);
                lastError = "";
                return;
            }
            if ("nameplate_remove".equals(kind)) {
                UUID uuid = uuid(root, "uuid");
                // Sync time and count refresh even when the uuid is missing, malformed or not
                // present in the map.
                if (uuid != null) NAMEPLATES.remove(uuid);
                lastNameplateSyncMillis = System.currentTimeMillis();
                lastNameplateCount = NAMEPLATES.size();
                lastError = "";
                return;
            }
            if ("tab_roles".equals(kind)) {
                updateTabRoles(root);
                lastError = "";
                return;
            }
            // Both tour branches leave lastError unchanged, so an earlier error name stays visible
            // until another kind completes.
            if ("tour_ghosts".equals(kind)) {
                updateTours(root.getAsJsonArray("tours"));
                return;
            }
            if ("tour_self".equals(kind)) {
                updateTourSelf(root);
            }
        } catch (Exception exception) {
            lastError = exception.getClass().getSimpleName();
        }
    }

    /**
     * Full snapshot: the map is cleared first, so players absent from the payload disappear;
     * elements that are not objects or lack a valid uuid are skipped. Every surviving entry is
     * stamped with the same now, so the prune below removes nothing in this path.
     */
    private static void updateNameplates(JsonArray array) {
        long now = System.currentTimeMillis();
        NAMEPLATES.clear();
        if (array != null) {
            for (JsonElement element : array) {
                if (!element.isJsonObject()) continue;
                putNameplate(element.getAsJsonObject(), now);
            }
        }
        NAMEPLATES.entrySet().removeIf(entry -> now - entry.getValue().seenAtMillis() > NAMEPLATE_TTL_MILLIS);
        lastNameplateSyncMillis = now;
        lastNameplateCount = NAMEPLATES.size();
    }

    /**
     * Upsert of a single player: replaces or adds that player's entry, keeps all others, then
     * drops any older than the nameplate TTL.
     */
    private static void updateNameplate(JsonObject object) {
        long now = System.currentTimeMillis();
        putNameplate(object, now);
        NAMEPLATES.entrySet().removeIf(entry -> now - entry.getValue().seenAtMillis() > NAMEPLATE_TTL_MILLIS);
        lastNameplateSyncMillis = now;
        lastNameplateCount = NAMEPLATES.size();
    }

    /**
     * Missing fields fall back through the helpers to "" for strings, 0 for ints and false for
     * booleans.
     */
    private static void putNameplate(JsonObject object, long now) {
        UUID uuid = uuid(object, "uuid");
        if (uuid == null) return;
        String name = string(object, "name");
        String gender = string(object, "gender");
        String status = string(object, "status");
        String statusCode = string(object, "statusCode");
        String access = string(object, "access");
        String government = string(object, "government");
        int governmentColor = integer(object, "governmentColor");
        boolean liar = bool(object, "liar");
        boolean verified = bool(object, "verified");
        boolean womenAccess = bool(object, "womenAccess");
        boolean canWomenWorld = bool(object, "canWomenWorld");
        boolean admin = bool(object, "admin");
        // An admin always counts as a moderator, whatever the "moderator" field says.
        boolean moderator = admin || bool(object, "moderator");
        // Negative rider counts are clamped, e.g. -2 becomes 0.
        int seatedRiderCount = Math.max(0, integer(object, "seatedRiderCount"));
        NameplateEntry entry = new NameplateEntry(uuid, name, gender, status, statusCode, access, government, governmentColor, liar, verified, womenAccess, canWomenWorld, admin, moderator, seatedRiderCount, now);
        NAMEPLATES.put(uuid, entry);
        lastNameplateUpdatePreview = entryDebug(entry);
    }

    /**
     * The moderator set is rebuilt on every tab_roles payload, while the visible set is rebuilt
     * only when the payload is flagged.
     */
    private static void updateTabRoles(JsonObject root) {
        long now = System.currentTimeMillis();

        TAB_MODERATORS.clear();
        // Only a payload flagged with "visibility" replaces the set of visible tab entries.
        boolean authoritativeVisibility = bool(root, "visibility");
        if (authoritativeVisibility) {
            TAB_VISIBLE.clear();
            lastTabVisibilitySyncMillis = now;
        }
        JsonArray array = root == null ? null : root.getAsJsonArray("players");
        // With no players array the moderator set stays empty; if the payload was flagged, the
        // visible set is also empty with a fresh sync time, so tabVisible returns false for every
        // non-null UUID for the next 90 s.
        if (array == null) return;
        for (JsonElement element : array) {
            if (!element.isJsonObject()) continue;
            JsonObject object = element.getAsJsonObject();
            UUID uuid = uuid(object, "uuid");
            if (uuid == null) continue;
            if (authoritativeVisibility && bool(object, "visible")) TAB_VISIBLE.put(uuid, now);
            // A player is recorded as a moderator when either "moderator" or "admin" is true.
            if (!bool(object, "moderator") && !bool(object, "admin")) continue;
            TAB_MODERATORS.put(uuid, now);
        }
    }

    /**
     * All four fields are overwritten on each payload; a missing "active" becomes false and a
     * missing "expires" becomes "".
     */
    private static void updateTourSelf(JsonObject object) {
        long now = System.currentTimeMillis();
        tourSelfActive = bool(object, "active");
        tourSelfNumber = Math.max(0, integer(object, "number"));
        tourSelfExpires = string(object, "expires");
        tourSelfSeenAtMillis = now;
    }

    /**
     * Snapshot replace: ghosts not listed vanish, and missing coordinates become 0.0.
     */
    private static void updateTours(JsonArray array) {
        long now = System.currentTimeMillis();
        TOUR_GHOSTS.clear();
        if (array == null) return;
        for (JsonElement element : array) {
            if (!element.isJsonObject()) continue;
            JsonObject object = element.getAsJsonObject();
            UUID uuid = uuid(object, "uuid");
            if (uuid == null) continue;
            TOUR_GHOSTS.put(uuid, new TourGhostEntry(uuid, string(object, "name"), integer(object, "number"), number(object, "x"), number(object, "y"), number(object, "z"), now));
        }
    }

    /**
     * True only when the UUID was listed within the last 6000 ms; a stale mark is removed on read.
     */
    public static boolean tabModerator(UUID uuid) {
        if (uuid == null) return false;
        Long seenAt = TAB_MODERATORS.get(uuid);
        if (seenAt == null) return false;
        if (System.currentTimeMillis() - seenAt > TAB_ROLE_TTL_MILLIS) {
            TAB_MODERATORS.remove(uuid);
            return false;
        }
        return true;
    }

    public static boolean tabVisible(UUID uuid) {
        // A null UUID is treated as visible rather than hidden.
        if (uuid == null) return true;
        long now = System.currentTimeMillis();
        // Without a recent visibility sync every player counts as visible.
        if (lastTabVisibilitySyncMillis <= 0L || now - lastTabVisibilitySyncMillis > TAB_VISIBILITY_TTL_MILLIS) {
            // Leftover marks are dropped so they cannot be read once the sync has expired.
            TAB_VISIBLE.clear();
            return true;
        }
        Long seenAt = TAB_VISIBLE.get(uuid);
        // Once a recent sync exists, any player it did not list is treated as hidden.
        if (seenAt == null) return false;
        if (now - seenAt > TAB_VISIBILITY_TTL_MILLIS) {
            TAB_VISIBLE.remove(uuid);
            return false;
        }
        return true;
    }

    /**
     * Returns null both for unknown players and for entries older than 120 s, evicting the latter.
     */
    public static NameplateEntry nameplate(UUID uuid) {
        if (uuid == null) return null;
        NameplateEntry entry = NAMEPLATES.get(uuid);
        if (entry == null) return null;
        if (System.currentTimeMillis() - entry.seenAtMillis() > NAMEPLATE_TTL_MILLIS) {
            NAMEPLATES.remove(uuid);
            return null;
        }
        return entry;
    }

    /**
     * Linear scan over live entries; the first match in ConcurrentHashMap iteration order wins,
     * and that order is unspecified, so two entries that both match the needle can give either
     * one. Stale entries are skipped here but not removed.
     */
    public static NameplateEntry nameplateByName(String name) {
        if (name == null || name.isBlank()) return null;
        // Section-sign formatting codes are removed before comparing, so a coloured rendered name
        // can still match the plain stored name.
        String needle = stripFormatting(name).trim();
        if (needle.isBlank()) return null;
        long now = System.currentTimeMillis();
        for (NameplateEntry entry : NAMEPLATES.values()) {
            if (now - entry.seenAtMillis() > NAMEPLATE_TTL_MILLIS) continue;
            if (matchesRenderedName(needle, entry.name())) return entry;
        }
        return null;
    }

    // A rendered name may carry a prefix separated from the player name by a space or a pipe.
    private static boolean matchesRenderedName(String renderedName, String plainPlayerName) {
        if (renderedName == null || plainPlayerName == null || plainPlayerName.isBlank()) return false;
        String name = plainPlayerName.trim();
        String rendered = renderedName.trim();
        // Example: rendered "Mod | Alex" and name "Alex" gives lastIndexOf('|') = 4, and the
        // trimmed remainder "Alex" matches ignoring case.
        if (rendered.equalsIgnoreCase(name)) return true;
        int pipe = rendered.lastIndexOf('|');
        if (pipe >= 0 && pipe + 1 < rendered.length()) {
            String afterPipe = rendered.substring(pipe + 1).trim();
            if (afterPipe.equalsIgnoreCase(name)) return true;
        }
        // Unlike the earlier checks, these suffix checks are case-sensitive: "[A] Alex" matches
        // the name "Alex", but "[A] alex" does not.
        return rendered.endsWith(" " + name) || rendered.endsWith("|" + name) || rendered.endsWith("| " + name);
    }

    private static String stripFormatting(String value) {
        // Removes a section sign followed by one hex digit or a letter k–o or r in either case;
        // other section-sign sequences are kept.
        return value == null ? "" : value.replaceAll("§[0-9A-FK-ORa-fk-or]", "");
    }

    /**
     * Returns a copy, so callers can iterate over it while the map keeps changing.
     */
    public static Collection<NameplateEntry> nameplates() {
        long now = System.currentTimeMillis();
        NAMEPLATES.entrySet().removeIf(entry -> now - entry.getValue().seenAtMillis() > NAMEPLATE_TTL_MILLIS);
        return new ArrayList<>(NAMEPLATES.values());
    }

    public static boolean tourSelfActive() {
        // Counts as active only if the last tour_self payload arrived within 3000 ms, a window
        // separate from TOUR_TTL_MILLIS.
        return tourSelfActive && tourSelfSeenAtMillis > 0L && System.currentTimeMillis() - tourSelfSeenAtMillis <= 3000L;
    }

    public static int tourSelfNumber() {
        // Not aged: returns the last received value even after tourSelfActive has turned false.
        return tourSelfNumber;
    }

    public static String tourSelfExpires() {
        return tourSelfExpires == null ? "" : tourSelfExpires;
    }

    /**
     * Evicts ghosts older than 1500 ms and returns a copy sorted by ascending tour number.
     */
    public static Collection<TourGhostEntry> tourGhosts() {
        long now = System.currentTimeMillis();
        TOUR_GHOSTS.entrySet().removeIf(entry -> now - entry.getValue().seenAtMillis() > TOUR_TTL_MILLIS);
        ArrayList<TourGhostEntry> result = new ArrayList<>(TOUR_GHOSTS.values());
        result.sort(Comparator.comparingInt(TourGhostEntry::number));
        return result;
    }

    public static void markRendererFrame() {
        lastRendererMillis = System.currentTimeMillis();
        // rendererActive and lastRendererAgeMillis read this timestamp; the counter only grows.
        rendererFrames++;
    }

    public static int nameplateCount() {
        long now = System.currentTimeMillis();
        NAMEPLATES.entrySet().removeIf(entry -> now - entry.getValue().seenAtMillis() > NAMEPLATE_TTL_MILLIS);
        return NAMEPLATES.size();
    }

    public static int lastNameplateCount() {
        // Count as of the last nameplate sync or removal, unlike nameplateCount, which prunes
        // first.
        return lastNameplateCount;
    }

    public static long lastNameplateSyncAgeMillis() {
        // -1 means no nameplate sync has happened yet.
        return lastNameplateSyncMillis <= 0L ? -1L : System.currentTimeMillis() - lastNameplateSyncMillis;
    }

    public static boolean rendererActive() {
        // Active while the last frame is under 2500 ms old.
        return lastRendererMillis > 0L && System.currentTimeMillis() - lastRendererMillis < 2500L;
    }

    public static long lastRendererAgeMillis() {
        return lastRendererMillis <= 0L ? -1L : System.currentTimeMillis() - lastRendererMillis;
    }

    public static int rendererFrames() {
        return rendererFrames;
    }

    public static String lastError() {
        return lastError == null || lastError.isBlank() ? "none" : lastError;
    }

    public static void markRenderLookup(String renderedName, boolean found, boolean blocked, double squaredDistance, int lines) {
        // The squared distance is rounded to the nearest whole number for display.
        lastRendererLookup = "rendered='" + safe(renderedName) + "' found=" + found + " blocked=" + blocked + " dist2=" + Math.round(squaredDistance) + " lines=" + lines;
    }

    public static String payloadDebugLine() {
        return "payloadKind=" + safe(lastPayloadKind) + " payload=" + safe(lastPayloadPreview);
    }

    public static String updateDebugLine() {
        return "lastUpdate=" + safe(lastNameplateUpdatePreview);
    }

    public static String rendererLookupDebugLine() {
        return "lastLookup=" + safe(lastRendererLookup);
    }

    /**
     * Entries are sorted case-insensitively by name with null names last; a maxEntries below 1 is
     * treated as 1, and an empty map yields a single "no entries" line.
     */
    public static List<String> firstEntryDebugLines(int maxEntries) {
        ArrayList<String> lines = new ArrayList<>();
        long now = System.currentTimeMillis();
        NAMEPLATES.entrySet().removeIf(entry -> now - entry.getValue().seenAtMillis() > NAMEPLATE_TTL_MILLIS);
        NAMEPLATES.values().stream()
            .sorted(Comparator.comparing(NameplateEntry::name, Comparator.nullsLast(String.CASE_INSENSITIVE_ORDER)))
            .limit(Math.max(1, maxEntries))
            .forEach(entry -> lines.add(entryDebug(entry)));
        if (lines.isEmpty()) lines.add("no entries");
        return lines;
    }

    public static String entryDebug(NameplateEntry entry) {
        if (entry == null) return "entry=null";
        // The colour prints as six hex digits, e.g. a governmentColor of 0 shows the default
        // 8F7DFF; admin, moderator and seatedRiderCount are not part of the line.
        return "uuid=" + entry.uuid()
            + " name='" + safe(entry.name()) + "'"
            + " gender=" + safe(entry.gender())
            + " status='" + safe(entry.status()) + "'"
            + " statusCode=" + safe(entry.statusCode())
            + " gov='" + safe(entry.government()) + "'"
            + " govColor=#" + String.format(Locale.ROOT, "%06X", entry.safeGovernmentColor() & 0xFFFFFF)
            + " access=" + safe(entry.access())
            + " verified=" + entry.verified()
            + " womenAccess=" + entry.womenAccess()
            + " canWomenWorld=" + entry.canWomenWorld()
            + " liar=" + entry.liar();
    }

    /**
     * Line breaks become spaces before the length check. Example: 400 characters with maxLength
     * 360 keep the first 357 characters plus "...", 360 in total.
     */
    private static String compact(String value, int maxLength) {
        if (value == null) return "";
        String clean = value.replace('\n', ' ').replace('\r', ' ').trim();
        if (clean.length() <= maxLength) return clean;
        return clean.substring(0, Math.max(0, maxLength - 3)) + "...";
    }

    private static String safe(String value) {
        // Null or blank values show as "-" so fields stay visible in the debug text.
        return value == null || value.isBlank() ? "-" : value;
    }

    /**
     * An absent key or a JSON null gives ""; an object or array value makes getAsString throw, and
     * the exception reaches update's handler.
     */
    private static String string(JsonObject object, String key) {
        if (object == null || !object.has(key) || object.get(key).isJsonNull()) return "";
        return object.get(key).getAsString();
    }

    private static boolean bool(JsonObject object, String key) {
        // Unlike integer and number, exceptions from getAsBoolean are not caught here and
        // propagate to update.
        return object != null && object.has(key) && !object.get(key).isJsonNull() && object.get(key).getAsBoolean();
    }

    /**
     * Values that cannot be read as an int, e.g. "abc", give 0 instead of failing the payload.
     */
    private static int integer(JsonObject object, String key) {
        if (object == null || !object.has(key) || object.get(key).isJsonNull()) return 0;
        try {
            return object.get(key).getAsInt();
        } catch (Exception ignored) {
            return 0;
        }
    }

    private static double number(JsonObject object, String key) {
        if (object == null || !object.has(key) || object.get(key).isJsonNull()) return 0.0;
        try {
            return object.get(key).getAsDouble();
        } catch (Exception ignored) {
            return 0.0;
        }
    }

    /**
     * Blank or malformed UUID text gives null, which every caller uses to skip the record.
     */
    private static UUID uuid(JsonObject object, String key) {
        String value = string(object, key);
        if (value.isBlank()) return null;
        try {
            return UUID.fromString(value);
        } catch (IllegalArgumentException ignored) {
            return null;
        }
    }

    /**
     * Immutable snapshot of one player's nameplate; seenAtMillis is the receive time that drives
     * the nameplate TTL.
     */
    @Environment(EnvType.CLIENT)
    public record NameplateEntry(UUID uuid, String name, String gender, String status, String statusCode, String access, String government, int governmentColor, boolean liar, boolean verified, boolean womenAccess, boolean canWomenWorld, boolean admin, boolean moderator, int seatedRiderCount, long seenAtMillis) {
        public boolean woman() {
            return "woman".equalsIgnoreCase(gender);
        }

        public boolean hasStatus() {
            return status != null && !status.isBlank();
        }

        /**
         * Blocked when access is one of three values (ignoring case) or when either women flag is
         * false; because missing booleans default to false, a payload that omits womenAccess
         * produces a blocked entry.
         */
        public boolean accessBlocked() {
            return "anteroom".equalsIgnoreCase(access)
                || "no_access".equalsIgnoreCase(access)
                || "blocked".equalsIgnoreCase(access)
                || !womenAccess
                || !canWomenWorld;
        }

        /**
         * Any one of the three signals is enough: the access value, the status code, or a specific
         * word in the normalized, lower-cased status.
         */
        public boolean anteroom() {
            return "anteroom".equalsIgnoreCase(access)
                || "ANTEROOM".equalsIgnoreCase(statusCode)
                || normalizedStatus().toLowerCase(Locale.ROOT).contains("предбанник");
        }

        public boolean hasGovernment() {
            return government != null && !government.isBlank();
        }

        public int safeGovernmentColor() {
            // Zero means no colour and falls back to a fixed default; other values are masked to
            // 24-bit RGB, e.g. 0xFF112233 becomes 0x112233.
            return governmentColor == 0 ? 0x8F7DFF : governmentColor & 0xFFFFFF;
        }

        /**
         * Trims the status and rewrites two specific status texts, matched ignoring case, to fixed
         * spellings; any other text is returned trimmed.
         */
        public String normalizedStatus() {
            if (status == null) return "";
            String value = status.trim();
            if (value.equalsIgnoreCase("Обитатель предбанника")) return "Обитель Предбанника";
            if (value.equalsIgnoreCase("Пиздабол | Обитатель предбанника")) return "Пиздабол | Обитель Предбанника";
            return value;
        }
    }

    /**
     * Position and tour number of one ghost, aged out by TOUR_TTL_MILLIS through seenAtMillis.
     */
    @Environment(EnvType.CLIENT)
    public record TourGhostEntry(UUID uuid, String name, int number, double x, double y, double z, long seenAtMillis) {
    }
}
