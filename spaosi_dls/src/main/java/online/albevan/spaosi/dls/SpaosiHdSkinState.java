/*
 * Keeps a per-player table of high-resolution skin textures fed by JSON sync messages, and swaps
 * each texture into the skin that overrideSkin returns. updateIfHdSkin parses a message and calls
 * updateOne per player, which decides whether to drop, keep or refetch. scheduleDownload fetches
 * and validates the bytes off the game thread, then posts registerTexture to the client thread,
 * where the finished entry replaces the pending one. ENTRIES and DOWNLOADS_IN_FLIGHT are shared
 * between those threads, and the volatile fields only feed debugLine. tick clears everything when
 * method_1562 is null and drops entries not seen for a day.
 */
package online.albevan.spaosi.dls;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.ByteArrayInputStream;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.security.MessageDigest;
import java.time.Duration;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_1011;
import net.minecraft.class_1043;
import net.minecraft.class_12079;
import net.minecraft.class_2960;
import net.minecraft.class_310;
import net.minecraft.class_8685;

@Environment(EnvType.CLIENT)
public final class SpaosiHdSkinState {
    /**
     * 24 hours. An entry not marked seen by a sync or by overrideSkin for longer than this is
     * dropped.
     */
    private static final long ENTRY_STALE_MILLIS = 86_400_000L;
    /**
     * 6 seconds, counted from the entry's receivedAtMillis.
     */
    private static final long NO_HASH_REFRESH_MILLIS = 6_000L;
    /**
     * A 1 MiB cap, checked on the raw response body before decoding.
     */
    private static final int MAX_HD_SKIN_BYTES = 1_048_576;

    private static final Map<UUID, HdSkinEntry> ENTRIES = new ConcurrentHashMap<>();
    /**
     * UUIDs with a request running. scheduleDownload refuses a second one for the same UUID.
     */
    private static final Set<UUID> DOWNLOADS_IN_FLIGHT = ConcurrentHashMap.newKeySet();
    /**
     * Redirect.NORMAL follows redirects except from https to http.
     */
    private static final HttpClient HTTP = HttpClient.newBuilder()
            .connectTimeout(Duration.ofSeconds(5L))
            .followRedirects(HttpClient.Redirect.NORMAL)
            .build();

    /**
     * Diagnostics read only by debugLine. A value of 0 means never set.
     */
    private static volatile long lastSyncMillis;
    private static volatile long lastDownloadMillis;
    private static volatile int lastSyncCount;
    private static volatile int loadedCount;
    private static volatile String lastError = "";

    private SpaosiHdSkinState() {
    }

    /**
     * Returns true when the message's kind is hd_skin or hd_skins, and also when parsing throws.
     * In that case the exception's class name goes to lastError. Blank input or any other kind
     * returns false.
     */
    public static boolean updateIfHdSkin(String json) {
        if (json == null || json.isBlank()) return false;

        try {
            JsonObject root = JsonParser.parseString(json).getAsJsonObject();
            String kind = string(root, "kind");

            if ("hd_skin".equals(kind)) {
                updateOne(root);
                return true;
            }

            if ("hd_skins".equals(kind)) {
                JsonArray array = root.getAsJsonArray("skins");
                // count includes every object element passed to updateOne, even ones it then
                // ignores for a missing UUID or a rejected URL.
                int count = 0;

                if (array != null) {
                    for (JsonElement element : array) {
                        if (element == null || !element.isJsonObject()) continue;
                        updateOne(element.getAsJsonObject());
                        count++;
                    }
                }

                lastSyncMillis = System.currentTimeMillis();
                lastSyncCount = count;
                lastError = "";
                return true;
            }

            return false;
        } catch (Exception exception) {
            lastError = exception.getClass().getSimpleName();
            return true;
        }
    }

