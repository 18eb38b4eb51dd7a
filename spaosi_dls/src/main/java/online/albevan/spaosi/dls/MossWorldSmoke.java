/*
 * Produces the smoke puffs, with their sounds, for an inhale or a release, either at the local
 * player's mouth or at a position sent for someone else. The two local entry points aim along the
 * player's look, play a throttled sound and then call spawnSmoke. spawnRemote uses the position
 * and angles it is given and spawns smoke with no sound. spawnSmoke scatters particles ahead of
 * the origin, using a unit look vector and a horizontal side vector. Power is clamped to 1..3
 * before it scales counts, spread, speed and volume. A shared Random and two sound timestamps
 * persist across calls.
 */
package online.albevan.spaosi.dls;

import java.util.Random;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_2398;
import net.minecraft.class_243;
import net.minecraft.class_310;
import net.minecraft.class_3417;

@Environment(EnvType.CLIENT)
public final class MossWorldSmoke {
    /**
     * Shared by particle jitter and sound pitch across every call.
     */
    private static final Random RANDOM = new Random();
    /**
     * Wall-clock times of the last inhale and release sounds, used to stop rapid calls from
     * stacking the same sound.
     */
    private static long lastInhaleSoundAtMs;
    private static long lastReleaseSoundAtMs;

    private MossWorldSmoke() {
    }

    public static void spawnLocalInhale(class_310 client, int power) {
        if (client == null || client.field_1687 == null || client.field_1724 == null) {
            return;
        }

        // Clamps to 1..3, so 0 becomes 1 and 7 becomes 3.
        int safePower = Math.max(1, Math.min(3, power));

        class_243 direction = direction(client.field_1724.method_36454(), client.field_1724.method_36455());
        // Passing false gives the inhale origin, which sits 0.92 ahead rather than the release's
        // 1.18.
        class_243 mouth = localSmokeOrigin(client, direction, false);

        playInhaleSound(client, safePower);
        spawnSmoke(client, mouth, direction, safePower, false, false);
    }

    public static void spawnLocalRelease(class_310 client, int power) {
        if (client == null || client.field_1687 == null || client.field_1724 == null) {
            return;
        }

        int safePower = Math.max(1, Math.min(3, power));

        class_243 direction = direction(client.field_1724.method_36454(), client.field_1724.method_36455());
        class_243 mouth = localSmokeOrigin(client, direction, true);

        playReleaseSound(client, safePower);
        spawnSmoke(client, mouth, direction, safePower, true, false);
    }

    public static void spawnRemote(
            double x,
            double y,
            double z,
            float yaw,
            float pitch,
            int power,
            boolean release,
            boolean badTrip
    ) {
        class_310 client = class_310.method_1551();

        if (client == null || client.field_1687 == null || client.field_1724 == null) {
            return;
        }

        class_243 direction = direction(yaw, pitch);
        // Unlike localSmokeOrigin, this adds no eye-height offset: the sent y is used as is, then
        // pushed 0.58 (inhale) or 0.78 (release) along the look and lowered slightly.
        class_243 mouth = new class_243(x, y, z)
                .method_1019(direction.method_1021(release ? 0.78D : 0.58D))
                .method_1031(0.0D, release ? -0.08D : -0.05D, 0.0D);

        // The remote path spawns particles only and never plays a sound.
        spawnSmoke(client, mouth, direction, Math.max(1, Math.min(3, power)), release, badTrip);
    }

    /**
     * Starts 1.56 above the player's position, moves 0.92 (inhale) or 1.18 (release) along the
     * look, then drops 0.07 or 0.10.
     */
    private static class_243 localSmokeOrigin(class_310 client, class_243 direction, boolean release) {
        double forward = release ? 1.18D : 0.92D;
        return new class_243(client.field_1724.method_23317(), client.field_1724.method_23318() + 1.56D, client.field_1724.method_23321())
                .method_1019(direction.method_1021(forward))
                .method_1031(0.0D, release ? -0.10D : -0.07D, 0.0D);
    }

