/*
 * Runs client-side hallucinations: a burst of particles on the ground around the player, and a
 * single fake entity that moves toward the player and then vanishes. spawn first clears any
 * current entity. It then picks start and end points in front of the player based on the type,
 * builds a cow-typed entity for type 4 or a fake player otherwise, and adds it to the world. tick
 * must then run every game tick: it counts down, moves the entity along a smoothed path snapped to
 * the ground and keeps it facing the player. clear removes the entity and resets all shared state.
 * threat reports how far the approach has progressed.
 */
package online.albevan.spaosi.dls;

import com.mojang.authlib.GameProfile;

import java.util.Random;
import java.util.UUID;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_10730;
import net.minecraft.class_12079;
import net.minecraft.class_1297;
import net.minecraft.class_1299;
import net.minecraft.class_2338;
import net.minecraft.class_2398;
import net.minecraft.class_243;
import net.minecraft.class_2561;
import net.minecraft.class_2960;
import net.minecraft.class_310;
import net.minecraft.class_3417;
import net.minecraft.class_638;
import net.minecraft.class_745;
import net.minecraft.class_7920;
import net.minecraft.class_8685;

@Environment(EnvType.CLIENT)
public final class MushroomWorldHallucinations {
    private static final Random RANDOM = new Random();
    /**
     * Fake entities take ids counting down from this value, and the counter wraps back here after
     * 10001 ids.
     */
    private static final int BASE_ENTITY_ID = -742000;
    private static final class_8685 MOSSLING_SKIN = skin("mossling");
    private static final class_8685 DRIFTER_SKIN = skin("drifter_zone");
    /**
     * Per fake player (any type except 3 and 4), the chance that the drifter identity is chosen
     * instead of the mossling.
     */
    private static final float DRIFTER_CHANCE = 0.14F;

    /**
     * At most one hallucination entity is tracked; the active* fields and the positions all
     * describe it, and clear resets them together.
     */
    private static class_1297 activeEntity;
    private static int activeType = 0;
    /**
     * Counts down from activeTotalTicks; progress in tick and threat is derived from the ratio of
     * the two.
     */
    private static int activeTicks = 0;
    private static int activeTotalTicks = 0;
    private static int activeStage = 0;
    private static boolean activeBadTrip = false;
    private static class_243 startPos = class_243.field_1353;
    private static class_243 endPos = class_243.field_1353;
    private static float startYaw = 0.0F;
    private static int nextEntityId = BASE_ENTITY_ID;

    private MushroomWorldHallucinations() {
    }

    private static class_8685 skin(String name) {
        // The same texture is passed for both parts of the asset.
        class_2960 texture = class_2960.method_60655("spaosi_dls", "textures/hallucinations/" + name + ".png");
        class_12079.class_10726 asset = new class_12079.class_10726(texture, texture);
        return class_8685.method_74884(asset, null, null, class_7920.field_41123);
    }

    public static void spawnGroundMushrooms(int amount, boolean badTrip) {
        class_310 client = class_310.method_1551();

        if (client == null || client.field_1724 == null || client.field_1687 == null) {
            return;
        }

        // Clamped to 8..48 particles, so 0 yields 8 and 100 yields 48.
        int count = Math.max(8, Math.min(48, amount));
        double px = client.field_1724.method_23317();
        double py = client.field_1724.method_23318() + 0.04D;
        double pz = client.field_1724.method_23321();

        for (int i = 0; i < count; i++) {
            double angle = RANDOM.nextDouble() * Math.PI * 2.0D;
            // Points land in a ring that starts 0.25 from the player and reaches 1.10, or 1.50 on
            // a bad trip.
            double radius = 0.25D + RANDOM.nextDouble() * (badTrip ? 1.25D : 0.85D);
            double x = px + Math.cos(angle) * radius;
            double z = pz + Math.sin(angle) * radius;
            double y = py + RANDOM.nextDouble() * 0.10D;
            double vy = 0.006D + RANDOM.nextDouble() * 0.016D;

            client.field_1713.method_3056(
                    class_2398.field_28803,
                    x,
                    y,
                    z,
                    0.0D,
                    vy,
                    0.0D
            );

            // Every third point (i = 0, 3, 6, …) also gets a slow second particle just above it.
            if (i % 3 == 0) {
                client.field_1713.method_3056(
                        class_2398.field_11251,
                        x,
                        y + 0.03D,
                        z,
                        0.0D,
                        0.004D,
                        0.0D
                );
            }
        }
    }