    private static void updateOne(JsonObject object) {
        UUID uuid = uuid(object, "uuid");
        if (uuid == null) return;

        // A missing enabled flag counts as true. A disabled player or a blank url clears that
        // player's entry and its in-flight marker.
        boolean enabled = bool(object, "enabled", true);
        String url = string(object, "url");

        if (!enabled || url.isBlank()) {
            remove(uuid);
            return;
        }

        // A URL that fails safeUrl leaves any existing entry untouched.
        if (!safeUrl(url)) {
            lastError = "bad_url";
            return;
        }

        // Anything other than 64 hex digits becomes an empty hash, which skips the checksum
        // comparison in scheduleDownload.
        String hash = normalizeHash(string(object, "hash"));
        String name = string(object, "name");
        long now = System.currentTimeMillis();

        HdSkinEntry previous = ENTRIES.get(uuid);

        // Same URL with a texture already loaded: the old texture keeps being served, and a
        // refetch starts unless the hash is unchanged or the throttle applies. Example: for a
        // remote player with no hash whose texture was registered 4 s ago, the entry is only
        // marked seen; at 7 s a refetch starts. The local player without a hash refetches on every
        // message, subject to the one-download-per-UUID limit.
        if (previous != null
                && previous.ready()
                && previous.url().equals(url)) {
            boolean localPlayer = isLocalPlayer(uuid);
            boolean hashMatches = !hash.isBlank() && previous.hash().equals(hash);
            // Without a hash, other players' skins are re-fetched at most once per refresh window
            boolean canThrottleNoHashRefresh = hash.isBlank() && !localPlayer
                    && now - previous.receivedAtMillis() < NO_HASH_REFRESH_MILLIS;
            if (!hashMatches && !canThrottleNoHashRefresh) {
                ENTRIES.put(uuid, previous.withSeen(now));
                lastSyncMillis = now;
                lastSyncCount = ENTRIES.size();
                // The pending entry goes only to the download, not into ENTRIES, so the ready
                // previous entry stays in use until registerTexture replaces it.
                scheduleDownload(new HdSkinEntry(
                        uuid,
                        name.isBlank() ? previous.name() : name,
                        url,
                        hash,
                        null,
                        false,
                        now,
                        now
                ));
                return;
            }
            ENTRIES.put(uuid, previous.withSeen(now));
            return;
        }

        // Reached for a new player, an entry that is not ready yet, or a changed URL. The stored
        // entry becomes not ready, so overrideSkin returns the vanilla skin until the new image is
        // registered.
        HdSkinEntry entry = new HdSkinEntry(
                uuid,
                name,
                url,
                hash,
                null,
                false,
                now,
                now
        );

        ENTRIES.put(uuid, entry);
        lastSyncMillis = now;
        lastSyncCount = ENTRIES.size();

        // A download still running for an older URL frees its slot for this one; its result is
        // dropped in registerTexture.
        if (previous != null && !previous.url().equals(url)) DOWNLOADS_IN_FLIGHT.remove(uuid);
        scheduleDownload(entry);
    }

    /**
     * Any exception while reading client state counts as not local.
     */
    private static boolean isLocalPlayer(UUID uuid) {
        if (uuid == null) return false;
        try {
            class_310 client = class_310.method_1551();
            return client != null && client.field_1724 != null && uuid.equals(client.field_1724.method_5667());
        } catch (Exception ignored) {
            return false;
        }
    }

