package online.albevan.spaosi.dls;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.fabricmc.fabric.api.client.networking.v1.ClientPlayNetworking;
import net.fabricmc.fabric.api.networking.v1.PayloadTypeRegistry;
import net.fabricmc.loader.api.FabricLoader;
import net.minecraft.class_11909;
import net.minecraft.class_243;
import net.minecraft.class_2561;
import net.minecraft.class_310;
import net.minecraft.class_327;
import net.minecraft.class_332;
import net.minecraft.class_3417;
import net.minecraft.class_437;
import net.minecraft.class_746;

/**
 * The card hand the server deals on spaosi_dls:card_hand_sync. The cards hang in the air in front
 * of the player, in one row bent on an arc, and this screen draws them there and takes the click
 * that picks one (sent as spaosi_dls:card_click). The row is placed in blocks by the settings
 * (distance ahead of the eyes, height, gap between card centres, arc radius, card size); it
 * follows the view, or stays where /cardposition locked it. The settings live in
 * config/spaosi_dls_cards.json.
 */
@Environment(EnvType.CLIENT)
public final class SpaosiCardHandScreen extends class_437 {
    private static final String CONFIG_FILE = "spaosi_dls_cards.json";
    /** A card measures 16x22 card pixels; at size 1.0 one card pixel is 0.025 blocks. */
    private static final int CARD_WIDTH_PX = 16;
    private static final int CARD_HEIGHT_PX = 22;
    private static final double BLOCKS_PER_CARD_PIXEL = 0.025D;
    /**
     * The game's default field of view. The cards are drawn by this screen rather than the world,
     * so drawing and picking agree whatever the player's field of view.
     */
    private static final double FOV_DEGREES = 70.0D;

    private static final List<String> cards = new ArrayList<>();
    /** Set when a hand is dealt; tick opens the screen once no other screen is in the way. */
    private static boolean openPending;
    /** Set by /cardview; tick opens the settings once the chat the command was typed in has closed. */
    private static boolean settingsPending;
    private static boolean debugOverlay;

    private static double distance = 1.60D;
    private static double heightOffset = -0.35D;
    private static double gap = 0.24D;
    private static double radius = 2.00D;
    private static double scale = 1.00D;
    private static double soundVolume = 0.70D;

    /** The eyes and look the row was locked to, or null while it follows the view. */
    private static double[] lockedEye;
    private static float lockedYaw;
    private static float lockedPitch;

    // The class loads on the first client tick (MossWhisperClient ticks it), before any server
    // can deal a hand.
    static {
        PayloadTypeRegistry.playS2C().register(SpaosiBridgePayloads.CardHandSyncPayload.ID, SpaosiBridgePayloads.CardHandSyncPayload.CODEC);
        PayloadTypeRegistry.playC2S().register(SpaosiBridgePayloads.CardClickPayload.ID, SpaosiBridgePayloads.CardClickPayload.CODEC);
        ClientPlayNetworking.registerGlobalReceiver(SpaosiBridgePayloads.CardHandSyncPayload.ID, (payload, context) ->
            context.client().execute(() -> deal(payload.data())));
        load();
    }

    private SpaosiCardHandScreen() {
        super(class_2561.method_43470("Карты"));
    }

    /**
     * "hand|card|card|..." deals the hand: each field is one card, shown as written, and its place
     * in the list (from 0) is what a click reports. "clear", or a hand with no cards, takes the
     * hand away. Anything else is dropped.
     */
    private static void deal(String data) {
        if (data == null) return;
        String[] parts = data.split("\\|");
        if (!parts[0].equalsIgnoreCase("hand") && !parts[0].equalsIgnoreCase("clear")) return;
        cards.clear();
        if (parts[0].equalsIgnoreCase("hand")) {
            for (int i = 1; i < parts.length; i++) cards.add(parts[i]);
        }
        openPending = !cards.isEmpty();
    }

