/*
 * Draws the effect's overlay each frame from what SnusRushEffect exposes. render reads all the
 * strengths, the age and the seed once, then calls each layer helper in a fixed order, with the
 * snap flash and the whispers last. The layers are built from method_25294 calls given corner
 * coordinates and a packed color, and the whispers also use method_51433. Everything that must
 * stay in one place for a whole run comes from noise keyed by the seed, an index and a channel
 * number, so it repeats each frame and changes only with a new seed, while age drives the motion.
 */
package online.albevan.spaosi.dls;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_310;
import net.minecraft.class_332;

@Environment(EnvType.CLIENT)
public final class SnusRushHud {
    /**
     * A slot picks an entry by noise, and the index is taken mod the length, so the list can be
     * any non-empty size.
     */
    private static final String[] WHISPERS = new String[]{
            "листок шуршит",
            "небо стало близко",
            "челюсть не слушается",
            "пульс стучит в бумаге",
            "соль на языке",
            "слишком резко",
            "пол уезжает",
            "дыши квадратами"
    };

    private SnusRushHud() {
    }

    /**
     * Does nothing while the effect is inactive. Width and height are read on every call, so a
     * resize takes effect on the next frame.
     */
    public static void render(class_332 context) {
        if (!SnusRushEffect.isActive()) {
            return;
        }

        class_310 client = class_310.method_1551();
        int width = client.method_22683().method_4486();
        int height = client.method_22683().method_4502();

        float strength = SnusRushEffect.renderStrength();
        float stretch = SnusRushEffect.stretchStrength();
        float retch = SnusRushEffect.retchStrength();
        float split = SnusRushEffect.splitStrength();
        float paper = SnusRushEffect.paperStrength();
        float snap = SnusRushEffect.snapStrength();
        float heartbeat = SnusRushEffect.heartbeatStrength();
        int age = SnusRushEffect.ageTicks();
        long seed = SnusRushEffect.seed();

        renderPaperWash(context, width, height, strength, paper, age);
        renderBlinkFrame(context, width, height, strength, retch, heartbeat, age);
        renderTornAfterimage(context, width, height, split, seed, age);
        // Scratches follow stretch plus 55% of paper, and the pulse rings follow heartbeat plus
        // 70% of snap.
        renderPaperScratches(context, width, height, stretch + paper * 0.55F, seed, age);
        renderPulseCuts(context, width, height, heartbeat + snap * 0.70F, age);
        renderFloatingDust(context, width, height, strength, retch, seed, age);
        renderSnapFlash(context, width, height, snap, retch);
        renderWhispers(context, width, height, strength, retch + paper, seed, age, client);
    }

    private static void renderPaperWash(class_332 context, int width, int height, float strength, float paper, int age) {
        float pulse = 0.50F + 0.50F * (float) Math.sin(age * 0.075D);
        // Example: strength 1, pulse 1 and paper 1 gives 18 + 18 + 38 = 74. Strength can reach
        // 3.5, and argb then clamps anything past 255.
        int baseAlpha = (int) ((18.0F + pulse * 18.0F + paper * 38.0F) * strength);

        context.method_25294(0, 0, width, height, argb(baseAlpha, 72, 44, 25));
        context.method_25294(0, 0, width, height / 2, argb((int) ((14.0F + paper * 28.0F) * strength), 150, 89, 39));
        context.method_25294(0, height / 2, width, height, argb((int) ((18.0F + paper * 18.0F) * strength), 31, 20, 32));
    }

    private static void renderBlinkFrame(class_332 context, int width, int height, float strength, float retch, float heartbeat, int age) {
        float pulse = 0.55F + 0.45F * (float) Math.sin(age * 0.240D);
        // The band is never thinner than 10. Example: a smaller side of 480 with retch 0.5 and no
        // heartbeat gives 480 × 0.085 = 40.
        int band = Math.max(10, (int) (Math.min(width, height) * (0.040F + retch * 0.090F + heartbeat * 0.055F)));
        int alpha = (int) ((78.0F + pulse * 38.0F + retch * 65.0F + heartbeat * 45.0F) * strength);

        context.method_25294(0, 0, width, band, argb(alpha, 8, 5, 8));
        context.method_25294(0, height - band, width, height, argb(alpha, 8, 5, 8));
        // The side bars use half the band width and half the alpha of the top and bottom bars.
        context.method_25294(0, 0, band / 2, height, argb(alpha / 2, 8, 5, 8));
        context.method_25294(width - band / 2, 0, width, height, argb(alpha / 2, 8, 5, 8));

        int slitAlpha = (int) ((25.0F + heartbeat * 40.0F) * strength);
        // The thin slit swings by up to 1% of the height around the middle.
        int slitY = height / 2 + (int) (Math.sin(age * 0.310D) * height * 0.010D);
        context.method_25294(width / 6, slitY - 1, (width * 5) / 6, slitY + 1, argb(slitAlpha, 235, 171, 92));
    }