    private static void scheduleDownload(HdSkinEntry entry) {
        if (entry == null || entry.uuid() == null) return;
        // There is at most one download per UUID. A request arriving while one for the same URL is
        // in flight is dropped, not queued.
        if (!DOWNLOADS_IN_FLIGHT.add(entry.uuid())) return;

        HttpRequest request;
        try {
            // A malformed URL makes URI.create in downloadUri throw. The catch then releases the
            // in-flight slot.
            request = HttpRequest.newBuilder(downloadUri(entry))
                    .timeout(Duration.ofSeconds(8L))
                    .header("Cache-Control", "no-cache")
                    .header("Pragma", "no-cache")
                    .GET()
                    .build();
        } catch (Exception exception) {
            DOWNLOADS_IN_FLIGHT.remove(entry.uuid());
            lastError = "request";
            return;
        }

        // The callback runs on an HttpClient thread. Every early return only sets lastError, and
        // the finally block always releases the UUID's slot.
        HTTP.sendAsync(request, HttpResponse.BodyHandlers.ofByteArray()).whenComplete((response, throwable) -> {
            try {
                if (throwable != null || response == null || response.statusCode() < 200 || response.statusCode() >= 300) {
                    lastError = "http";
                    return;
                }

                byte[] bytes = response.body();
                // Empty bodies and bodies over MAX_HD_SKIN_BYTES are rejected before any decoding.
                if (bytes == null || bytes.length <= 0 || bytes.length > MAX_HD_SKIN_BYTES) {
                    lastError = "size";
                    return;
                }

                String computedHash = sha256(bytes);
                // Checked only when the sync supplied a hash. computedHash is lowercase hex, and
                // the comparison ignores case anyway.
                if (!entry.hash().isBlank() && !computedHash.equalsIgnoreCase(entry.hash())) {
                    lastError = "hash";
                    return;
                }

                class_1011 image = class_1011.method_4309(new ByteArrayInputStream(bytes));
                if (image == null) {
                    lastError = "image";
                    return;
                }

                // Only 64x64 and 128x128 pass. A 64x32 image, for example, is closed and reported
                // as bad_size_64x32.
                if (!isSupportedSkinSize(image.method_4307(), image.method_4323())) {
                    int width = image.method_4307();
                    int height = image.method_4323();
                    image.close();
                    lastError = "bad_size_" + width + "x" + height;
                    return;
                }

                class_310 client = class_310.method_1551();
                // Registration is handed to the client thread. From here the image belongs to
                // registerTexture, which either builds a texture from it or closes it.
                client.execute(() -> registerTexture(entry, image, computedHash));
            } catch (Exception failure) {
                lastError = failure.getClass().getSimpleName();
            } finally {
                DOWNLOADS_IN_FLIGHT.remove(entry.uuid());
            }
        });
    }

    private static void registerTexture(HdSkinEntry entry, class_1011 image, String computedHash) {
        try {
            // A player removed or moved to another URL since this download began keeps that state.
            HdSkinEntry current = ENTRIES.get(entry.uuid());
            if (current == null || !current.url().equals(entry.url())) {
                image.close();
                return;
            }

            // Falls back to "unknown" when no hash was computed. Otherwise the lowercase hash
            // supplies up to 16 characters of the texture path.
            String safeHash = computedHash == null || computedHash.isBlank()
                    ? "unknown"
                    : computedHash.toLowerCase(Locale.ROOT);

            // The path is hd_skins/, the UUID without dashes, an underscore and the hash prefix,
            // so different image contents get different ids. Example:
            // 123e4567-e89b-12d3-a456-426614174000 with a hash starting 0a1b2c3d4e5f6071 becomes
            // hd_skins/123e4567e89b12d3a456426614174000_0a1b2c3d4e5f6071.
            class_2960 textureId = class_2960.method_60655(
                    "spaosi_dls",
                    "hd_skins/" + entry.uuid().toString().replace("-", "") + "_" + safeHash.substring(0, Math.min(16, safeHash.length()))
            );

            class_1043 texture = new class_1043(() -> "spaosi_hd_skin_" + entry.uuid(), image);
            class_310.method_1551().method_1531().method_4616(textureId, texture);

            long now = System.currentTimeMillis();
            // The ready entry stores the computed hash when the sync gave none. It also resets
            // receivedAtMillis, which restarts the throttle window.
            ENTRIES.put(entry.uuid(), new HdSkinEntry(
                    entry.uuid(),
                    entry.name(),
                    entry.url(),
                    entry.hash().isBlank() ? safeHash : entry.hash(),
                    textureId,
                    true,
                    now,
                    now
            ));

            loadedCount = (int) ENTRIES.values().stream().filter(HdSkinEntry::ready).count();
            lastDownloadMillis = now;
            lastError = "";
        } catch (Exception exception) {
            // On any failure the image is closed and the stored entry is left as it was.
            try {
                image.close();
            } catch (Exception ignored) {
            }
            lastError = exception.getClass().getSimpleName();
        }
    }