    public static void tick(class_310 client) {
        if (settingsPending && client != null) {
            settingsPending = false;
            SpaosiCardSettingsScreen.open();
        }
        // A new hand waits while chat, an inventory or a dialog is open.
        if (openPending && client != null && client.field_1724 != null && client.field_1755 == null) {
            openPending = false;
            client.method_1507(new SpaosiCardHandScreen());
        }
    }

    /**
     * Opens the hand on the next tick, once the chat the command was typed in has closed (a screen
     * opened now would close with it); with no hand it says so.
     */
    public static void forceShowCards() {
        if (cards.isEmpty()) {
            feedback("Карт на руке нет");
            return;
        }
        openPending = true;
    }

    public static void showSettings() {
        settingsPending = true;
    }

    /** While a hand is held but its screen is closed, a line above the hotbar tells how to reopen it. */
    public static void renderHudHint(class_332 context) {
        class_310 client = class_310.method_1551();
        if (client == null || client.field_1724 == null || client.field_1772 == null || cards.isEmpty() || client.field_1755 instanceof SpaosiCardHandScreen) return;
        class_327 tr = client.field_1772;
        String hint = "Карты: " + cards.size() + " — /cardshow";
        int x = (client.method_22683().method_4486() - tr.method_1727(hint)) / 2;
        int y = client.method_22683().method_4502() - 62;
        context.method_25294(x - 4, y - 3, x + tr.method_1727(hint) + 4, y + 11, 0x90000000);
        context.method_51433(tr, hint, x, y, 0xFFEDE8FF, false);
    }

    @Override
    public boolean method_25421() {
        return false;
    }

    @Override
    public void method_25393() {
        // Without a hand there is nothing to show; this also covers a hand taken away while
        // another screen (the settings) lay over this one.
        if (cards.isEmpty()) method_25419();
    }

    @Override
    public void method_25394(class_332 context, int mouseX, int mouseY, float delta) {
        class_327 tr = field_22793;
        List<int[]> rects = layout(field_22789, field_22790);
        // Left to right, so each card lies over the one before it.
        for (int[] r : rects) {
            context.method_25294(r[1] - 1, r[2] - 1, r[3] + 1, r[4] + 1, 0xFF2A1B3D);
            context.method_25294(r[1], r[2], r[3], r[4], 0xFFF4EEE2);
            String label = cards.get(r[0]);
            context.method_51433(tr, label, (r[1] + r[3]) / 2 - tr.method_1727(label) / 2, r[2] + 4, 0xFF2A1B3D, false);
        }
        if (debugOverlay) {
            context.method_51433(tr, String.format(Locale.US, "distance %.2f height %.2f gap %.2f radius %.2f scale %.2f %s",
                distance, heightOffset, gap, radius, scale, isPositionLocked() ? "locked" : "view"), 4, 4, 0xFFFFFF55, false);
            int y = 14;
            for (int[] r : rects) {
                context.method_51433(tr, "#" + r[0] + " " + r[1] + "," + r[2] + " " + r[3] + "," + r[4], 4, y, 0xFFFFFF55, false);
                y += 10;
            }
        }
        super.method_25394(context, mouseX, mouseY, delta);
    }

    @Override
    public boolean method_25402(class_11909 click, boolean doubled) {
        if (click.method_74245() == 0) {
            List<int[]> rects = layout(field_22789, field_22790);
            // The top card under the mouse is picked, so the search runs right to left.
            for (int i = rects.size() - 1; i >= 0; i--) {
                int[] r = rects.get(i);
                if (click.comp_4798() >= r[1] && click.comp_4798() <= r[3] && click.comp_4799() >= r[2] && click.comp_4799() <= r[4]) {
                    pick(r[0]);
                    return true;
                }
            }
        }
        return super.method_25402(click, doubled);
    }

    /** Sends "index|card" and plays the click at the sound volume (none at 0). */
    private static void pick(int index) {
        try {
            ClientPlayNetworking.send(new SpaosiBridgePayloads.CardClickPayload(index + "|" + cards.get(index)));
        } catch (Exception ignored) {
        }
        class_310 client = class_310.method_1551();
        if (soundVolume > 0.0D && client != null && client.field_1724 != null) {
            client.field_1724.method_5783(class_3417.field_14627, (float) soundVolume, 1.0F);
        }
    }

