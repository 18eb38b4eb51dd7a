/*
 * Draws the screen overlay for MossWhisperEffect each frame by reading its strengths, age and seed
 * and stacking translucent rectangles. The layers go in a fixed order, each over the one before:
 * edge smoke, pull smoke, breath haze, release contrast, eyelids, then the whisper flash. Puff
 * positions come from noise over the effect seed and puff index, so a layout stays put between
 * frames and changes only when a new seed is drawn. Motion comes from the age counter alone.
 */
package online.albevan.spaosi.dls;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_310;
import net.minecraft.class_332;

@Environment(EnvType.CLIENT)
public final class MossWhisperHud {
    private MossWhisperHud() {
    }

    public static void render(class_332 context) {
        // Bails out before reading window size when no layer would show.
        if (!MossWhisperEffect.shouldRender()) {
            return;
        }

        class_310 client = class_310.method_1551();
        int width = client.method_22683().method_4486();
        int height = client.method_22683().method_4502();
        float strength = MossWhisperEffect.renderStrength();
        float edgeStrength = MossWhisperEffect.smokeEdgeStrength();
        float charge = MossWhisperEffect.chargeSmokeStrength();
        int age = MossWhisperEffect.ageTicks();
        long seed = MossWhisperEffect.seed();

        renderEdgeSmoke(context, width, height, edgeStrength, seed, age);
        renderPullSmoke(context, width, height, charge, seed, age);
        renderBreathHaze(context, width, height, strength, age);
        renderReleaseContrast(context, width, height, MossWhisperEffect.releaseContrastStrength());
        // Uses whichever is stronger, the post-release close or the darkening while inhaling, so
        // the two never stack.
        float eyelid = Math.max(MossWhisperEffect.eyeCloseStrength(), MossWhisperEffect.inhaleEyeStrength());
        renderEyeClose(context, width, height, eyelid, seed, age);
        if (MossWhisperEffect.whisperFlash()) {
            // whisperFlashStrength is at most 0.6, so the flash alpha tops out at 25.
            int alpha = (int) (MossWhisperEffect.whisperFlashStrength() * 42.0F);
            context.method_25294(0, 0, width, height, argb(alpha, 70, 64, 56));
        }
    }

    /**
     * Draws a light wash and then a darker one over the whole screen. At the 0.42 cap their alphas
     * are 9 and 11.
     */
    private static void renderReleaseContrast(class_332 context, int width, int height, float strength) {
        if (strength <= 0.01F) {
            return;
        }
        int warm = (int) (22.0F * strength);
        int dark = (int) (28.0F * strength);
        context.method_25294(0, 0, width, height, argb(warm, 244, 232, 204));
        context.method_25294(0, 0, width, height, argb(dark, 28, 24, 20));
    }

    private static void renderEyeClose(class_332 context, int width, int height, float strength, long seed, int age) {
        if (strength <= 0.012F) {
            return;
        }

        // Bar size grows with the smoothed strength: top and bottom bars run from 4.5% to 23% of
        // screen height. On a 480-pixel screen, shaped 0.5 gives bars of 66 pixels. Alpha never
        // drops below 38, so the eyelids stay visible even when faint.
        float close = clamp(strength, 0.0F, 1.0F);
        float shaped = smoothstep(0.0F, 1.0F, close);

        int topBottom = Math.max(3, (int) (height * (0.045F + 0.185F * shaped)));
        int side = Math.max(2, (int) (width * (0.018F + 0.055F * shaped)));
        int alpha = Math.max(38, (int) (185.0F * shaped));
        int softAlpha = Math.max(12, (int) (62.0F * shaped));

        context.method_25294(0, 0, width, topBottom, argb(alpha, 5, 5, 5));
        context.method_25294(0, height - topBottom, width, height, argb(alpha, 5, 5, 5));
        // A softer strip one third the bar height sits inside each bar's edge so the edge is not
        // hard.
        int feather = Math.max(2, topBottom / 3);
        context.method_25294(0, topBottom, width, Math.min(height, topBottom + feather), argb(softAlpha, 20, 18, 15));
        context.method_25294(0, Math.max(0, height - topBottom - feather), width, height - topBottom, argb(softAlpha, 20, 18, 15));

        // Side bars use half the alpha of the top and bottom bars.
        context.method_25294(0, 0, side, height, argb(alpha / 2, 5, 5, 5));
        context.method_25294(width - side, 0, width, height, argb(alpha / 2, 5, 5, 5));

        int veilAlpha = Math.max(0, (int) (16.0F * shaped));
        context.method_25294(0, 0, width, height, argb(veilAlpha, 22, 18, 12));
    }