    public static void spawn(int type, int durationTicks, int stage, boolean badTrip) {
        class_310 client = class_310.method_1551();

        if (client == null || client.field_1724 == null || client.field_1687 == null) {
            return;
        }

        // Only one hallucination runs at a time, so a new spawn removes the old entity first.
        clear();

        activeType = type;
        activeStage = Math.max(0, Math.min(stage, 3));
        activeBadTrip = badTrip;
        // Lasts at least 12 ticks, so a duration of 0 still runs for 12.
        activeTotalTicks = Math.max(12, durationTicks);
        activeTicks = activeTotalTicks;

        class_638 world = client.field_1687;
        class_243 playerPos = new class_243(client.field_1724.method_23317(), client.field_1724.method_23318(), client.field_1724.method_23321());
        // The flattened facing places the start ahead of the player; right is its horizontal
        // perpendicular.
        class_243 forward = horizontal(client.field_1724.method_5828(1.0F));
        class_243 right = new class_243(-forward.field_1350, 0.0D, forward.field_1352).method_1029();

        // Randomly picks the left or right side of the view.
        double side = RANDOM.nextBoolean() ? -1.0D : 1.0D;

        // Type 4 starts 10–15 ahead and 2.5–7 to one side, and ends just 1.25 in front of the
        // player.
        if (type == 4) {
            double distance = 10.0D + RANDOM.nextDouble() * 5.0D;
            double lateral = (2.5D + RANDOM.nextDouble() * 4.5D) * side;

            startPos = ground(world, playerPos.method_1019(forward.method_1021(distance)).method_1019(right.method_1021(lateral)));
            endPos = ground(world, playerPos.method_1019(forward.method_1021(1.25D)).method_1019(right.method_1021(side * 0.35D)));

            class_10730 cow = new class_10730(class_1299.field_6085, world);
            activeEntity = cow;
            configureEntity(cow);

            // This yaw aims from start to end; tick replaces it with a yaw toward the player on
            // every tick.
            startYaw = yawFromTo(startPos, endPos);
            cow.method_5808(startPos.field_1352, startPos.field_1351, startPos.field_1350, startYaw, 0.0F);
            addToWorld(world, cow);

            client.field_1724.method_5783(class_3417.field_14780, 0.32F + activeStage * 0.04F, 0.42F + RANDOM.nextFloat() * 0.12F);
            client.field_1724.method_5783(class_3417.field_14564.comp_349(), 0.22F, 0.55F);
            return;
        }

        // Type 3 appears 5–7.5 ahead and slides back only 0.5; other types appear 7–11 ahead and
        // slide back 1.2, toward the player.
        double distance = type == 3
                ? 5.0D + RANDOM.nextDouble() * 2.5D
                : 7.0D + RANDOM.nextDouble() * 4.0D;

        double lateral = (2.0D + RANDOM.nextDouble() * 4.0D) * side;

        startPos = ground(world, playerPos.method_1019(forward.method_1021(distance)).method_1019(right.method_1021(lateral)));
        endPos = startPos.method_1019(forward.method_1021(type == 3 ? -0.50D : -1.20D));

        class_745 fake;

        if (type == 3) {
            // Type 3 is built from the local player's own profile, with an empty name that is
            // hidden.
            fake = new class_745(world, client.field_1724.method_7334());
            fake.method_5880(false);
            fake.method_5665(class_2561.method_43470(""));
        } else {
            HallucinationIdentity identity = chooseFakeIdentity();
            fake = new SkinnedHallucinationPlayerEntity(world, identity.profile(), identity.skin());
            fake.method_5665(identity.name());
            fake.method_5880(identity.showName());
        }

        activeEntity = fake;
        // configureEntity hides every name, so the visibility chosen above is put back after it.
        boolean nameVisible = fake.method_5807();
        configureEntity(fake);
        fake.method_5880(nameVisible);

        // Faces the player at spawn; tick keeps re-aiming it as the player moves.
        startYaw = yawFromTo(startPos, playerPos);
        fake.method_5808(startPos.field_1352, startPos.field_1351, startPos.field_1350, startYaw, 0.0F);
        addToWorld(world, fake);

        client.field_1724.method_5783(class_3417.field_14798, 0.18F, 0.48F + RANDOM.nextFloat() * 0.20F);
        client.field_1724.method_5783(class_3417.field_14696, 0.13F + activeStage * 0.03F, 0.48F + RANDOM.nextFloat() * 0.20F);
    }

