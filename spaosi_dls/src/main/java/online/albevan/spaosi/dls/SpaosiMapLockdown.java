/*
 * Turns off the radar and cave-mapping settings of installed minimap mods by rewriting their
 * config files on disk. earlyInit runs one pass at startup. After that, tick repeats the pass at
 * most every five seconds while a player is present. A pass does nothing unless JourneyMap,
 * VoxelMap or a Xaero map mod is loaded. Each pass walks fixed config directories, changes
 * matching keys in the files that qualify, and backs up a file once per process before its first
 * rewrite. All failures are swallowed, so an unreadable file or directory never stops the game.
 */
package online.albevan.spaosi.dls;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Locale;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Pattern;
import java.util.stream.Stream;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.fabricmc.loader.api.FabricLoader;
import net.minecraft.class_310;

@Environment(EnvType.CLIENT)
public final class SpaosiMapLockdown {
    /**
     * Minimum wall-clock gap between passes started from tick.
     */
    private static final long ENFORCE_PERIOD_MILLIS = 5_000L;
    /**
     * Cap on files patched in one directory walk, counted after filtering.
     */
    private static final int MAX_FILES_PER_SCAN = 900;
    /**
     * Files above 2 MiB (2,097,152 bytes) are skipped without being read.
     */
    private static final long MAX_FILE_BYTES = 2L * 1024L * 1024L;

    /**
     * Normalized absolute paths already considered for backup in this run. A failed add skips the
     * backup step, so a file rewritten many times is copied at most once.
     */
    private static final Set<Path> patchedFiles = ConcurrentHashMap.newKeySet();

    /**
     * Starts at 0, so the first qualifying tick runs at once unless earlyInit has already set it.
     */
    private static volatile long lastEnforceAtMillis;
    /**
     * Refreshed before every pass, so enforce never relies on a stale value.
     */
    private static volatile boolean knownMapLoaded;

    /**
     * Keys whose true value, quoted or bare and in any letter case, becomes false. "radar" also
     * appears in the enum list, so it gets both treatments.
     */
    private static final String[] RADAR_AND_CAVE_BOOLEAN_FALSE_KEYS = {
            "showCaves", "showCave", "showMobs", "showHostiles", "showHostileMobs", "showNeutralMobs",
            "showPassiveMobs", "showAnimals", "showPets", "showPlayers", "showPlayerNames", "showVillagers",
            "showEntityNames", "showMobHeadings", "showPlayerHeadings", "radar", "entityRadar", "radarEnabled",
            "opRadarEnabled", "PlayerRadar", "OpsRadar", "playerRadar", "playerRadarEnabled", "villagerRadar",
            "villagerRadarEnabled", "animalRadar", "animalRadarEnabled", "mobRadar", "mobRadarEnabled",
            "monsterRadar", "monsterRadarEnabled", "hostileRadar", "hostileRadarEnabled", "caveMapping",
            "caveMappingEnabled", "opCaveMappingEnabled", "PlayerCaveMapping", "OpsCaveMapping"
    };

    /**
     * Keys whose All or Op value becomes None.
     */
    private static final String[] RADAR_AND_CAVE_ENUM_NONE_KEYS = {
            "radarGeneral", "radar", "entityRadar", "expandedRadar", "caveMapping", "seeUndergroundPlayers",
            "multiplayerSettings"
    };

    private SpaosiMapLockdown() {
    }

    public static void earlyInit() {
        try {
            enforce();
            // Set only after enforce returns, so the first tick waits a full period. If enforce
            // throws, the timestamp stays 0.
            lastEnforceAtMillis = System.currentTimeMillis();
        } catch (Exception ignored) {
        }
    }

    public static void tick(class_310 client) {
        if (client == null) return;
        updateKnownMapState();
        // The map flag above is still refreshed while client.field_1724 is null.
        if (client.field_1724 == null) return;

        long now = System.currentTimeMillis();
        // Example: last pass at 10000 and now 14999 gives 4999, below 5000, so it skips. At 15000
        // it runs.
        if (now - lastEnforceAtMillis < ENFORCE_PERIOD_MILLIS) return;
        lastEnforceAtMillis = now;

        try {
            enforce();
        } catch (Exception ignored) {
        }
    }