    private static void renderTornAfterimage(class_332 context, int width, int height, float strength, long seed, int age) {
        if (strength <= 0.010F) {
            return;
        }

        // Noise offsets the phase for each seed, and the drift grows with the split strength
        // passed in as strength.
        int dx = (int) (Math.sin(age * 0.210D + noise(seed, 1, 11)) * width * (0.008D + strength * 0.018D));
        int dy = (int) (Math.cos(age * 0.170D + noise(seed, 2, 12)) * height * (0.005D + strength * 0.010D));

        context.method_25294(dx, dy, width + dx, height + dy, argb((int) (22.0F * strength), 226, 125, 62));
        // The second copy is shifted by the opposite offset.
        context.method_25294(-dx, -dy, width - dx, height - dy, argb((int) (18.0F * strength), 91, 42, 115));

        // 4 + 2 × power tears, so 10 at power 3.
        int tears = 4 + SnusRushEffect.power() * 2;
        for (int i = 0; i < tears; i++) {
            // Tears lie between 7% and 93% of the height, are 2..6 high and shift by up to ±9% of
            // the width times strength.
            int y = (int) (((noise(seed, i, 30) * 0.86D) + 0.07D) * height);
            int h = 2 + (int) (noise(seed, i, 31) * 5.0D);
            int off = (int) ((noise(seed, i, 32) - 0.5D) * width * 0.18D * strength);
            // Min and max stretch the strip along the shift so neither edge is left with a gap: a
            // negative off starts the strip at off, and a positive one ends it at width + off.
            context.method_25294(Math.min(0, off), y, Math.max(width, width + off), Math.min(height, y + h), argb((int) (56.0F * strength), 247, 186, 102));
            context.method_25294(Math.max(0, off / 2), Math.min(height, y + h), Math.min(width, width + off / 2), Math.min(height, y + h + 1), argb((int) (45.0F * strength), 42, 20, 54));
        }
    }

    private static void renderPaperScratches(class_332 context, int width, int height, float strength, long seed, int age) {
        if (strength <= 0.010F) {
            return;
        }

        int scratches = 18 + SnusRushEffect.power() * 7;
        for (int i = 0; i < scratches; i++) {
            // x spans -4% to 104% of the width, so some scratches start past either edge.
            int x = (int) (((noise(seed, i, 50) * 1.08D) - 0.04D) * width);
            int y = (int) (((noise(seed, i, 51) * 0.92D) + 0.04D) * height);
            // Lengths run from 16 up to 16 + 44 + 10 × power.
            int len = 16 + (int) (noise(seed, i, 52) * (44 + SnusRushEffect.power() * 10));
            int wobble = (int) (Math.sin(age * (0.045D + noise(seed, i, 53) * 0.065D) + i) * 15.0D * strength);
            int alpha = (int) ((22.0D + 46.0D * noise(seed, i, 54)) * strength);
            // Every third scratch gets the light color, and every fifth gets a dark line under its
            // last two thirds.
            int color = i % 3 == 0 ? argb(alpha, 245, 198, 121) : argb(alpha, 118, 69, 94);
            context.method_25294(x + wobble, y, x + wobble + len, y + 1, color);
            if (i % 5 == 0) {
                context.method_25294(x + wobble + len / 3, y + 1, x + wobble + len, y + 2, argb(alpha / 2, 22, 12, 23));
            }
        }
    }

    private static void renderPulseCuts(class_332 context, int width, int height, float strength, int age) {
        if (strength <= 0.010F) {
            return;
        }

        int cx = width / 2 + (int) (Math.sin(age * 0.180D) * width * 0.020D * strength);
        int cy = height / 2 + (int) (Math.cos(age * 0.150D) * height * 0.018D * strength);
        int max = Math.max(width, height);

        for (int i = 0; i < 5; i++) {
            // Each ring has its own speed and a 0.17 offset, and its phase wraps in 0..1: it
            // grows, fades and restarts small. Example: age 10, ring 0 gives 0.15, so rx is max ×
            // 0.143.
            float local = ((age * (0.015F + i * 0.003F)) + i * 0.17F) % 1.0F;
            int rx = (int) (max * (0.08F + local * 0.42F));
            int ry = (int) (max * (0.05F + local * 0.28F));
            int alpha = (int) ((1.0F - local) * 50.0F * strength);
            drawRectRing(context, cx - rx, cy - ry, cx + rx, cy + ry, argb(alpha, 239, 138, 76));
        }
    }