    private static void spawnSmoke(
            class_310 client,
            class_243 mouth,
            class_243 direction,
            int power,
            boolean release,
            boolean badTrip
    ) {
        // Clamped again because both local paths and spawnRemote route here, so the formulas below
        // stay in range whatever the caller passes.
        int safePower = Math.max(1, Math.min(3, power));

        int count;
        double spread;
        double speed;
        double up;

        if (release) {
            // A release is far denser than an inhale: at power 2 a release gives 42 particles and
            // an inhale gives 10.
            count = 14 + safePower * 14;
            spread = 0.038D + safePower * 0.014D;
            speed = 0.050D + safePower * 0.022D;
            up = 0.018D + safePower * 0.010D;
        } else {
            count = 2 + safePower * 4;
            spread = 0.014D + safePower * 0.006D;
            speed = 0.018D + safePower * 0.006D;
            up = 0.006D + safePower * 0.002D;
        }

        class_243 sideVector = sideVector(direction);

        for (int i = 0; i < count; i++) {
            double side = (RANDOM.nextDouble() - 0.5D) * spread;
            // The offset is 0.38 rather than 0.5, so vertical scatter leans upward, running from
            // -0.38 to 0.62 times spread.
            double vertical = (RANDOM.nextDouble() - 0.38D) * spread;
            // Each particle gets a random extra push ahead of the mouth; for a release at power 3
            // that push is between 0.10 and 0.94.
            double forwardJitter = release
                    ? 0.10D + RANDOM.nextDouble() * (0.36D + safePower * 0.16D)
                    : 0.03D + RANDOM.nextDouble() * (0.12D + safePower * 0.06D);

            class_243 origin = mouth
                    .method_1019(direction.method_1021(forwardJitter))
                    .method_1019(sideVector.method_1021(side))
                    .method_1031(0.0D, vertical, 0.0D);

            double driftSide = (RANDOM.nextDouble() - 0.5D) * spread;

            // Velocity follows the look at the chosen speed, drifts sideways, and rises by 18% of
            // the look's vertical part plus a lift of between up and twice up.
            class_243 velocity = direction
                    .method_1021(speed)
                    .method_1019(sideVector.method_1021(driftSide))
                    .method_1031(0.0D, direction.field_1351 * speed * 0.18D + up + RANDOM.nextDouble() * up, 0.0D);

            // On a bad trip every fourth particle (i = 0, 4, 8, …) uses the other particle type,
            // with its horizontal velocity cut to 85%.
            if (badTrip && i % 4 == 0) {
                client.field_1713.method_3056(
                        class_2398.field_11251,
                        origin.field_1352,
                        origin.field_1351,
                        origin.field_1350,
                        velocity.field_1352 * 0.85D,
                        velocity.field_1351,
                        velocity.field_1350 * 0.85D
                );
            } else if (release || safePower >= 2) {
                client.field_1713.method_3056(
                        class_2398.field_17430,
                        origin.field_1352,
                        origin.field_1351,
                        origin.field_1350,
                        velocity.field_1352,
                        velocity.field_1351,
                        velocity.field_1350
                );
            } else {
                client.field_1713.method_3056(
                        class_2398.field_11251,
                        origin.field_1352,
                        origin.field_1351,
                        origin.field_1350,
                        velocity.field_1352,
                        velocity.field_1351,
                        velocity.field_1350
                );
            }
        }
    }

    private static class_243 sideVector(class_243 direction) {
        // Turns the look vector a quarter turn in the horizontal plane; a look straight up or down
        // leaves this near zero length.
        class_243 side = new class_243(direction.field_1350, 0.0D, -direction.field_1352);
        double len = Math.sqrt(side.field_1352 * side.field_1352 + side.field_1350 * side.field_1350);

        // With a vertical look there is no horizontal side, so the x axis is used instead.
        if (len < 0.0001D) {
            return new class_243(1.0D, 0.0D, 0.0D);
        }

        return new class_243(side.field_1352 / len, 0.0D, side.field_1350 / len);
    }

    private static void playInhaleSound(class_310 client, int power) {
        long now = System.currentTimeMillis();

        // At most one inhale sound every 240 ms; a call inside that window still spawns smoke and
        // only skips the sound.
        if (now - lastInhaleSoundAtMs < 240L) {
            return;
        }

        lastInhaleSoundAtMs = now;

        // Failures while playing sounds are swallowed, so the smoke after this call still spawns.
        try {
            // Volume grows with power: power 3 gives 0.17 + 0.165 = 0.335.
            float volume = 0.17F + power * 0.055F;
            float pitch = 0.78F + RANDOM.nextFloat() * 0.12F;

            client.field_1724.method_5783(
                    class_3417.field_14798,
                    volume,
                    pitch
            );

            client.field_1724.method_5783(
                    class_3417.field_26955,
                    0.075F + power * 0.025F,
                    1.55F + RANDOM.nextFloat() * 0.14F
            );
        } catch (Exception ignored) {
        }
    }

    private static void playReleaseSound(class_310 client, int power) {
        long now = System.currentTimeMillis();

        // Release sounds are allowed once every 170 ms.
        if (now - lastReleaseSoundAtMs < 170L) {
            return;
        }

        lastReleaseSoundAtMs = now;

        try {
            float volume = 0.20F + power * 0.075F;
            float pitch = 1.08F + RANDOM.nextFloat() * 0.16F;

            client.field_1724.method_5783(
                    class_3417.field_26955,
                    volume,
                    pitch
            );

            client.field_1724.method_5783(
                    class_3417.field_14798,
                    0.075F + power * 0.030F,
                    0.72F + RANDOM.nextFloat() * 0.10F
            );

            // Only full power adds a third, lower-pitched layer.
            if (power >= 3) {
                client.field_1724.method_5783(
                        class_3417.field_26955,
                        0.11F,
                        0.82F + RANDOM.nextFloat() * 0.08F
                );
            }
        } catch (Exception ignored) {
        }
    }

    private static class_243 direction(float yaw, float pitch) {
        double yawRad = Math.toRadians(yaw);
        double pitchRad = Math.toRadians(pitch);

        double cosPitch = Math.cos(pitchRad);

        // Yaw 0 and pitch 0 give (0, 0, 1); pitch 90 gives (0, -1, 0); yaw 90 at pitch 0 gives
        // (-1, 0, 0).
        return new class_243(
                -Math.sin(yawRad) * cosPitch,
                -Math.sin(pitchRad),
                Math.cos(yawRad) * cosPitch
        ).method_1029();
    }
}