    public static void renderShield(Object ignored) {
    }

    private static void enforce() throws IOException {
        updateKnownMapState();
        if (!knownMapLoaded) return;

        FabricLoader loader = FabricLoader.getInstance();
        Path configDir = loader.getConfigDir();
        Path gameDir = loader.getGameDir();

        // A file reachable from two roots is rewritten once, because later visits produce
        // identical text and patchFile returns early.
        patchKnownConfigFiles(configDir);
        patchKnownConfigFiles(gameDir.resolve("journeymap/config"));
        patchKnownConfigFiles(gameDir.resolve("journeymap/server"));
        patchKnownConfigFiles(gameDir.resolve("voxelmap/config"));
        patchKnownConfigFiles(gameDir.resolve("config"));
        patchKnownConfigFiles(gameDir.resolve("XaeroWorldMap/config"));
    }

    private static void updateKnownMapState() {
        try {
            FabricLoader loader = FabricLoader.getInstance();
            knownMapLoaded = loader.isModLoaded("journeymap")
                    || loader.isModLoaded("voxelmap")
                    || loader.isModLoaded("xaerominimap")
                    || loader.isModLoaded("xaeroworldmap");
        } catch (Exception ignored) {
            knownMapLoaded = false;
        }
    }

    private static void patchKnownConfigFiles(Path root) throws IOException {
        if (root == null || !Files.exists(root)) return;

        // The counter lives in a one-element array because the lambda cannot assign a local
        // variable.
        final int[] count = {0};
        // Walks at most 10 levels deep, and the stream is closed by the try. An IOException from
        // the walk reaches enforce's callers, which ignore it.
        try (Stream<Path> stream = Files.walk(root, 10)) {
            stream
                    .filter(Files::isRegularFile)
                    .filter(SpaosiMapLockdown::isKnownMapConfigFile)
                    .limit(MAX_FILES_PER_SCAN)
                    .forEach(path -> {
                        if (count[0]++ >= MAX_FILES_PER_SCAN) return;
                        patchFile(path);
                    });
        }
    }

    private static boolean isKnownMapConfigFile(Path path) {
        if (path == null) return false;

        String full = normalized(path);
        String name = fileName(path);

        // Tests the whole lowercased path, so any file under a journeymap folder qualifies
        // whatever its name.
        boolean knownMod = full.contains("journeymap")
                || full.contains("voxelmap")
                || full.contains("xaero");
        if (!knownMod) return false;

        // Example: ".../xaero/waypoints/a.txt" is excluded because it contains "/waypoint".
        if (full.contains("/waypoint")
                || full.contains("/deathpoint")
                || full.contains("/data/")
                || full.contains("/cache/")) {
            return false;
        }

        return name.endsWith(".json")
                || name.endsWith(".config")
                || name.endsWith(".properties")
                || name.endsWith(".txt")
                || name.endsWith(".toml")
                || name.endsWith(".cfg");
    }

    private static void patchFile(Path path) {
        try {
            // The size check comes first, so large files are never loaded into memory.
            if (Files.size(path) > MAX_FILE_BYTES) return;

            String original = Files.readString(path, StandardCharsets.UTF_8);
            String updated = patchConfigText(original);

            // Unchanged files are neither backed up nor written.
            if (updated.equals(original)) return;

            if (patchedFiles.add(path.toAbsolutePath().normalize())) {
                Path backup = path.resolveSibling(path.getFileName().toString() + ".emc-map-backup");
                // A backup left by an earlier run is kept, so it holds the text from before the
                // first patch.
                if (!Files.exists(backup)) {
                    Files.copy(path, backup);
                }
            }

            Files.writeString(path, updated, StandardCharsets.UTF_8);
        } catch (Exception ignored) {
        }
    }

