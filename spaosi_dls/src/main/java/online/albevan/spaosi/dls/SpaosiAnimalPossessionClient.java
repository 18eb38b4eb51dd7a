/*
 * Tracks an animal-possession state pushed by the server and, while it is active, sends the
 * player's movement keys and view angles back on every tick. updateIfSync is tried on
 * nameplate-channel JSON and claims only objects whose type is animal_possession. tick is meant to
 * run each client tick, and it deactivates once no sync has arrived for 45 seconds.
 */
package online.albevan.spaosi.dls;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.util.Locale;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.fabricmc.fabric.api.client.networking.v1.ClientPlayNetworking;
import net.minecraft.class_310;

@Environment(EnvType.CLIENT)
public final class SpaosiAnimalPossessionClient {
    private static boolean active;
    private static String animal = "";
    private static int sendCooldown;
    private static long lastSyncAtMillis;

    private SpaosiAnimalPossessionClient() {
    }

    /**
     * Returns false for blank, non-object or differently typed JSON so the caller can try other
     * handlers. A missing active key means inactive, and a missing animal becomes an empty string.
     * Each accepted sync restarts the 45-second timeout.
     */
    public static boolean updateIfSync(String json) {
        if (json == null || json.isBlank()) return false;
        try {
            JsonObject root = JsonParser.parseString(json).getAsJsonObject();
            String type = string(root, "type");
            if (!"animal_possession".equalsIgnoreCase(type)) return false;
            active = bool(root, "active");
            animal = string(root, "animal").toUpperCase(Locale.ROOT);
            sendCooldown = 0;
            lastSyncAtMillis = System.currentTimeMillis();
            return true;
        } catch (Exception ignored) {
            return false;
        }
    }

    public static void tick(class_310 client) {
        if (!active || client == null || client.field_1724 == null || client.method_1562() == null) return;
        // Drop possession when the server has stopped sending sync updates.
        if (System.currentTimeMillis() - lastSyncAtMillis > 45_000L) {
            active = false;
            animal = "";
            return;
        }
        sendCooldown = 0;
        try {
            boolean forward = client.field_1690.field_1894.method_1434();
            boolean back = client.field_1690.field_1881.method_1434();
            boolean left = client.field_1690.field_1913.method_1434();
            boolean right = client.field_1690.field_1849.method_1434();
            boolean jump = client.field_1690.field_1903.method_1434();
            boolean sneak = client.field_1690.field_1832.method_1434();
            float yaw = client.field_1724.method_36454();
            float pitch = client.field_1724.method_36455();
            // Inputs are encoded as key=value pairs joined by semicolons, with angles at two
            // decimals in Locale.ROOT, for example "f=1;b=0;l=0;r=0;j=0;s=0;y=90.00;p=-12.50".
            String data = "f=" + bit(forward) + ";b=" + bit(back) + ";l=" + bit(left) + ";r=" + bit(right)
                    + ";j=" + bit(jump) + ";s=" + bit(sneak)
                    + ";y=" + String.format(Locale.ROOT, "%.2f", yaw)
                    + ";p=" + String.format(Locale.ROOT, "%.2f", pitch);
            ClientPlayNetworking.send(new SpaosiBridgePayloads.AnimalInputPayload(data));
        } catch (Exception ignored) {
        }
    }

    public static boolean active() {
        return active;
    }

    public static String animal() {
        return animal;
    }

    private static int bit(boolean value) {
        return value ? 1 : 0;
    }

    /**
     * A missing key or a JSON null reads as false; an object or array value throws, which
     * updateIfSync turns into a false return.
     */
    private static boolean bool(JsonObject object, String key) {
        return object != null && object.has(key) && !object.get(key).isJsonNull() && object.get(key).getAsBoolean();
    }

    private static String string(JsonObject object, String key) {
        if (object == null || key == null || !object.has(key) || object.get(key).isJsonNull()) return "";
        return object.get(key).getAsString();
    }
}