    public static void tick(class_310 client) {
        if (activeEntity == null || activeTicks <= 0) {
            return;
        }

        // Losing the client, world or player ends the hallucination, because there is nowhere left
        // to place it.
        if (client == null || client.field_1687 == null || client.field_1724 == null) {
            clear();
            return;
        }

        activeTicks--;

        // Ends once the countdown runs out or the entity has already been removed.
        if (activeTicks <= 0 || activeEntity.method_31481()) {
            clear();
            return;
        }

        // Progress runs from 0 to 1 over the lifetime: with 40 total ticks and 10 left it is 0.75.
        float progress = 1.0F - (float) activeTicks / (float) Math.max(1, activeTotalTicks);
        // Movement finishes at 92% of the lifetime and then holds at endPos; at progress 0.46 the
        // entity is halfway along.
        float move = smoothstep(0.0F, 0.92F, progress);
        class_243 pos = startPos.method_35590(endPos, move);

        // Each point is snapped to the ground again, because a straight line between start and end
        // ignores terrain.
        pos = ground(client.field_1687, pos);
        float yaw = yawFromTo(pos, new class_243(client.field_1724.method_23317(), client.field_1724.method_23318(), client.field_1724.method_23321()));

        activeEntity.method_5808(pos.field_1352, pos.field_1351, pos.field_1350, yaw, 0.0F);

        if (activeEntity instanceof class_10730 cow) {
            // Both of these yaw fields are set to the same value used for placement, so the
            // entity's rotation values all agree.
            cow.field_6283 = yaw;
            cow.field_6241 = yaw;
            // Pitch wobbles by ±2.5 degrees, through four full cycles over the lifetime.
            cow.method_36457((float) Math.sin(progress * Math.PI * 8.0D) * 2.5F);

            if (activeTicks % 7 == 0) {
                client.field_1724.method_5783(
                        class_3417.field_14798,
                        0.18F + activeStage * 0.03F,
                        0.52F + RANDOM.nextFloat() * 0.18F
                );
            }

            // The extra sound only plays in the last 22% of the approach, once every 11 ticks.
            if (progress > 0.78F && activeTicks % 11 == 0) {
                client.field_1724.method_5783(class_3417.field_14597, 0.18F, 0.45F + RANDOM.nextFloat() * 0.15F);
            }
        } else if (activeEntity instanceof class_745 fake) {
            fake.field_6283 = yaw;
            fake.field_6241 = yaw;

            if (activeTicks % 13 == 0) {
                client.field_1724.method_5783(
                        class_3417.field_14798,
                        0.11F + activeStage * 0.02F,
                        0.55F + RANDOM.nextFloat() * 0.25F
                );
            }
        }

        // Type 4 ends early at 88% progress with one last sound, before its countdown reaches
        // zero.
        if (activeType == 4 && progress > 0.88F) {
            client.field_1724.method_5783(class_3417.field_14879, 0.16F, 0.62F);
            clear();
        }
    }

    public static void clear() {
        if (activeEntity != null) {
            // Removal failures are ignored, so the state reset below always runs.
            try {
                activeEntity.method_31472();
            } catch (Exception ignored) {
            }
        }

        activeEntity = null;
        activeType = 0;
        activeTicks = 0;
        activeTotalTicks = 0;
        activeStage = 0;
        activeBadTrip = false;
        startPos = class_243.field_1353;
        endPos = class_243.field_1353;
        startYaw = 0.0F;
    }

    public static boolean hasActiveWorldEntity() {
        return activeEntity != null && activeTicks > 0 && !activeEntity.method_31481();
    }

    public static int activeType() {
        return activeType;
    }

    /**
     * Rises smoothly from 0 to 1 between 20% of the lifetime (45% for type 4) and 96%; for
     * example, type 4 at 70% gives about 0.49.
     */
    public static float threat() {
        if (activeEntity == null || activeTotalTicks <= 0 || activeTicks <= 0) {
            return 0.0F;
        }

        float progress = 1.0F - (float) activeTicks / activeTotalTicks;
        return smoothstep(activeType == 4 ? 0.45F : 0.20F, 0.96F, progress);
    }

