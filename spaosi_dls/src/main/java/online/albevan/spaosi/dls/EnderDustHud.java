/*
 * Draws the overlay for the effect's current state, each frame while it is active. render reads
 * strength, age and seed once, then draws five layers in order: tint, stars, tears, dust, and the
 * flash on top. Every position comes from noise keyed on the per-run seed plus an index and
 * channel. So each element keeps its place for the whole run, and only age-driven sine terms move
 * it. argb clamps all channels, so large strengths saturate instead of wrapping.
 */
package online.albevan.spaosi.dls;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_310;
import net.minecraft.class_332;

@Environment(EnvType.CLIENT)
public final class EnderDustHud {

    private EnderDustHud() {
    }

    public static void render(class_332 context) {
        if (!EnderDustEffect.isActive()) {
            return;
        }

        // Width and height come from the client's window object.
        class_310 client = class_310.method_1551();
        int width = client.method_22683().method_4486();
        int height = client.method_22683().method_4502();

        float strength = EnderDustEffect.renderStrength();
        int age = EnderDustEffect.ageTicks();
        long seed = EnderDustEffect.seed();

        // Order matters, because each fill draws over the ones before it.
        renderLocalNight(context, width, height, strength, age);
        renderStars(context, width, height, strength, seed, age);
        renderPortalTears(context, width, height, strength, seed, age);
        renderEnderDust(context, width, height, strength, seed, age);
        renderTeleportFlash(context, width, height, strength);
    }

    private static void renderLocalNight(class_332 context, int width, int height, float strength, int age) {
        // Breath ranges from 0.6 to 1.0, with a period of about 180 ticks. At strength 1 the
        // full-screen alpha is 70 to 92; at 2.15 it reaches about 197.
        float breath = 0.60F + 0.40F * (float) (Math.sin(age * 0.035D) * 0.5D + 0.5D);

        // Dark, breathing tint over the whole screen.
        context.method_25294(0, 0, width, height, argb((int) ((70.0F + 22.0F * breath) * strength), 5, 2, 16));

        // Purple tint over the upper half.
        context.method_25294(0, 0, width, height / 2, argb((int) ((46.0F + 18.0F * breath) * strength), 18, 5, 50));

        // Weaker purple tint over the lower half.
        context.method_25294(0, height / 2, width, height, argb((int) (28.0F * strength), 22, 0, 36));

        // Dark bands on the sides and top, like a vignette.
        int band = Math.max(20, width / 11);
        // The band is width/11 with a floor of 20. For example, width 440 gives 40 and width 200
        // gives 20.
        context.method_25294(0, 0, band, height, argb((int) (52.0F * strength), 0, 0, 8));
        context.method_25294(width - band, 0, width, height, argb((int) (52.0F * strength), 0, 0, 8));
        context.method_25294(0, 0, width, Math.max(18, height / 10), argb((int) (54.0F * strength), 0, 0, 8));
    }

    private static void renderStars(class_332 context, int width, int height, float strength, long seed, int age) {
        // There are 85 stars, each with its own phase, so they twinkle out of step.
        for (int i = 0; i < 85; i++) {
            double phase = noise(seed, i, 10) * Math.PI * 2.0D;

            // Starfield drifts slowly horizontally, giving it a living void feel.
            int x = (int) (noise(seed, i, 11) * width + Math.sin(age * 0.004D + phase) * 9.0D);
            // Stars are kept to the upper 72% of the screen. Horizontal sway is at most 9 px.
            int y = (int) (noise(seed, i, 12) * height * 0.72D);
            // Size is 1 or 2, because noise times 2 floors to 0 or 1.
            int size = 1 + (int) (noise(seed, i, 13) * 2.0D);

            // Alpha runs from 60 to 180, times strength.
            int alpha = (int) ((60.0D + 120.0D * (Math.sin(age * 0.05D + phase) * 0.5D + 0.5D)) * strength);
            // Every fifth index, 17 of the 85, gets the purple colour.
            int color = i % 5 == 0
                ? argb(alpha, 190, 120, 255)
                : argb(alpha, 215, 230, 255);

            context.method_25294(x, y, x + size, y + size, color);
        }
    }