    private static String patchConfigText(String input) {
        // Null becomes an empty string, and blank text comes back unchanged.
        if (input == null || input.isBlank()) return input == null ? "" : input;

        String updated = input;

        for (String key : RADAR_AND_CAVE_BOOLEAN_FALSE_KEYS) {
            updated = replaceBooleanValue(updated, key, false);
        }

        for (String key : RADAR_AND_CAVE_ENUM_NONE_KEYS) {
            updated = replaceEnumValue(updated, key, "None");
        }

        // Runs after the replacements and only appends lines that are missing. A JSON file (one
        // object) gets no KEY=value lines, which would make it invalid.
        if (!updated.stripLeading().startsWith("{")) updated = forceServerConfigBlock(updated);

        return updated;
    }

    private static String replaceBooleanValue(String input, String key, boolean value) {
        // Quoting keeps the characters of the key literal in the regex. The word boundaries in the
        // bare forms stop "showCaves" from matching inside "showCavesX". Example: "showCaves =
        // TRUE" becomes "showCaves = false".
        String keyPattern = Pattern.quote(key);
        String replacement = value ? "true" : "false";
        String updated = input;

        // "showCaves": true
        updated = updated.replaceAll(
                "(?i)(\\\"" + keyPattern + "\\\"\\s*:\\s*)true",
                "$1" + replacement
        );

        // "showCaves": "true"
        updated = updated.replaceAll(
                "(?i)(\\\"" + keyPattern + "\\\"\\s*:\\s*)\\\"true\\\"",
                "$1\\\"" + replacement + "\\\""
        );

        // showCaves=true
        updated = updated.replaceAll(
                "(?i)(\\b" + keyPattern + "\\b\\s*[:=]\\s*)true",
                "$1" + replacement
        );

        // showCaves="true"
        updated = updated.replaceAll(
                "(?i)(\\b" + keyPattern + "\\b\\s*[:=]\\s*)\\\"true\\\"",
                "$1\\\"" + replacement + "\\\""
        );

        return updated;
    }

    private static String replaceEnumValue(String input, String key, String value) {
        String keyPattern = Pattern.quote(key);
        String quoted = "\"" + value + "\"";
        String updated = input;

        // "radarGeneral": "All"
        updated = updated.replaceAll(
                "(?i)(\\\"" + keyPattern + "\\\"\\s*:\\s*)\\\"All\\\"",
                "$1" + quoted
        );

        // "radarGeneral": "Op"
        updated = updated.replaceAll(
                "(?i)(\\\"" + keyPattern + "\\\"\\s*:\\s*)\\\"Op\\\"",
                "$1" + quoted
        );

        // radarGeneral = All
        updated = updated.replaceAll(
                "(?i)(\\b" + keyPattern + "\\b\\s*[:=]\\s*)All",
                "$1" + value
        );

        // radarGeneral = Op
        updated = updated.replaceAll(
                "(?i)(\\b" + keyPattern + "\\b\\s*[:=]\\s*)Op",
                "$1" + value
        );

        return updated;
    }

    private static String forceServerConfigBlock(String input) {
        String updated = input;

        // A key that is already present keeps its current value, because ensureProperty only
        // checks that the key exists. The whitelist keys get an empty value.
        updated = ensureProperty(updated, "PlayerRadar", "false");
        updated = ensureProperty(updated, "OpsRadar", "false");
        updated = ensureProperty(updated, "PlayerCaveMapping", "false");
        updated = ensureProperty(updated, "OpsCaveMapping", "false");
        updated = ensureProperty(updated, "WhitelistRadar", "");
        updated = ensureProperty(updated, "WhitelistCaveMapping", "");

        return updated;
    }

    private static String ensureProperty(String input, String key, String value) {
        // The multiline flag lets ^ match at every line start. Example: "  opsradar = true" counts
        // as present, so nothing is appended.
        Pattern pattern = Pattern.compile("(?im)^\\s*" + Pattern.quote(key) + "\\s*=");
        if (pattern.matcher(input).find()) return input;

        return input + "\n" + key + "=" + value + "\n";
    }

    private static String normalized(Path path) {
        // Backslashes become forward slashes so that Windows paths also match the "/data/"-style
        // checks.
        return path.toString().toLowerCase(Locale.ROOT).replace('\\', '/');
    }

    private static String fileName(Path path) {
        // A path with no file name yields an empty string, which fails every extension check.
        return path.getFileName() == null
                ? ""
                : path.getFileName().toString().toLowerCase(Locale.ROOT);
    }
}