    private static HallucinationIdentity chooseFakeIdentity() {
        if (RANDOM.nextFloat() < DRIFTER_CHANCE) {
            return new HallucinationIdentity(
                    new GameProfile(UUID.nameUUIDFromBytes("spaosi-haze-drifter-zone".getBytes()), "Drifter_zone"),
                    DRIFTER_SKIN,
                    class_2561.method_43470("Drifter_zone"),
                    true
            );
        }

        return new HallucinationIdentity(
                new GameProfile(UUID.nameUUIDFromBytes("spaosi-haze-mossling".getBytes()), "mossling"),
                MOSSLING_SKIN,
                class_2561.method_43470("мосслинг"),
                true
        );
    }

    private static void configureEntity(class_1297 entity) {
        // Ids are handed out from -742000 down to -752000; the step after that resets the counter.
        entity.method_5838(nextEntityId--);

        if (nextEntityId < BASE_ENTITY_ID - 10000) {
            nextEntityId = BASE_ENTITY_ID;
        }

        entity.method_5803(true);
        entity.method_5684(true);
        entity.method_5875(false);
        entity.method_5880(false);
    }

    private static void addToWorld(class_638 world, class_1297 entity) {
        try {
            // If adding fails, the entity stays tracked, and tick can still move it or clear it.
            world.method_53875(entity);
        } catch (Exception ignored) {
        }
    }

    private static class_243 horizontal(class_243 vec) {
        class_243 flat = new class_243(vec.field_1352, 0.0D, vec.field_1350);

        // A look straight up or down has no horizontal part, so +z is used instead.
        if (flat.method_1027() < 0.0001D) {
            return new class_243(0.0D, 0.0D, 1.0D);
        }

        return flat.method_1029();
    }

    private static class_243 ground(class_638 world, class_243 raw) {
        int x = (int) Math.floor(raw.field_1352);
        int z = (int) Math.floor(raw.field_1350);
        // The start height is clamped by the world's two height limits, so the probe below stays
        // inside them.
        int y = Math.max(world.method_31607() + 1, Math.min(world.method_31600() - 2, (int) Math.floor(raw.field_1351)));

        // Scans from 5 above down to 7 below and takes the first level where the block underneath
        // fails the emptiness check and the feet and head blocks pass it; if none qualifies, the
        // raw point is returned.
        for (int dy = 5; dy >= -7; dy--) {
            int yy = Math.max(world.method_31607() + 1, Math.min(world.method_31600() - 2, y + dy));
            class_2338 below = new class_2338(x, yy - 1, z);
            class_2338 feet = new class_2338(x, yy, z);
            class_2338 head = new class_2338(x, yy + 1, z);

            if (!world.method_8320(below).method_26215() && world.method_8320(feet).method_26215() && world.method_8320(head).method_26215()) {
                // Only the height is snapped; x and z keep their exact values.
                return new class_243(raw.field_1352, yy, raw.field_1350);
            }
        }

        return raw;
    }

    private static float yawFromTo(class_243 from, class_243 to) {
        double dx = to.field_1352 - from.field_1352;
        double dz = to.field_1350 - from.field_1350;
        // Subtracting 90 matches the yaw convention used in direction() of the smoke code: a
        // target straight along +z gives atan2 = 90°, so yaw 0.
        return (float) (Math.toDegrees(Math.atan2(dz, dx)) - 90.0D);
    }

    private static float smoothstep(float edge0, float edge1, float x) {
        float t = Math.max(0.0F, Math.min(1.0F, (x - edge0) / (edge1 - edge0)));
        // Clamped t gives 0 below edge0 and 1 above edge1, with an S-shaped curve between; t = 0.5
        // gives 0.5.
        return t * t * (3.0F - 2.0F * t);
    }

    @Environment(EnvType.CLIENT)
    private record HallucinationIdentity(GameProfile profile, class_8685 skin, class_2561 name, boolean showName) {
    }

    @Environment(EnvType.CLIENT)
    private static final class SkinnedHallucinationPlayerEntity extends class_745 {
        private final class_8685 hallucinationSkin;

        private SkinnedHallucinationPlayerEntity(class_638 world, GameProfile profile, class_8685 hallucinationSkin) {
            super(world, profile);
            this.hallucinationSkin = hallucinationSkin;
        }

        /**
         * Returns the skin stored at construction, in place of the superclass result.
         */
        @Override
        public class_8685 method_52814() {
            return hallucinationSkin;
        }
    }
}