    /**
     * Returns vanilla unchanged unless a ready entry with a texture id exists and was seen within
     * the last 24 hours. An older entry is removed on the spot.
     */
    public static class_8685 overrideSkin(UUID uuid, class_8685 vanilla) {
        if (uuid == null || vanilla == null) return vanilla;

        HdSkinEntry entry = ENTRIES.get(uuid);
        if (entry == null || !entry.ready() || entry.textureId() == null) return vanilla;

        long now = System.currentTimeMillis();
        if (now - entry.seenAtMillis() > ENTRY_STALE_MILLIS) {
            ENTRIES.remove(uuid);
            return vanilla;
        }

        // Each call marks the entry seen, which keeps an entry in use from expiring. The map is
        // written at most once per 30 s per player.
        if (now - entry.seenAtMillis() > 30_000L) {
            ENTRIES.put(uuid, entry.withSeen(now));
        }

        // Both fields of the body get the same texture id. The other four components are copied
        // from vanilla.
        class_12079.class_10726 body = new class_12079.class_10726(
                entry.textureId(),
                entry.textureId()
        );

        return new class_8685(
                body,
                vanilla.comp_1627(),
                vanilla.comp_1628(),
                vanilla.comp_1629(),
                vanilla.comp_1630()
        );
    }

    public static void tick(class_310 client) {
        // With no client or a null method_1562, all entries, download markers and the loaded count
        // are reset.
        if (client == null || client.method_1562() == null) {
            ENTRIES.clear();
            DOWNLOADS_IN_FLIGHT.clear();
            loadedCount = 0;
            return;
        }

        long now = System.currentTimeMillis();
        // Entries not seen for more than ENTRY_STALE_MILLIS are dropped, then loadedCount is
        // recounted.
        ENTRIES.entrySet().removeIf(entry -> now - entry.getValue().seenAtMillis() > ENTRY_STALE_MILLIS);
        loadedCount = (int) ENTRIES.values().stream().filter(HdSkinEntry::ready).count();
    }

    private static void remove(UUID uuid) {
        if (uuid == null) return;
        ENTRIES.remove(uuid);
        // Dropping the marker lets a new download start. A download already running finds no entry
        // in registerTexture and closes its image.
        DOWNLOADS_IN_FLIGHT.remove(uuid);
        loadedCount = (int) ENTRIES.values().stream().filter(HdSkinEntry::ready).count();
    }

    // Skins without a hash get a timestamp query parameter so caches can't serve a stale image
    private static URI downloadUri(HdSkinEntry entry) {
        URI uri = URI.create(entry.url());
        // Hashed URLs and minecraft.net hosts are used as given.
        if (entry.hash() != null && !entry.hash().isBlank()) return uri;
        if (isMinecraftTextureHost(uri)) return uri;

        // The parameter goes before any fragment, with & when a query already exists. Example:
        // path/s.png?v=2#f becomes path/s.png?v=2&spaosi_skin_ts=5000#f for receivedAtMillis 5000.
        // Math.max keeps the value at least 1.
        String raw = uri.toString();
        int fragmentIndex = raw.indexOf('#');
        String fragment = fragmentIndex >= 0 ? raw.substring(fragmentIndex) : "";
        String withoutFragment = fragmentIndex >= 0 ? raw.substring(0, fragmentIndex) : raw;
        String separator = withoutFragment.contains("?") ? "&" : "?";
        return URI.create(withoutFragment + separator + "spaosi_skin_ts=" + Math.max(1L, entry.receivedAtMillis()) + fragment);
    }

    private static boolean isMinecraftTextureHost(URI uri) {
        // A URI without a host never matches. textures.minecraft.net or any host ending in
        // .minecraft.net does, but bare minecraft.net does not.
        String host = uri == null ? "" : uri.getHost();
        if (host == null) return false;
        String lower = host.toLowerCase(Locale.ROOT);
        return lower.equals("textures.minecraft.net") || lower.endsWith(".minecraft.net");
    }

