/*
 * Builds a hashed device identifier from machine, board, system-disk and CPU identifiers,
 * collected at most once on a daemon thread and reported into a JSON object. start launches
 * collect, and appendTo reports "pending" until that future finishes, then copies the Snapshot
 * fields. Each raw value is normalized and hashed under a component domain, and the fingerprint
 * hashes the four component hashes, so no raw serial reaches the JSON. At least two of machine,
 * board and disk must be present for the "ready" status.
 */
package online.albevan.spaosi.dls;

import com.google.gson.JsonObject;
import com.sun.jna.platform.win32.Advapi32Util;
import com.sun.jna.platform.win32.WinReg;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.MessageDigest;
import java.util.Comparator;
import java.util.Locale;
import java.util.concurrent.CompletableFuture;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;

import oshi.SystemInfo;
import oshi.hardware.Baseboard;
import oshi.hardware.ComputerSystem;
import oshi.hardware.HWDiskStore;
import oshi.hardware.HWPartition;
import oshi.hardware.HardwareAbstractionLayer;

@Environment(EnvType.CLIENT)
public final class WindowsHardwareFingerprint {
    public static final int VERSION = 1;
    /**
     * Domain prefixes keep component hashes and the device hash distinct even for equal inputs;
     * changing either prefix changes every reported hash.
     */
    private static final String COMPONENT_DOMAIN = "spaosi-hwid-v1";
    private static final String DEVICE_DOMAIN = "spaosi-device-v1";

    /**
     * volatile so appendTo can read the future without holding the lock that start uses.
     */
    private static volatile CompletableFuture<Snapshot> future;

    private WindowsHardwareFingerprint() {
    }

    /**
     * synchronized plus the null check runs collection once per process; later calls return at
     * once, even after a failed run.
     */
    public static synchronized void start() {
        if (future != null) {
            return;
        }
        // The custom executor starts a new daemon thread for this single task, so collection never
        // blocks the caller and does not keep the JVM alive.
        future = CompletableFuture.supplyAsync(WindowsHardwareFingerprint::collect, task -> {
            Thread thread = new Thread(task, "spaosi-hardware-fingerprint");
            thread.setDaemon(true);
            thread.start();
        });
    }

    /**
     * Never waits: while collection runs, only a "pending" status is added, and the caller must
     * call again later for the result. Calling start here means the first call also begins
     * collection.
     */
    public static void appendTo(JsonObject root) {
        if (root == null) {
            return;
        }
        start();
        CompletableFuture<Snapshot> currentFuture = future;
        if (currentFuture == null || !currentFuture.isDone()) {
            root.add("hwid", statusJson("pending", ""));
            return;
        }

        Snapshot snapshot;
        try {
            // The future is done at this point, so getNow returns its result; the catch covers
            // exceptional completion.
            snapshot = currentFuture.getNow(Snapshot.error("collection_failed"));
        } catch (Throwable ignored) {
            snapshot = Snapshot.error("collection_failed");
        }

        JsonObject hwid = statusJson(snapshot.status(), snapshot.error());
        // Hashes go out only for ready snapshots; an incomplete one reports its status and error
        // but none of its partial hashes.
        if (snapshot.ready()) {
            hwid.addProperty("fingerprint", snapshot.fingerprint());
            hwid.addProperty("machine", snapshot.machineHash());
            hwid.addProperty("board", snapshot.boardHash());
            hwid.addProperty("disk", snapshot.diskHash());
            hwid.addProperty("cpu", snapshot.cpuHash());
            hwid.addProperty("strongComponents", snapshot.strongComponents());
        }
        root.add("hwid", hwid);
    }

    /**
     * Every report carries version and os; error text is cut to 80 characters.
     */
    private static JsonObject statusJson(String status, String error) {
        JsonObject result = new JsonObject();
        result.addProperty("version", VERSION);
        result.addProperty("os", platform());
        result.addProperty("status", status == null ? "error" : status);
        if (error != null && !error.isBlank()) {
            result.addProperty("error", error.length() > 80 ? error.substring(0, 80) : error);
        }
        return result;
    }