    /**
     * Where each card lies on a screen of this size: {index, x1, y1, x2, y2}, left to right.
     * Card i sits gap * (i - middle) blocks along an arc of the given radius, so the outer cards
     * come nearer; the arc's middle is distance blocks ahead of the eyes and heightOffset above
     * them. A card behind the eyes is left out.
     */
    private static List<int[]> layout(int width, int height) {
        List<int[]> out = new ArrayList<>();
        class_310 client = class_310.method_1551();
        if (client == null || client.field_1724 == null) return out;
        class_746 player = client.field_1724;
        class_243 eyePos = player.method_5836(1.0F);
        double[] eye = {eyePos.field_1352, eyePos.field_1351, eyePos.field_1350};
        double[][] view = basis(player.method_36454(), player.method_36455());
        double[] anchor = lockedEye != null ? lockedEye : eye;
        double[][] frame = lockedEye != null ? basis(lockedYaw, lockedPitch) : view;
        double focal = height / 2.0D / Math.tan(Math.toRadians(FOV_DEGREES) / 2.0D);
        double halfWidth = CARD_WIDTH_PX * BLOCKS_PER_CARD_PIXEL * scale / 2.0D;
        double halfHeight = CARD_HEIGHT_PX * BLOCKS_PER_CARD_PIXEL * scale / 2.0D;

        for (int i = 0; i < cards.size(); i++) {
            double angle = (i - (cards.size() - 1) / 2.0D) * gap / radius;
            double side = radius * Math.sin(angle);
            double ahead = distance - radius * (1.0D - Math.cos(angle));
            double[] rel = new double[3];
            for (int k = 0; k < 3; k++) {
                rel[k] = anchor[k] + frame[0][k] * ahead + frame[1][k] * side + frame[2][k] * heightOffset - eye[k];
            }
            double x = dot(rel, view[1]);
            double y = dot(rel, view[2]);
            double z = dot(rel, view[0]);
            if (z < 0.05D) continue;
            double cx = width / 2.0D + focal * x / z;
            double cy = height / 2.0D - focal * y / z;
            double hw = focal * halfWidth / z;
            double hh = focal * halfHeight / z;
            out.add(new int[] {i, (int) Math.round(cx - hw), (int) Math.round(cy - hh), (int) Math.round(cx + hw), (int) Math.round(cy + hh)});
        }
        return out;
    }

    /** Forward, right and up for a look, in the game's axes (yaw 0 looks along +z, pitch > 0 down). */
    private static double[][] basis(float yawDegrees, float pitchDegrees) {
        double yaw = Math.toRadians(yawDegrees);
        double pitch = Math.toRadians(pitchDegrees);
        double[] forward = {-Math.sin(yaw) * Math.cos(pitch), -Math.sin(pitch), Math.cos(yaw) * Math.cos(pitch)};
        double[] right = {-Math.cos(yaw), 0.0D, -Math.sin(yaw)};
        double[] up = {-right[2] * forward[1], right[2] * forward[0] - right[0] * forward[2], right[0] * forward[1]};
        return new double[][] {forward, right, up};
    }

    private static double dot(double[] a, double[] b) {
        return a[0] * b[0] + a[1] * b[1] + a[2] * b[2];
    }

    /** Locks the row where it is seen now: it stays there when the player moves or turns. */
    public static void lockPositionFromView() {
        class_310 client = class_310.method_1551();
        if (client == null || client.field_1724 == null) return;
        class_243 eye = client.field_1724.method_5836(1.0F);
        lockedEye = new double[] {eye.field_1352, eye.field_1351, eye.field_1350};
        lockedYaw = client.field_1724.method_36454();
        lockedPitch = client.field_1724.method_36455();
        feedback("Позиция карт закреплена");
    }