    private static boolean safeUrl(String url) {
        try {
            URI uri = URI.create(url);
            String scheme = uri.getScheme();
            // Only http or https with a non-blank host passes. A relative or unparsable URL
            // returns false.
            return ("https".equalsIgnoreCase(scheme) || "http".equalsIgnoreCase(scheme))
                    && uri.getHost() != null
                    && !uri.getHost().isBlank();
        } catch (Exception ignored) {
            return false;
        }
    }

    private static boolean isSupportedSkinSize(int width, int height) {
        return (width == 64 && height == 64) || (width == 128 && height == 128);
    }

    private static String normalizeHash(String value) {
        if (value == null) return "";
        // Surrounding spaces and upper case are accepted. Exactly 64 hex digits are required,
        // otherwise the result is empty.
        String text = value.trim().toLowerCase(Locale.ROOT);
        return text.matches("^[a-f0-9]{64}$") ? text : "";
    }

    private static String sha256(byte[] bytes) throws Exception {
        MessageDigest digest = MessageDigest.getInstance("SHA-256");
        byte[] raw = digest.digest(bytes);

        StringBuilder builder = new StringBuilder(raw.length * 2);
        // Masking with 0xFF stops sign extension, so a byte of -1 prints as ff. The 32 digest
        // bytes give 64 characters, the form normalizeHash accepts.
        for (byte value : raw) builder.append(String.format(Locale.ROOT, "%02x", value & 0xFF));
        return builder.toString();
    }

    private static UUID uuid(JsonObject object, String key) {
        String value = string(object, key);
        // Missing, blank and malformed values all give null, which makes updateOne skip the
        // element.
        if (value.isBlank()) return null;

        try {
            return UUID.fromString(value);
        } catch (Exception ignored) {
            return null;
        }
    }

    private static String string(JsonObject object, String key) {
        // Missing keys, JSON null and values getAsString cannot convert all read as an empty
        // string, so callers never get null.
        if (object == null || key == null || !object.has(key) || object.get(key).isJsonNull()) return "";
        try {
            return object.get(key).getAsString();
        } catch (Exception ignored) {
            return "";
        }
    }

    private static boolean bool(JsonObject object, String key, boolean fallback) {
        // Same rules as string, returning fallback instead of an empty string.
        if (object == null || key == null || !object.has(key) || object.get(key).isJsonNull()) return fallback;
        try {
            return object.get(key).getAsBoolean();
        } catch (Exception ignored) {
            return fallback;
        }
    }

    public static String debugLine() {
        long now = System.currentTimeMillis();
        // Ages stay -1 until the first sync or download has happened.
        long syncAge = lastSyncMillis <= 0L ? -1L : now - lastSyncMillis;
        long downloadAge = lastDownloadMillis <= 0L ? -1L : now - lastDownloadMillis;

        return "hdSkins="
                + ENTRIES.size()
                + " loaded="
                + loadedCount
                + " downloads="
                + DOWNLOADS_IN_FLIGHT.size()
                + " lastSyncCount="
                + lastSyncCount
                + " syncAgeMs="
                + syncAge
                + " downloadAgeMs="
                + downloadAge
                + " error="
                + lastError;
    }

    /**
     * One player's skin state. ready is true and textureId set only after registerTexture
     * succeeds. receivedAtMillis is the creation or registration time, and seenAtMillis is the
     * last sync or overrideSkin use.
     */
    @Environment(EnvType.CLIENT)
    private record HdSkinEntry(
            UUID uuid,
            String name,
            String url,
            String hash,
            class_2960 textureId,
            boolean ready,
            long receivedAtMillis,
            long seenAtMillis
    ) {
        /**
         * Copies every field except seenAtMillis, so readiness and the throttle start stay as they
         * were.
         */
        HdSkinEntry withSeen(long now) {
            return new HdSkinEntry(uuid, name, url, hash, textureId, ready, receivedAtMillis, now);
        }
    }
}