    /**
     * Unsupported platforms return an error before any OSHI call. Missing pieces become empty
     * strings and then empty hashes rather than failures, and any throwable ends as an error
     * snapshot named by its class.
     */
    private static Snapshot collect() {
        String os = platform();
        if (!("windows".equals(os) || "linux".equals(os) || "macos".equals(os))) {
            return Snapshot.error("unsupported_os");
        }

        try {
            SystemInfo systemInfo = new SystemInfo();
            HardwareAbstractionLayer hardware = systemInfo.getHardware();
            ComputerSystem computer = hardware.getComputerSystem();
            Baseboard baseboard = computer == null ? null : computer.getBaseboard();

            String machineId = readMachineIdentifier(os, computer);
            // On macOS the board value joins the system and baseboard serials; elsewhere the
            // hardware UUID comes first. joinStable skips empty parts, so an unusable system
            // serial with board serial "AB-12" yields just "ab12".
            String boardValue = os.equals("macos")
                    ? joinStable(computer == null ? "" : computer.getSerialNumber(), baseboard == null ? "" : baseboard.getSerialNumber())
                    : joinStable(
                    computer == null ? "" : computer.getHardwareUUID(),
                    computer == null ? "" : computer.getSerialNumber(),
                    baseboard == null ? "" : baseboard.getSerialNumber()
            );
            String diskSerial = findSystemDiskSerial(hardware, os);
            String cpuId = hardware.getProcessor() == null
                    ? ""
                    : hardware.getProcessor().getProcessorIdentifier().getProcessorID();

            String machineHash = componentHash("machine", machineId);
            String boardHash = componentHash("board", boardValue);
            String diskHash = componentHash("disk", diskSerial);
            String cpuHash = componentHash("cpu", cpuId);

            // CPU is not counted: machine and disk hashes with an empty board give 2 and pass,
            // while machine plus CPU gives 1 and is reported incomplete.
            int strong = nonBlankCount(machineHash, boardHash, diskHash);
            if (strong < 2) {
                return new Snapshot("incomplete", "not_enough_strong_components", "", machineHash, boardHash, diskHash, cpuHash, strong);
            }

            // NUL separators keep the concatenation unambiguous; empty component hashes still hold
            // their position, so which components are present changes the result.
            String fingerprint = sha256(DEVICE_DOMAIN + "\0" + machineHash + "\0" + boardHash + "\0" + diskHash + "\0" + cpuHash);
            return new Snapshot("ready", "", fingerprint, machineHash, boardHash, diskHash, cpuHash, strong);
        } catch (Throwable throwable) {
            String error = throwable.getClass().getSimpleName();
            return Snapshot.error(error == null || error.isBlank() ? "collection_failed" : error);
        }
    }

    /**
     * Any registry failure yields an empty string, which later becomes an empty machine hash.
     */
    private static String readMachineGuid() {
        try {
            return Advapi32Util.registryGetStringValue(
                    WinReg.HKEY_LOCAL_MACHINE,
                    "SOFTWARE\\Microsoft\\Cryptography",
                    "MachineGuid"
            );
        } catch (Throwable ignored) {
            return "";
        }
    }

    /**
     * Linux tries the machine-id files first; Linux without a usable file, and macOS, fall back to
     * the hardware UUID, while Windows has no fallback.
     */
    private static String readMachineIdentifier(String os, ComputerSystem computer) {
        if ("windows".equals(os)) {
            return readMachineGuid();
        }
        if ("linux".equals(os)) {
            String machineId = readFirstFile("/etc/machine-id", "/var/lib/dbus/machine-id");
            if (usable(machineId)) {
                return machineId;
            }
        }
        return computer == null ? "" : computer.getHardwareUUID();
    }

    /**
     * Returns the first path whose trimmed content passes usable; missing or unreadable files are
     * skipped.
     */
    private static String readFirstFile(String... paths) {
        if (paths == null) {
            return "";
        }
        for (String rawPath : paths) {
            try {
                String value = Files.readString(Path.of(rawPath), StandardCharsets.UTF_8).trim();
                if (usable(value)) {
                    return value;
                }
            } catch (Throwable ignored) {
            }
        }
        return "";
    }

    /**
     * Prefers the disk holding the system partition: on Windows a partition whose normalized mount
     * starts with the SystemDrive value, elsewhere one mounted at "/". Disks without a usable
     * serial are skipped before their partitions are checked.
     */
    private static String findSystemDiskSerial(HardwareAbstractionLayer hardware, String os) {
        if (hardware == null) {
            return "";
        }

        String systemDrive = "windows".equals(os) ? normalizeWindowsMount(System.getenv("SystemDrive")) : "/";
        for (HWDiskStore disk : hardware.getDiskStores()) {
            if (!usable(disk.getSerial())) {
                continue;
            }
            for (HWPartition partition : disk.getPartitions()) {
                String mount = partition.getMountPoint() == null ? "" : partition.getMountPoint().trim();
                // SystemDrive "C:" normalizes to "c:", so mount "C:\" matches; an unset
                // SystemDrive makes no partition match and forces the fallback.
                boolean systemPartition = "windows".equals(os)
                        ? !systemDrive.isBlank() && normalizeWindowsMount(mount).startsWith(systemDrive)
                        : mount.equals("/");
                if (systemPartition) {
                    return disk.getSerial();
                }
            }
        }

        // no system partition found: fall back to the largest disk with a usable serial
        return hardware.getDiskStores().stream()
                .filter(disk -> usable(disk.getSerial()))
                .max(Comparator.comparingLong(HWDiskStore::getSize))
                .map(HWDiskStore::getSerial)
                .orElse("");
    }