    private static void renderPullSmoke(class_332 context, int width, int height, float charge, long seed, int age) {
        if (charge <= 0.01F) {
            return;
        }

        // Puff count is 10, 15 or 20 for power 1 to 3.
        int power = Math.max(1, Math.min(3, MossWhisperEffect.chargeSmokePower()));
        int puffs = 5 + power * 5;
        int baseY = (int) (height * 0.58F);
        int baseX = width / 2;

        for (int i = 0; i < puffs; i++) {
            // The seed is offset by 17 so the phases differ from the other noise draws on the same
            // seed and index.
            double phase = noise(seed + 17L, i, 90) * Math.PI * 2.0D;
            // Rise cycles through 0..1 and wraps back, so each puff climbs and restarts. Higher
            // indexes climb faster, and each starts from its own noise offset.
            double rise = ((age * (0.015D + i * 0.0015D)) + noise(seed, i, 91)) % 1.0D;
            int drift = (int) (Math.sin(age * 0.025D + phase) * (10 + power * 8));
            int x = baseX + drift + (int) ((noise(seed, i, 92) - 0.5D) * width * 0.16D * charge);
            int y = baseY - (int) (rise * height * (0.18D + power * 0.035D));
            int w = 18 + power * 8 + (int) (noise(seed, i, 93) * 22.0D);
            int h = 8 + power * 4 + (int) (noise(seed, i, 94) * 12.0D);
            // Puffs grow fainter as they rise, down to 55% of their alpha at the top.
            int alpha = (int) ((28 + power * 18) * charge * (1.0D - rise * 0.45D));
            context.method_25294(x - w, y - h, x + w, y + h, argb(alpha, 138, 138, 132));
            context.method_25294(x - w / 2, y - h / 2, x + w / 2, y + h / 2, argb(alpha / 2, 205, 205, 194));
        }
    }

    private static void renderBreathHaze(class_332 context, int width, int height, float strength, int age) {
        // Breath swings between 0.55 and 1.0. The alpha stays under 10, so it truncates to 0 and
        // skips drawing when strength is low.
        float breath = 0.55F + 0.45F * (float) (Math.sin(age * 0.036D) * 0.5D + 0.5D);
        int alpha = (int) ((MossWhisperEffect.badTrip() ? 10 : 5) * breath * strength);
        if (alpha <= 0) {
            return;
        }
        context.method_25294(0, 0, width, height, argb(alpha, 224, 218, 204));
    }

    private static void renderEdgeSmoke(class_332 context, int width, int height, float strength, long seed, int age) {
        if (strength <= 0.01F) {
            return;
        }

        // Border width is a ninth of the shorter side, at least 14: on a 1920x1080 screen it is
        // 120.
        int edge = Math.max(14, Math.min(width, height) / 9);
        int alpha = (int) ((MossWhisperEffect.badTrip() ? 38 : 18) * strength);
        if (alpha > 0) {
            context.method_25294(0, 0, width, edge, argb(alpha, 34, 34, 34));
            context.method_25294(0, height - edge, width, height, argb(alpha, 34, 34, 34));
            context.method_25294(0, 0, edge, height, argb(alpha, 34, 34, 34));
            context.method_25294(width - edge, 0, width, height, argb(alpha, 34, 34, 34));
        }

        int puffs = MossWhisperEffect.badTrip() ? 6 : 4;
        for (int i = 0; i < puffs; i++) {
            double phase = noise(seed, i, 10) * Math.PI * 2.0D;
            int w = 14 + (int) (noise(seed, i, 11) * 34.0D);
            int h = 7 + (int) (noise(seed, i, 12) * 15.0D);
            // Even indexes sit on the left border and odd on the right. Heights spread between 14%
            // and 86% of the screen, with a small drift.
            boolean leftSide = (i % 2) == 0;
            int xBase = leftSide ? edge / 2 : width - edge / 2;
            int x = (int) (xBase + Math.sin(age * 0.013D + phase) * width * 0.024D);
            int y = (int) ((noise(seed, i, 14) * 0.72D + 0.14D) * height + Math.cos(age * 0.017D + phase) * height * 0.035D);
            int puffAlpha = (int) ((MossWhisperEffect.badTrip() ? 34 : 18) * strength * (0.65D + noise(seed, i, 15) * 0.35D));
            context.method_25294(x - w, y - h, x + w, y + h, argb(puffAlpha, 126, 126, 120));
            context.method_25294(x - w / 2, y - h / 2, x + w / 2, y + h / 2, argb(puffAlpha / 2, 198, 198, 188));
        }
    }

    // Deterministic hash of (seed, index, salt) mapped to [0, 1)
    private static double noise(long seed, int index, int salt) {
        long x = seed;
        x ^= index * 0x9E3779B97F4A7C15L;
        x ^= salt * 0xBF58476D1CE4E5B9L;
        x = (x ^ (x >>> 30)) * 0xBF58476D1CE4E5B9L;
        x = (x ^ (x >>> 27)) * 0x94D049BB133111EBL;
        x ^= x >>> 31;
        // Keeps the top 53 bits, the width of a double's mantissa, so dividing by 2^53 gives an
        // exact value below 1.
        return (double) ((x >>> 11) & 0x1F_FFFF_FFFF_FFFFL) / (double) (1L << 53);
    }

    private static float smoothstep(float edge0, float edge1, float x) {
        float t = clamp((x - edge0) / (edge1 - edge0), 0.0F, 1.0F);
        return t * t * (3.0F - 2.0F * t);
    }

    private static float clamp(float value, float min, float max) {
        return Math.max(min, Math.min(max, value));
    }

    /**
     * Each channel is clamped to 0..255 before packing. A computed alpha of 300 becomes 255, and a
     * negative one becomes 0 rather than corrupting the other channels.
     */
    private static int argb(int alphaValue, int red, int green, int blue) {
        int alpha = Math.max(0, Math.min(255, alphaValue));
        return (alpha << 24)
                | (Math.max(0, Math.min(255, red)) << 16)
                | (Math.max(0, Math.min(255, green)) << 8)
                | Math.max(0, Math.min(255, blue));
    }
}
