/*
 * Draws this effect's overlay each frame while it is active. render gathers strength, age and
 * seed, then draws four layers: a blue tint with edge bands, cracks along the edges, the start
 * pulse and fading number labels. Positions and label values come from seeded noise, so they stay
 * fixed for a run, while age drives wobble and timing. Label text is skipped when the client's
 * text field is null.
 */
package online.albevan.spaosi.dls;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_310;
import net.minecraft.class_332;

@Environment(EnvType.CLIENT)
public final class LazuriteDazeHud {

    private LazuriteDazeHud() {
    }

    public static void render(class_332 context) {
        if (!LazuriteDazeEffect.isActive()) {
            return;
        }

        class_310 client = class_310.method_1551();
        int width = client.method_22683().method_4486();
        int height = client.method_22683().method_4502();

        float strength = LazuriteDazeEffect.renderStrength();
        int age = LazuriteDazeEffect.ageTicks();
        long seed = LazuriteDazeEffect.seed();

        // Layers are drawn back to front, so the labels end up on top.
        renderBlueAfterimage(context, width, height, strength, age);
        renderEdgeCracks(context, width, height, strength, seed, age);
        renderPulse(context, width, height, strength);
        renderSmallCoordinates(context, width, height, strength, seed, age, client);
    }

    private static void renderBlueAfterimage(class_332 context, int width, int height, float strength, int age) {
        // Breath runs from 0.55 to 1.0, which gives a tint alpha of 16 to 26 times strength.
        float breath = 0.55F + 0.45F * (float) (Math.sin(age * 0.055D) * 0.5D + 0.5D);
        int alpha = (int) ((16.0F + 10.0F * breath) * strength);

        // Cold blue tint over the whole screen.
        context.method_25294(0, 0, width, height, argb(alpha, 70, 145, 255));

        // The top band uses full edge alpha; the other three bands use half.
        int edge = (int) (30.0F * strength);
        // The band is a tenth of the smaller dimension, with a floor of 16. For example, 240 gives
        // 24.
        int band = Math.max(16, Math.min(width, height) / 10);
        context.method_25294(0, 0, width, band, argb(edge, 4, 18, 82));
        context.method_25294(0, height - band, width, height, argb(edge / 2, 8, 34, 96));
        context.method_25294(0, 0, band, height, argb(edge / 2, 4, 18, 82));
        context.method_25294(width - band, 0, width, height, argb(edge / 2, 4, 18, 82));
    }

    private static void renderEdgeCracks(class_332 context, int width, int height, float strength, long seed, int age) {
        int count = 12;
        for (int i = 0; i < count; i++) {
            // i % 4 gives three cracks per edge: 0 top, 1 bottom, 2 left, the rest right.
            int side = i % 4;
            // Length is 18 px plus up to 18% of the smaller dimension.
            int len = 18 + (int) (noise(seed, i, 20) * Math.min(width, height) * 0.18D);
            int thick = 1 + (int) (noise(seed, i, 21) * 2.0D);
            int alpha = (int) ((48.0D + 40.0D * noise(seed, i, 22)) * strength);
            // Each crack slides up to 4 px along its edge, with its phase offset by its index.
            int wobble = (int) (Math.sin(age * 0.08D + i) * 4.0D);
            int color = argb(alpha, 80, 205, 255);

            switch (side) {
                case 0 -> {
                    int x = (int) (noise(seed, i, 23) * width) + wobble;
                    context.method_25294(x, 0, x + thick, len, color);
                }
                case 1 -> {
                    int x = (int) (noise(seed, i, 24) * width) + wobble;
                    context.method_25294(x, height - len, x + thick, height, color);
                }
                case 2 -> {
                    int y = (int) (noise(seed, i, 25) * height) + wobble;
                    context.method_25294(0, y, len, y + thick, color);
                }
                default -> {
                    int y = (int) (noise(seed, i, 26) * height) + wobble;
                    context.method_25294(width - len, y, width, y + thick, color);
                }
            }
        }
    }

    private static void renderPulse(class_332 context, int width, int height, float strength) {
        if (!LazuriteDazeEffect.pulse()) {
            return;
        }

        int alpha = (int) (34.0F * LazuriteDazeEffect.pulseStrength() * strength);
        context.method_25294(0, 0, width, height, argb(alpha, 170, 230, 255));
    }

    private static void renderSmallCoordinates(
        class_332 context,
        int width,
        int height,
        float strength,
        long seed,
        int age,
        class_310 client
    ) {
        if (client.field_1772 == null) {
            return;
        }

        for (int i = 0; i < 4; i++) {
            // Each label has its own period of 80 to 149 ticks and its own offset within it.
            int period = 80 + (int) (noise(seed, i, 40) * 70.0D);
            int local = Math.floorMod(age + (int) (noise(seed, i, 41) * period), period);

            // A label shows only for local 0 to 24 of its period.
            if (local > 24) {
                continue;
            }

            // Local 3 gives about 0.43, 10 gives 1, and 20 gives about 0.57.
            float fade = Math.min(1.0F, local / 7.0F)
                * (1.0F - Math.max(0.0F, (local - 17.0F) / 7.0F));

            // x and z fall in -3000..3000 and y in -80..160. All are taken from the seed only, so
            // the four labels keep the same numbers for the whole run.
            int x0 = (int) (noise(seed, i, 42) * 6000.0D - 3000.0D);
            int y0 = (int) (noise(seed, i, 43) * 240.0D - 80.0D);
            int z0 = (int) (noise(seed, i, 44) * 6000.0D - 3000.0D);
            String text = x0 + " / " + y0 + " / " + z0;

            // Labels sit within 15–85% of the width and 18–80% of the height.
            int x = (int) ((noise(seed, i, 45) * 0.7D + 0.15D) * width);
            int y = (int) ((noise(seed, i, 46) * 0.62D + 0.18D) * height);
            int alpha = (int) (92.0F * strength * fade);
            context.method_51433(client.field_1772, text, x, y, argb(alpha, 160, 230, 255), false);
        }
    }

    // Deterministic hash of (seed, index, channel) mapped to [0, 1).
    private static double noise(long seed, int index, int channel) {
        long x = seed;
        // This mirrors the mixing in the other HUD, so the same seed, index and channel give the
        // same value in both.
        x ^= (long) index * -7046029254386353131L;
        x ^= (long) channel * -4658895280553007687L;
        x = (x ^ (x >>> 30)) * -4658895280553007687L;
        x = (x ^ (x >>> 27)) * -7723592293110705685L;
        x ^= x >>> 31;
        // The top 53 bits are divided by 2^53, which gives a value in [0, 1).
        return (double) ((x >>> 11) & 0x1F_FFFF_FFFF_FFFFL) / (double) 0x20_0000_0000_0000L;
    }

    private static int argb(int alphaValue, int redValue, int greenValue, int blueValue) {
        // Clamping keeps strength-scaled alphas within 0–255.
        int alpha = Math.max(0, Math.min(255, alphaValue));
        return (alpha << 24)
            | (Math.max(0, Math.min(255, redValue)) << 16)
            | (Math.max(0, Math.min(255, greenValue)) << 8)
            | Math.max(0, Math.min(255, blueValue));
    }
}