    /**
     * There is no early return here, but alpha is multiplied by strength, so a strength of 0 gives
     * fully transparent specks.
     */
    private static void renderFloatingDust(class_332 context, int width, int height, float strength, float retch, long seed, int age) {
        int count = 20 + SnusRushEffect.power() * 8;
        for (int i = 0; i < count; i++) {
            double phase = noise(seed, i, 80) * Math.PI * 2.0D;
            int x = (int) (((noise(seed, i, 81) * 0.88D) + 0.06D) * width + Math.sin(age * 0.040D + phase) * width * 0.018D);
            int y = (int) (((noise(seed, i, 82) * 0.82D) + 0.09D) * height + Math.cos(age * 0.036D + phase) * height * 0.016D);
            int w = 2 + (int) (noise(seed, i, 83) * (7 + SnusRushEffect.power() * 2));
            int h = 1 + (int) (noise(seed, i, 84) * 4.0D);
            int alpha = (int) ((35.0F + retch * 85.0F + 60.0D * noise(seed, i, 85)) * strength);
            // Every fourth speck gets the brighter color.
            int r = i % 4 == 0 ? 255 : 190;
            int g = i % 4 == 0 ? 211 : 111;
            int b = i % 4 == 0 ? 138 : 82;
            context.method_25294(x - w, y - h, x + w, y + h, argb(alpha, r, g, b));
        }
    }

    private static void renderSnapFlash(class_332 context, int width, int height, float snap, float retch) {
        // Takes the snap strength or 60% of the retch strength, whichever is larger; the darker
        // second layer follows retch alone.
        float strength = Math.max(snap, retch * 0.60F);
        if (strength <= 0.010F) {
            return;
        }

        context.method_25294(0, 0, width, height, argb((int) (68.0F * strength), 250, 205, 145));
        context.method_25294(0, 0, width, height, argb((int) (36.0F * retch), 88, 21, 36));
    }

    private static void renderWhispers(class_332 context, int width, int height, float strength, float active, long seed, int age, class_310 client) {
        if (strength <= 0.010F || active <= 0.03F || client == null || client.field_1772 == null || !SnusRushEffect.wordBurst()) {
            return;
        }

        int count = 2 + SnusRushEffect.power();
        for (int i = 0; i < count; i++) {
            // Each slot repeats every 28..59 ticks, offset by its own noise; floorMod keeps local
            // in 0..period-1.
            int period = 28 + (int) (noise(seed, i, 120) * 32.0D);
            int local = Math.floorMod(age + (int) (noise(seed, i, 121) * period), period);
            int visible = 12 + SnusRushEffect.power() * 3;
            // A slot shows only during the first visible ticks of its period, which is 15..21
            // depending on power.
            if (local > visible) {
                continue;
            }

            // Fades in over 4 ticks and out over the last 5. Example: visible 15 and local 12
            // gives t = 0.4 and a fade-out of 0.352, so fade is 0.648.
            float fade = smoothstep(0.0F, 4.0F, local) * (1.0F - smoothstep(visible - 5.0F, visible, local));
            // noise is below 1, so the product is already below the length; the mod adds a further
            // guard.
            String text = WHISPERS[(int) (noise(seed, i, 122) * WHISPERS.length) % WHISPERS.length];
            int x = (int) ((0.14D + noise(seed, i, 123) * 0.72D) * width);
            int y = (int) ((0.18D + noise(seed, i, 124) * 0.62D) * height);
            x += (int) (Math.sin(age * 0.140D + i) * 11.0D * strength);
            int alpha = (int) (158.0F * strength * fade);

            // The shadow goes one pixel down and right at half alpha before the main text.
            context.method_51433(client.field_1772, text, x + 1, y + 1, argb(alpha / 2, 16, 8, 18), false);
            context.method_51433(client.field_1772, text, x, y, argb(alpha, 255, 207, 139), false);
        }
    }

    /**
     * Four one-pixel edges; x2 and y2 act as the outer bounds, so the right and bottom edges sit
     * just inside them.
     */
    private static void drawRectRing(class_332 context, int x1, int y1, int x2, int y2, int color) {
        context.method_25294(x1, y1, x2, y1 + 1, color);
        context.method_25294(x1, y2 - 1, x2, y2, color);
        context.method_25294(x1, y1, x1 + 1, y2, color);
        context.method_25294(x2 - 1, y1, x2, y2, color);
    }

    /**
     * Deterministic mixing: the same seed, index and channel always give the same value, from 0 up
     * to just below 1.
     */
    private static double noise(long seed, int index, int channel) {
        long x = seed ^ ((long) index * -7046029254386353131L) ^ ((long) channel * -4658895280553007687L);
        x ^= (x >>> 30);
        x *= -4658895280553007687L;
        x ^= (x >>> 27);
        x *= -7723592293110705685L;
        x ^= (x >>> 31);
        return (double) (x >>> 11) * 1.1102230246251565E-16D;
    }

    private static float smoothstep(float edge0, float edge1, float x) {
        float t = Math.max(0.0F, Math.min(1.0F, (x - edge0) / (edge1 - edge0)));
        return t * t * (3.0F - 2.0F * t);
    }

    /**
     * Each channel is clamped to 0..255 before shifting, so an alpha of 300 becomes 255 and cannot
     * spill into the red bits.
     */
    private static int argb(int a, int r, int g, int b) {
        int alpha = Math.max(0, Math.min(255, a));
        return (alpha << 24)
                | (Math.max(0, Math.min(255, r)) << 16)
                | (Math.max(0, Math.min(255, g)) << 8)
                | Math.max(0, Math.min(255, b));
    }
}