    /**
     * Lower-cases and uses backslashes, so "C:/" and "c:\" compare equal.
     */
    private static String normalizeWindowsMount(String value) {
        if (value == null) {
            return "";
        }
        return value.trim().replace('/', '\\').toLowerCase(Locale.ROOT);
    }

    /**
     * Windows is tested before mac, so a name containing both maps to windows; "darwin" also maps
     * to macos.
     */
    private static String platform() {
        String name = System.getProperty("os.name", "").toLowerCase(Locale.ROOT);
        if (name.contains("windows")) {
            return "windows";
        }
        if (name.contains("mac") || name.contains("darwin")) {
            return "macos";
        }
        if (name.contains("linux")) {
            return "linux";
        }
        return "other";
    }

    /**
     * Normalizes each value and joins the non-blank ones with '|'; since normalize strips '|', the
     * separators stay unambiguous.
     */
    private static String joinStable(String... values) {
        StringBuilder result = new StringBuilder();
        if (values != null) {
            for (String value : values) {
                String normalized = normalize(value);
                if (!normalized.isBlank()) {
                    if (!result.isEmpty()) {
                        result.append('|');
                    }
                    result.append(normalized);
                }
            }
        }
        return result.toString();
    }

    /**
     * Empty after normalization means the component is absent: returns "" rather than a hash,
     * which is what nonBlankCount counts.
     */
    private static String componentHash(String component, String value) {
        String normalized = normalize(value);
        if (normalized.isBlank()) {
            return "";
        }
        return sha256(COMPONENT_DOMAIN + "\0" + component + "\0" + normalized);
    }

    /**
     * Keeps only lowercase letters and digits, so "ABC-12 34" becomes "abc1234" and formatting
     * differences between readers do not change the hash.
     */
    private static String normalize(String value) {
        if (!usable(value)) {
            return "";
        }
        return value.toLowerCase(Locale.ROOT).replaceAll("[^a-z0-9]", "");
    }

    /**
     * Rejects blank values and common placeholders, including strings made only of 0s or only of
     * fs.
     */
    private static boolean usable(String value) {
        if (value == null) {
            return false;
        }
        String normalized = value.trim().toLowerCase(Locale.ROOT);
        if (normalized.isBlank()) {
            return false;
        }
        return !normalized.equals("unknown")
                && !normalized.equals("none")
                && !normalized.equals("null")
                && !normalized.equals("default string")
                && !normalized.contains("to be filled")
                && !normalized.matches("0+")
                && !normalized.matches("f+")
                && !normalized.equals("00000000-0000-0000-0000-000000000000");
    }

    private static int nonBlankCount(String... values) {
        int count = 0;
        if (values != null) {
            for (String value : values) {
                if (value != null && !value.isBlank()) {
                    count++;
                }
            }
        }
        return count;
    }

    /**
     * Lowercase hex, two chars per byte, 64 in all; an unavailable algorithm surfaces as
     * IllegalStateException, which collect turns into an error snapshot.
     */
    private static String sha256(String value) {
        try {
            byte[] digest = MessageDigest.getInstance("SHA-256").digest(value.getBytes(StandardCharsets.UTF_8));
            StringBuilder result = new StringBuilder(digest.length * 2);
            for (byte item : digest) {
                result.append(String.format(Locale.ROOT, "%02x", item & 0xff));
            }
            return result.toString();
        } catch (Exception exception) {
            throw new IllegalStateException("SHA-256 is unavailable", exception);
        }
    }

    @Environment(EnvType.CLIENT)
    private record Snapshot(
            String status,
            String error,
            String fingerprint,
            String machineHash,
            String boardHash,
            String diskHash,
            String cpuHash,
            int strongComponents
    ) {
        /**
         * Error snapshots carry empty hashes and zero components, so ready() is false for them.
         */
        private static Snapshot error(String error) {
            return new Snapshot("error", error, "", "", "", "", "", 0);
        }

        /**
         * Rechecks the count and fingerprint as well as the status, so a "ready" status alone is
         * not enough.
         */
        private boolean ready() {
            return "ready".equals(status) && strongComponents >= 2 && fingerprint != null && !fingerprint.isBlank();
        }
    }
}