    public static void clearLockedPosition() {
        lockedEye = null;
        feedback("Позиция карт свободная");
    }

    public static boolean isPositionLocked() {
        return lockedEye != null;
    }

    public static void setDebugOverlay(boolean enabled) {
        debugOverlay = enabled;
        feedback("Отладка карт: " + (enabled ? "вкл" : "выкл"));
    }

    // The setters take the value as given: /cardview checks its own ranges, and the settings
    // sliders stay within theirs.
    public static void setDistance(double value) {
        setDistanceQuiet(value);
        feedback(String.format(Locale.US, "Дистанция карт: %.2f", distance));
    }

    public static void setHeight(double value) {
        setHeightQuiet(value);
        feedback(String.format(Locale.US, "Высота карт: %.2f", heightOffset));
    }

    public static void setGap(double value) {
        setGapQuiet(value);
        feedback(String.format(Locale.US, "Наложение карт: %.2f", gap));
    }

    public static void setRadius(double value) {
        setRadiusQuiet(value);
        feedback(String.format(Locale.US, "Ширина рядов карт: %.2f", radius));
    }

    /**
     * The size is kept as the settings slider's factor (0.60..1.65, 1.0 = 0.025 blocks per card
     * pixel). /cardview scale gives blocks per card pixel (0.015..0.09), so it is divided by 0.025
     * here: 0.03 becomes 1.2.
     */
    public static void setScale(double value) {
        setScaleQuiet(value / BLOCKS_PER_CARD_PIXEL);
        feedback(String.format(Locale.US, "Размер карт: %.2f", scale));
    }

    public static void setDistanceQuiet(double value) {
        distance = value;
        save();
    }

    public static void setHeightQuiet(double value) {
        heightOffset = value;
        save();
    }

    public static void setGapQuiet(double value) {
        gap = value;
        save();
    }

    public static void setRadiusQuiet(double value) {
        radius = value;
        save();
    }

    public static void setScaleQuiet(double value) {
        scale = value;
        save();
    }

    public static void setSoundVolumeQuiet(double value) {
        soundVolume = value;
        save();
    }

    public static double distance() {
        return distance;
    }

    public static double heightOffset() {
        return heightOffset;
    }

    public static double gap() {
        return gap;
    }

    public static double radius() {
        return radius;
    }

    public static double scale() {
        return scale;
    }

    public static double soundVolume() {
        return soundVolume;
    }

    private static void feedback(String text) {
        class_310 client = class_310.method_1551();
        if (client != null && client.field_1724 != null) client.field_1724.method_7353(class_2561.method_43470(text), false);
    }

    private static Path configFile() {
        return FabricLoader.getInstance().getConfigDir().resolve(CONFIG_FILE);
    }

    /** A missing or unreadable file, or a missing key, leaves the defaults. */
    private static void load() {
        try {
            JsonObject root = JsonParser.parseString(Files.readString(configFile(), StandardCharsets.UTF_8)).getAsJsonObject();
            distance = number(root, "distance", distance);
            heightOffset = number(root, "height", heightOffset);
            gap = number(root, "gap", gap);
            radius = number(root, "radius", radius);
            scale = number(root, "scale", scale);
            soundVolume = number(root, "soundVolume", soundVolume);
        } catch (Exception ignored) {
        }
    }

    private static double number(JsonObject root, String key, double fallback) {
        try { return root.has(key) ? root.get(key).getAsDouble() : fallback; } catch (Exception ignored) { return fallback; }
    }

    private static void save() {
        JsonObject root = new JsonObject();
        root.addProperty("distance", distance);
        root.addProperty("height", heightOffset);
        root.addProperty("gap", gap);
        root.addProperty("radius", radius);
        root.addProperty("scale", scale);
        root.addProperty("soundVolume", soundVolume);
        try {
            Files.createDirectories(configFile().getParent());
            Files.writeString(configFile(), root.toString(), StandardCharsets.UTF_8);
        } catch (Exception ignored) {
        }
    }
}