    private static void renderPortalTears(class_332 context, int width, int height, float strength, long seed, int age) {
        for (int i = 0; i < 13; i++) {
            // Each tear runs on a 96-tick cycle, offset by 0 to 79 ticks, so the tears appear at
            // staggered times.
            int local = Math.floorMod(age + (int) (noise(seed, i, 20) * 80.0D), 96);

            // A tear is visible for local 0 to 42 and hidden for the other 53 ticks of its cycle.
            if (local > 42) {
                continue;
            }

            // The fade ramps up over 10 ticks, holds until 30, then falls to 0 at 42. Local 5
            // gives 0.5, 20 gives 1, and 36 gives 0.5.
            float fade = Math.min(1.0F, local / 10.0F) * (1.0F - Math.max(0.0F, (local - 30.0F) / 12.0F));
            double phase = noise(seed, i, 21) * Math.PI * 2.0D;

            // The base lies between 11% and 89% of the width, with a sway of up to 3.5% of the
            // width.
            int x = (int) ((noise(seed, i, 22) * 0.78D + 0.11D) * width
                + Math.sin(age * 0.022D + phase) * width * 0.035D);
            int y = (int) ((noise(seed, i, 23) * 0.66D + 0.13D) * height);
            // Length is 18 to 72 px and thickness is 2 to 5 px.
            int len = 18 + (int) (noise(seed, i, 24) * 55.0D);
            int thick = 2 + (int) (noise(seed, i, 25) * 4.0D);

            int alpha = (int) (145.0F * strength * fade);

            // Main corrupted tear.
            context.method_25294(x, y, x + thick, y + len, argb(alpha, 132, 52, 255));

            // Teal and pale shards beside the tear.
            context.method_25294(x + thick, y + len / 4, x + thick + 2, y + len, argb(alpha / 2, 40, 220, 185));
            context.method_25294(x - 2, y + len / 2, x, y + len, argb(alpha / 2, 220, 190, 255));
        }
    }

    private static void renderEnderDust(class_332 context, int width, int height, float strength, long seed, int age) {
        for (int i = 0; i < 38; i++) {
            double phase = noise(seed, i, 40) * Math.PI * 2.0D;
            // Each mote has its own speed and phase, so the motes drift independently.
            double orbit = Math.sin(age * (0.018D + noise(seed, i, 41) * 0.045D) + phase);
            double drift = Math.cos(age * (0.014D + noise(seed, i, 42) * 0.028D) + phase * 1.7D);

            // The orbit and drift offsets reach up to 5.5% of the width or height.
            int x = (int) ((noise(seed, i, 43) * 0.78D + 0.11D) * width + orbit * width * 0.055D);
            int y = (int) ((noise(seed, i, 44) * 0.74D + 0.10D) * height + drift * height * 0.055D);
            int size = 2 + (int) (noise(seed, i, 45) * 4.0D);

            // Alpha is 90 to 220 times strength; anything above 255 is clamped in argb.
            int alpha = (int) ((90.0D + 130.0D * noise(seed, i, 46)) * strength);

            context.method_25294(x, y, x + size, y + size, argb(alpha, 74, 250, 196));
            // A half-alpha fringe 2 px wide sits to the right of the mote, inset 1 px top and
            // bottom.
            context.method_25294(x + size, y + 1, x + size + 2, y + size - 1, argb(alpha / 2, 190, 92, 255));
        }
    }

    private static void renderTeleportFlash(class_332 context, int width, int height, float strength) {
        if (!EnderDustEffect.flash()) {
            return;
        }

        // At flash strength 0.75 and strength 1, the two overlays get alphas 71 and 37.
        float flash = EnderDustEffect.flashStrength() * strength;
        context.method_25294(0, 0, width, height, argb((int) (95.0F * flash), 120, 42, 255));
        context.method_25294(0, 0, width, height, argb((int) (50.0F * flash), 25, 255, 190));
    }

    // Deterministic hash of (seed, index, channel) mapped to [0, 1).
    private static double noise(long seed, int index, int channel) {
        long x = seed;
        // Index and channel are multiplied by odd constants and XORed into the seed, so each pair
        // gives its own input.
        x ^= (long) index * -7046029254386353131L;
        x ^= (long) channel * -4658895280553007687L;
        // Two xor-shift and multiply rounds spread the input across all bits.
        x = (x ^ (x >>> 30)) * -4658895280553007687L;
        x = (x ^ (x >>> 27)) * -7723592293110705685L;
        x ^= x >>> 31;
        // The top 53 bits are divided by 2^53, so the result is at least 0 and always below 1.
        return (double) ((x >>> 11) & 0x1F_FFFF_FFFF_FFFFL) / (double) 0x20_0000_0000_0000L;
    }

    private static int argb(int alphaValue, int redValue, int greenValue, int blueValue) {
        // Each channel is clamped to 0–255, so a negative or oversized alpha saturates instead of
        // spilling into the colour bits.
        int alpha = Math.max(0, Math.min(255, alphaValue));
        return (alpha << 24)
            | (Math.max(0, Math.min(255, redValue)) << 16)
            | (Math.max(0, Math.min(255, greenValue)) << 8)
            | Math.max(0, Math.min(255, blueValue));
    }
}
