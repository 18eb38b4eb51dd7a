/*
 * Draws a client-side screen overlay each frame from state read out of MushroomHazeEffect. render
 * first draws a timed coordinate "gift" screen that does not depend on the effect being active.
 * Then, only while the effect is active, it stacks fog, spores, lag bands, a silhouette, floating
 * words, tiny animals, hotbar mushrooms, a heartbeat pulse, a panic flash, a flight-break
 * darkening and a coordinate line, in that order, so later layers paint over earlier ones.
 * Positions come from noise, a stateless hash of seed, lane and slot, so the same seed and age
 * give the same picture without stored state. Fades use smoothstep over progress fractions built
 * from remaining and total ticks, and argb clamps every channel to 0..255, so overshooting
 * formulas saturate instead of wrapping.
 */
package online.albevan.spaosi.dls;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_310;
import net.minecraft.class_332;

@Environment(EnvType.CLIENT)
public final class MushroomHazeHud {
    /**
     * Pool for the floating words; each lane picks its entry with noise slot 32, and every third
     * lane replaces the word with fake coordinates.
     */
    private static final String[] WORDS = {
        "гриб", "овца", "молчит", "не туда", "мяу?", "копыта", "трава дышит", "хрю",
        "где север", "тихо", "шляпка", "не моргай"
    };

    /**
     * Holds only static drawing helpers, so it is never instantiated.
     */
    private MushroomHazeHud() {
    }

    public static void render(class_332 context) {
        class_310 client = class_310.method_1551();
        int width = client.method_22683().method_4486();
        int height = client.method_22683().method_4502();

        // The gift screen is drawn before the active check, so it can still show after the haze
        // itself has ended.
        renderS1Gift(context, width, height, client);

        if (!MushroomHazeEffect.isActive()) {
            return;
        }

        float strength = MushroomHazeEffect.renderStrength();
        int age = MushroomHazeEffect.ageTicks();
        long seed = MushroomHazeEffect.seed();
        renderWarmFog(context, width, height, strength, age);
        renderMushroomSpores(context, width, height, strength, seed, age);
        renderFakeLag(context, width, height, strength, seed, age);
        renderSilhouette(context, width, height, strength, age);
        // Words get 45% of the haze strength, so they stay fainter than the other layers.
        renderRandomWords(context, width, height, strength * 0.45F, seed, age, client);
        renderTinyAnimals(context, width, height, strength, seed, age);
        renderHotbarMushrooms(context, width, height, strength, seed, age);
        renderHeartbeat(context, width, height, strength, age);
        renderPanicFlash(context, width, height, strength, seed, age);
        renderWithdrawalFlightBreak(context, width, height, strength);
        renderS1Coordinate(context, width, height, strength, age, client);
    }

    /**
     * Draws a darkened screen with red top and bottom bands, a jittering three-layer coordinate
     * line and a wrapped caption. All of it is scaled by one fade that rises over the first 18% of
     * the timer and falls over the last 26%.
     */
    private static void renderS1Gift(class_332 context, int width, int height, class_310 client) {
        String coord = MushroomHazeEffect.s1GiftLine();
        int ticks = MushroomHazeEffect.s1GiftTicks();
        int totalTicks = MushroomHazeEffect.s1GiftTotalTicks();
        if (coord == null || coord.isBlank() || ticks <= 0 || totalTicks <= 0 || client == null || client.field_1772 == null) {
            return;
        }

        // Progress runs from 0 when ticks equals totalTicks up toward 1 as ticks reaches 1. For
        // example, total 100 and ticks 50 gives progress 0.5, fade 1.0 and darkness 190.
        float progress = 1.0F - (float) ticks / Math.max(1, totalTicks);
        float fadeIn = smoothstep(0.0F, 0.18F, progress);
        float fadeOut = 1.0F - smoothstep(0.74F, 1.0F, progress);
        float fade = fadeIn * fadeOut;
        int age = MushroomHazeEffect.s1GiftAgeTicks();
        long giftSeed = MushroomHazeEffect.s1GiftSeed();
        int darkness = (int) (190.0F * fade);
        context.method_25294(0, 0, width, height, argb(darkness, 0, 0, 0));

        // Band height is a ninth of the screen but at least 18 px; a 270 px tall screen gives 30.
        int band = Math.max(18, height / 9);
        context.method_25294(0, 0, width, band, argb((int) (120.0F * fade), 45, 0, 0));
        context.method_25294(0, height - band, width, height, argb((int) (110.0F * fade), 45, 0, 0));

        int coordAlpha = (int) (255.0F * fade);
        int coordX = width / 2 - client.field_1772.method_1727(coord) / 2;
        int coordY = height / 2 - 24;
        // The sine keeps the horizontal jitter in -2..2 px. The low 8 bits of the gift seed shift
        // its phase, and jitterY toggles between 0 and 1 every 4 ticks.
        int jitterX = (int) Math.round(Math.sin(age * 0.63 + (giftSeed & 0xFFL)) * 2.0);
        int jitterY = age / 4 % 2 == 0 ? 0 : 1;
        // Three passes, dim dark red shifted right, mid red shifted left, then bright red on top,
        // give a split-colour look; the bright pass must be drawn last to stay in front.
        context.method_51433(client.field_1772, coord, coordX + jitterX + 3, coordY + jitterY, argb(coordAlpha / 3, 80, 0, 0), false);
        context.method_51433(client.field_1772, coord, coordX + jitterX - 2, coordY + jitterY, argb(coordAlpha / 2, 170, 0, 0), false);
        context.method_51433(client.field_1772, coord, coordX + jitterX, coordY + jitterY, argb(coordAlpha, 255, 34, 34), false);

        String message = "Кто-то оставил тебе только эти цифры. Остальные части знают другие, и их голоса почему-то кажутся знакомыми.";
        // The caption wraps to the screen width minus 90 px, but never narrower than 120 px, and
        // starts 28 px below the coordinate.
        drawCenteredWrapped(context, client, message, width / 2, coordY + 28, Math.max(120, width - 90), argb((int) (215.0F * fade), 210, 34, 34));
    }

    /**
     * Greedy word wrap: each word is added to the current line until the candidate would exceed
     * maxWidth, then the line is drawn centred and y moves down 11 px. Because the width test
     * needs a non-empty line, a single word wider than maxWidth is still placed on its own line.
     * Splitting on whitespace runs collapses them into single spaces.
     */
    private static void drawCenteredWrapped(class_332 context, class_310 client, String text, int centerX, int startY, int maxWidth, int color) {
        if (text == null || text.isBlank() || client == null || client.field_1772 == null) {
            return;
        }

        String[] words = text.split("\\s+");
        StringBuilder line = new StringBuilder();
        int y = startY;
        for (String word : words) {
            String candidate = line.isEmpty() ? word : line + " " + word;
            if (!line.isEmpty() && client.field_1772.method_1727(candidate) > maxWidth) {
                drawCentered(context, client, line.toString(), centerX, y, color);
                y += 11;
                line.setLength(0);
                line.append(word);
            } else {
                line.setLength(0);
                line.append(candidate);
            }
        }
        // Flushes the last partial line, which the loop never draws itself.
        if (!line.isEmpty()) {
            drawCentered(context, client, line.toString(), centerX, y, color);
        }
    }

    /**
     * Draws a black shadow at alpha 130, offset one pixel down and right, under the text, which is
     * centred using its measured width.
     */
    private static void drawCentered(class_332 context, class_310 client, String text, int centerX, int y, int color) {
        int x = centerX - client.field_1772.method_1727(text) / 2;
        context.method_51433(client.field_1772, text, x + 1, y + 1, argb(130, 0, 0, 0), false);
        context.method_51433(client.field_1772, text, x, y, color, false);
    }

    /**
     * Has two modes. A trip coordinate line, when present, wins and returns early. Otherwise a
     * single axis and value are shown at a seed-chosen spot. A persistent trip line skips the fade
     * and stays at full alpha.
     */
    private static void renderS1Coordinate(class_332 context, int width, int height, float strength, int age, class_310 client) {
        String line = MushroomHazeEffect.s1TripCoordinateLine();
        int ticks = MushroomHazeEffect.s1TripCoordinateTicks();
        int totalTicks = MushroomHazeEffect.s1TripCoordinateTotalTicks();
        if (line != null && !line.isBlank() && ticks > 0 && totalTicks > 0 && client != null && client.field_1772 != null) {
            boolean persistent = MushroomHazeEffect.s1TripCoordinatePersistent();
            float progress = 1.0F - (float) ticks / Math.max(1, totalTicks);
            float fade = persistent ? 1.0F : smoothstep(0.0F, 0.10F, progress) * (1.0F - smoothstep(0.88F, 1.0F, progress));
            int alpha = (int) (255.0F * fade);
            // Alpha at 6 or below is close to invisible, so nothing is drawn.
            if (alpha <= 6) {
                return;
            }

            long coordSeed = MushroomHazeEffect.s1TripCoordinateSeed();
            int x = width / 2 - client.field_1772.method_1727(line) / 2;
            // The line sits at 30% of the screen height, but never higher than 22 px from the top;
            // the band behind it is clipped to the screen.
            int y = Math.max(22, (int) (height * 0.30));
            int jitterX = (int) Math.round(Math.sin(age * 0.62 + (coordSeed & 0xFFL)) * 3.0);
            int jitterY = age / 3 % 2 == 0 ? 0 : 1;
            int bandTop = Math.max(0, y - 13);
            int bandBottom = Math.min(height, y + 18);
            context.method_25294(0, bandTop, width, bandBottom, argb((int) (75.0F * fade), 18, 0, 0));
            context.method_51433(client.field_1772, line, x + jitterX + 3, y + jitterY, argb(alpha / 3, 80, 0, 0), false);
            context.method_51433(client.field_1772, line, x + jitterX - 2, y + jitterY, argb(alpha / 2, 180, 0, 0), false);
            context.method_51433(client.field_1772, line, x + jitterX, y + jitterY, argb(alpha, 255, 28, 28), false);
            return;
        }

        String axis = MushroomHazeEffect.coordinateAxis();
        int singleTicks = MushroomHazeEffect.coordinateTicks();
        int singleTotalTicks = MushroomHazeEffect.coordinateTotalTicks();
        if (axis == null || axis.isBlank() || singleTicks <= 0 || singleTotalTicks <= 0 || client == null || client.field_1772 == null) {
            return;
        }

        float progress = 1.0F - (float) singleTicks / Math.max(1, singleTotalTicks);
        float fade = smoothstep(0.0F, 0.15F, progress) * (1.0F - smoothstep(0.76F, 1.0F, progress));
        // Strength lifts alpha through 0.78 + 0.18·strength, capped at 1; strength 1 gives 0.96 of
        // the fade.
        int alpha = (int) (255.0F * fade * Math.min(1.0F, 0.78F + strength * 0.18F));
        if (alpha <= 6) {
            return;
        }

        String text = axis + ": " + MushroomHazeEffect.coordinateValue();
        long coordSeed = MushroomHazeEffect.coordinateSeed();
        // The fixed slots make the spot constant for one coordinate seed: x falls in 16%..74% of
        // the width and y in 18%..64% of the height.
        int x = (int) ((0.16 + noise(coordSeed, 91, 1) * 0.58) * width);
        int y = (int) ((0.18 + noise(coordSeed, 91, 2) * 0.46) * height);
        int jitterX = (int) Math.round(Math.sin(age * 0.77 + (coordSeed & 0xFFL)) * 2.0);
        int jitterY = age / 3 % 2 == 0 ? 0 : 1;
        context.method_51433(client.field_1772, text, x + jitterX + 2, y + jitterY, argb(alpha / 3, 80, 0, 0), false);
        // The middle red layer shows only in one 4-tick window out of every three, which makes it
        // flicker.
        if (age / 4 % 3 == 0) {
            context.method_51433(client.field_1772, text, x + jitterX - 2, y + jitterY, argb(alpha / 2, 190, 0, 0), false);
        }
        context.method_51433(client.field_1772, text, x + jitterX, y + jitterY, argb(alpha, 255, 32, 32), false);
    }

    /**
     * Darkens the whole screen green-black, with heavier bars top and bottom, scaled by stage,
     * strength and flash. For example, stage 2, strength 1 and flash 0.5 give (70+36)·0.5 = 53.
     * The bars add 22, and argb clamps the result.
     */
    private static void renderWithdrawalFlightBreak(class_332 context, int width, int height, float strength) {
        float flash = MushroomHazeEffect.flightBreakStrength();
        if (flash <= 0.01F) {
            return;
        }
        int alpha = (int) ((70 + MushroomHazeEffect.stage() * 18) * strength * flash);
        context.method_25294(0, 0, width, height, argb(alpha, 18, 28, 16));
        int cut = Math.max(10, height / 9);
        context.method_25294(0, 0, width, cut, argb(alpha + 22, 4, 6, 4));
        context.method_25294(0, height - cut, width, height, argb(alpha + 22, 4, 6, 4));
    }

    /**
     * breath maps the sine to 0..1 and then to 0.55..1.0, cycling about every 180 ticks. At stage
     * 0, strength 1 and breath 1, fog alpha is 31.
     */
    private static void renderWarmFog(class_332 context, int width, int height, float strength, int age) {
        float breath = 0.55F + 0.45F * (float) (Math.sin(age * 0.035) * 0.5 + 0.5);
        int stage = MushroomHazeEffect.stage();
        int fog = (int) ((18 + stage * 8 + 13.0F * breath) * strength);
        int grey = (int) ((10 + stage * 5 + 8.0F * breath) * strength);
        context.method_25294(0, 0, width, height, argb(fog, 54, 83, 58));
        context.method_25294(0, 0, width, height / 2, argb(grey, 75, 78, 68));

        int edge = (int) ((38 + stage * 14 + 18.0F * breath) * strength);
        // The border band is an eighth of the smaller dimension, at least 18 px. The four
        // rectangles overlap at the corners, so the corners come out darker.
        int band = Math.max(18, Math.min(width, height) / 8);
        context.method_25294(0, 0, width, band, argb(edge, 18, 31, 22));
        context.method_25294(0, height - band, width, height, argb(edge, 18, 31, 22));
        context.method_25294(0, 0, band, height, argb(edge, 18, 31, 22));
        context.method_25294(width - band, 0, width, height, argb(edge, 18, 31, 22));
    }

    /**
     * Draws 28 spore squares. Noise slots 10..17 of each lane fix its phase, speed, column, start
     * height, size (2..6 px), alpha and colour. The x position sways by ±3.5% of the width, and y
     * drifts downward, then wraps back to the top through the mod 1.0.
     */
    private static void renderMushroomSpores(class_332 context, int width, int height, float strength, long seed, int age) {
        int count = 28;
        for (int i = 0; i < count; i++) {
            double phase = noise(seed, i, 10) * Math.PI * 2.0;
            double speed = 0.011 + noise(seed, i, 11) * 0.022;
            int x = (int) ((noise(seed, i, 12) * 0.88 + 0.06) * width + Math.sin(age * speed + phase) * width * 0.035);
            int y = (int) (((noise(seed, i, 13) + age * speed * 0.38) % 1.0) * height);
            int size = 2 + (int) (noise(seed, i, 14) * 5.0);
            int alpha = (int) ((70.0 + 100.0 * noise(seed, i, 15)) * strength);
            int red = 82 + (int) (noise(seed, i, 16) * 54.0);
            int green = 118 + (int) (noise(seed, i, 17) * 78.0);
            context.method_25294(x, y, x + size, y + size, argb(alpha, red, green, 84));
            context.method_25294(x - 1, y - 1, x + size + 1, y, argb(alpha / 3, 160, 190, 125));
        }
    }

    /**
     * The pulse is driven by lag ticks, ramping over 24, whenever lag is positive. Otherwise it
     * uses glitch ticks, ramping over 18 and scaled to 65%. The full-screen tint shifts left or
     * right every 3 ticks by width/180, at least 2 px.
     */
    private static void renderFakeLag(class_332 context, int width, int height, float strength, long seed, int age) {
        int lag = MushroomHazeEffect.fakeLagTicks();
        int glitch = MushroomHazeEffect.glitchTicks();
        if (lag <= 0 && glitch <= 0) {
            return;
        }

        float pulse = lag > 0 ? Math.min(1.0F, lag / 24.0F) : Math.min(1.0F, glitch / 18.0F) * 0.65F;
        int alpha = (int) ((36 + MushroomHazeEffect.stage() * 12) * strength * pulse);
        int offset = (age / 3 % 2 == 0 ? 1 : -1) * Math.max(2, width / 180);
        context.method_25294(offset, 0, width + offset, height, argb(alpha, 18, 42, 24));

        // There are 4 + stage streaks. Their rows re-roll every 4 ticks and their shifts every 5
        // ticks because age feeds the slot. Clamping means a positive dx pulls in the left edge
        // and a negative dx pulls in the right edge.
        int bands = 4 + MushroomHazeEffect.stage();
        for (int i = 0; i < bands; i++) {
            int y = (int) ((noise(seed, i, 600 + age / 4) * 0.94 + 0.03) * height);
            int h = 1 + (int) (noise(seed, i, 610) * 4.0);
            int dx = (int) ((noise(seed, i, 620 + age / 5) - 0.5) * width * 0.09);
            context.method_25294(Math.max(0, dx), y, Math.min(width, width + dx), y + h, argb((int) (95.0F * strength * pulse), 105, 145, 94));
        }
    }

    /**
     * Dispatches on the illusion type after deriving shared progress and fade, with fade rising
     * over the first 16% and falling over the last 16%. For a player copy with no name, it falls
     * back to the local player's display name, or an empty string.
     */
    private static void renderWorldIllusion(class_332 context, int width, int height, float strength, long seed, int age, class_310 client) {
        int type = MushroomHazeEffect.illusionType();
        int ticks = MushroomHazeEffect.illusionTicks();
        int total = MushroomHazeEffect.illusionTotalTicks();
        if (type == MushroomHazeEffect.ILLUSION_NONE || ticks <= 0 || total <= 0) {
            return;
        }

        float progress = 1.0F - (float) ticks / total;
        float fade = smoothstep(0.0F, 0.16F, progress) * (1.0F - smoothstep(0.84F, 1.0F, progress));
        float side = MushroomHazeEffect.illusionSide();
        float depth = MushroomHazeEffect.illusionDepth();

        switch (type) {
            case MushroomHazeEffect.ILLUSION_FAKE_LAG -> renderLagDouble(context, width, height, strength, seed, age, progress, fade);
            case MushroomHazeEffect.ILLUSION_FAKE_PLAYER -> renderFakePlayer(context, width, height, strength, age, progress, fade, side, false, "???");
            case MushroomHazeEffect.ILLUSION_PLAYER_COPY -> {
                String name = MushroomHazeEffect.illusionName();
                if ((name == null || name.isBlank()) && client != null && client.field_1724 != null) {
                    name = client.field_1724.method_5477().getString();
                }
                renderFakePlayer(context, width, height, strength, age, progress, fade, side, true, name == null ? "" : name);
            }
            case MushroomHazeEffect.ILLUSION_COW_CHARGE -> renderChargingCow(context, width, height, strength, seed, age, progress, fade, side, depth);
            default -> {
            }
        }
    }

    /**
     * rush goes from 0 to 1 between progress 0.10 and 0.88. As it grows, the cow slides from a
     * side offset of up to 34%..50% of the width toward the centre, drops from 67% to 77% of the
     * height, and grows. For example, on a 400×240 screen the scale s goes from 6 at rush 0 to 27
     * at rush 1.
     */
    private static void renderChargingCow(class_332 context, int width, int height, float strength, long seed, int age, float progress, float fade, float side, float depth) {
        float rush = smoothstep(0.10F, 0.88F, progress);
        int centerX = width / 2 + (int) (side * (1.0F - rush) * width * (0.34F + depth * 0.16F));
        int groundY = (int) (height * (0.67F + rush * 0.10F));
        int s = Math.max(2, (int) (Math.min(width, height) * (0.026F + rush * 0.090F)));
        int alpha = (int) ((120.0F + rush * 120.0F) * strength * fade);
        int shadow = argb((int) (125.0F * strength * fade), 0, 0, 0);
        int dark = argb(alpha, 13, 15, 12);
        int hide = argb(alpha / 2, 55, 74, 48);
        int eye = argb((int) (210.0F * strength * fade), 205, 245, 160);

        context.method_25294(0, 0, width, height, argb((int) (50.0F * strength * fade * rush), 0, 0, 0));
        context.method_25294(centerX - 8 * s, groundY + 8 * s, centerX + 9 * s, groundY + 12 * s, shadow);
        context.method_25294(centerX - 10 * s, groundY - 8 * s, centerX + 10 * s, groundY + 8 * s, hide);
        context.method_25294(centerX - 8 * s, groundY - 6 * s, centerX + 8 * s, groundY + 7 * s, dark);
        context.method_25294(centerX + 4 * s, groundY - 13 * s, centerX + 13 * s, groundY - 4 * s, dark);
        context.method_25294(centerX + 5 * s, groundY - 15 * s, centerX + 8 * s, groundY - 13 * s, dark);
        context.method_25294(centerX + 10 * s, groundY - 15 * s, centerX + 13 * s, groundY - 13 * s, dark);
        context.method_25294(centerX + 8 * s, groundY - 10 * s, centerX + 9 * s, groundY - 9 * s, eye);
        context.method_25294(centerX + 12 * s, groundY - 10 * s, centerX + 13 * s, groundY - 9 * s, eye);

        // Front and back legs swap lengths every 3 ticks to fake a gallop.
        int legPhase = age / 3 % 2 == 0 ? 1 : -1;
        context.method_25294(centerX - 6 * s, groundY + 6 * s, centerX - 3 * s, groundY + (16 + legPhase) * s, dark);
        context.method_25294(centerX + 3 * s, groundY + 6 * s, centerX + 6 * s, groundY + (16 - legPhase) * s, dark);
        context.method_25294(centerX - 1 * s, groundY + 6 * s, centerX + 2 * s, groundY + 15 * s, dark);

        // A final darkening ramps from 0 at rush 0.78 to full at rush 1.0.
        if (rush > 0.78F) {
            context.method_25294(0, 0, width, height, argb((int) (70.0F * strength * fade * (rush - 0.78F) / 0.22F), 8, 12, 7));
        }
    }

    /**
     * A plain fake player steps inward by up to 0.35 over the first 75% of progress. A copy sways
     * between 0.25 and 0.65 and is drawn as three stacked layers. The layers go back to front (i =
     * 2, 1, 0), each echo shifted sideways and down with alpha reduced by 55 per step, floored at
     * 35. Eyes and the name are drawn once, at the base position.
     */
    private static void renderFakePlayer(class_332 context, int width, int height, float strength, int age, float progress, float fade, float side, boolean copy, String name) {
        float approach = copy ? 0.45F + 0.20F * (float) Math.sin(age * 0.08) : smoothstep(0.0F, 0.75F, progress) * 0.35F;
        int baseX = width / 2 + (int) (side * width * (0.28F - approach * 0.12F));
        int baseY = (int) (height * 0.58F + Math.sin(age * 0.07) * 5.0);
        int s = Math.max(2, Math.min(width, height) / (copy ? 75 : 88));
        int alpha = (int) ((copy ? 185 : 155) * strength * fade);
        int haze = argb(alpha / 3, 71, 105, 72);
        int body = argb(alpha, copy ? 35 : 4, copy ? 55 : 6, copy ? 38 : 5);
        int eye = argb(Math.min(230, alpha + 30), 175, 230, 150);

        for (int i = copy ? 2 : 0; i >= 0; i--) {
            int dx = copy ? i * (side < 0.0F ? 5 : -5) * s : 0;
            int dy = copy ? i * 2 * s : 0;
            int layerAlpha = copy ? Math.max(35, alpha - i * 55) : alpha;
            int c = argb(layerAlpha, copy ? 30 : 4, copy ? 48 : 6, copy ? 34 : 5);
            context.method_25294(baseX + dx - 9 * s, baseY + dy - 25 * s, baseX + dx + 9 * s, baseY + dy + 28 * s, haze);
            context.method_25294(baseX + dx - 5 * s, baseY + dy - 24 * s, baseX + dx + 5 * s, baseY + dy - 14 * s, c);
            context.method_25294(baseX + dx - 7 * s, baseY + dy - 14 * s, baseX + dx + 7 * s, baseY + dy + 12 * s, c);
            context.method_25294(baseX + dx - 11 * s, baseY + dy - 10 * s, baseX + dx - 7 * s, baseY + dy + 8 * s, c);
            context.method_25294(baseX + dx + 7 * s, baseY + dy - 10 * s, baseX + dx + 11 * s, baseY + dy + 8 * s, c);
            context.method_25294(baseX + dx - 6 * s, baseY + dy + 12 * s, baseX + dx - 2 * s, baseY + dy + 31 * s, c);
            context.method_25294(baseX + dx + 2 * s, baseY + dy + 12 * s, baseX + dx + 6 * s, baseY + dy + 31 * s, c);
        }

        context.method_25294(baseX - 3 * s, baseY - 20 * s, baseX - 2 * s, baseY - 19 * s, eye);
        context.method_25294(baseX + 2 * s, baseY - 20 * s, baseX + 3 * s, baseY - 19 * s, eye);

        if (copy && name != null && !name.isBlank()) {
            class_310 client = class_310.method_1551();
            if (client != null && client.field_1772 != null) {
                int textAlpha = (int) (150.0F * strength * fade);
                context.method_51433(client.field_1772, name, baseX - client.field_1772.method_1727(name) / 2, baseY - 39 * s, argb(textAlpha, 130, 170, 120), false);
            }
        }
    }

    /**
     * Draws 3 + stage translucent bars with dark underlines. Multiplying by (width - w) keeps each
     * bar inside the screen. Columns re-roll every 3 ticks and rows every 2 ticks, so the bars
     * jump around.
     */
    private static void renderLagDouble(class_332 context, int width, int height, float strength, long seed, int age, float progress, float fade) {
        int count = 3 + MushroomHazeEffect.stage();
        for (int i = 0; i < count; i++) {
            int w = (int) (width * (0.10 + noise(seed, i, 700) * 0.22));
            int h = 3 + (int) (noise(seed, i, 701) * 14.0);
            int x = (int) (noise(seed, i, 702 + age / 3) * (width - w));
            int y = (int) (noise(seed, i, 703 + age / 2) * height);
            int alpha = (int) (95.0F * strength * fade);
            context.method_25294(x, y, x + w, y + h, argb(alpha, 98, 136, 91));
            context.method_25294(Math.max(0, x - 8), y + h, Math.min(width, x + w + 10), y + h + 1, argb(alpha / 2, 0, 0, 0));
        }
    }

    private static void renderSilhouette(class_332 context, int width, int height, float strength, int age) {
        int ticks = MushroomHazeEffect.silhouetteTicks();
        if (ticks <= 0) {
            return;
        }

        // The first factor fades out over the final 12 ticks. The second starts at 0.35 when ticks
        // is 48 and reaches 1 by about tick 41. For example, ticks 44 gives 1 · 0.75.
        float fade = Math.min(1.0F, ticks / 12.0F) * Math.max(0.0F, Math.min(1.0F, (48 - ticks) / 10.0F + 0.35F));
        int alpha = (int) ((MushroomHazeEffect.badTrip() ? 215 : 155) * strength * fade);
        int side = MushroomHazeEffect.silhouetteSide() < 0.0F ? -1 : 1;
        // The figure stands an eighth of the width in from the chosen edge and bobs by a few
        // pixels on both axes.
        int baseX = side < 0 ? width / 8 : width - width / 8;
        baseX += (int) (Math.sin(age * 0.17) * 7.0);
        int baseY = height / 2 + (int) (Math.cos(age * 0.09) * 8.0);
        int s = Math.max(2, Math.min(width, height) / 95);
        int color = argb(alpha, 5, 7, 6);
        int haze = argb(alpha / 3, 70, 105, 72);

        context.method_25294(baseX - 11 * s, baseY - 22 * s, baseX + 11 * s, baseY + 26 * s, haze);
        context.method_25294(baseX - 5 * s, baseY - 21 * s, baseX + 5 * s, baseY - 11 * s, color);
        context.method_25294(baseX - 7 * s, baseY - 11 * s, baseX + 7 * s, baseY + 12 * s, color);
        context.method_25294(baseX - 12 * s, baseY - 7 * s, baseX - 7 * s, baseY + 9 * s, color);
        context.method_25294(baseX + 7 * s, baseY - 7 * s, baseX + 12 * s, baseY + 9 * s, color);
        context.method_25294(baseX - 6 * s, baseY + 12 * s, baseX - 2 * s, baseY + 29 * s, color);
        context.method_25294(baseX + 2 * s, baseY + 12 * s, baseX + 6 * s, baseY + 29 * s, color);
    }

    /**
     * Each lane repeats on its own period of 70..139 ticks with a seeded offset. It is visible
     * only for the first 24 ticks of each cycle, or 42 during a word burst, fading in over 8 ticks
     * and out over the last 10. floorMod keeps local non-negative.
     */
    private static void renderRandomWords(class_332 context, int width, int height, float strength, long seed, int age, class_310 client) {
        if (client.field_1772 == null) {
            return;
        }

        int burst = MushroomHazeEffect.wordBurstTicks();
        int count = burst > 0 ? 8 : 4;
        for (int i = 0; i < count; i++) {
            int period = 70 + (int) (noise(seed, i, 30) * 70.0);
            int local = Math.floorMod(age + (int) (noise(seed, i, 31) * period), period);
            int visible = burst > 0 ? 42 : 24;
            if (local > visible) {
                continue;
            }
            float fade = smoothstep(0.0F, 8.0F, local) * (1.0F - smoothstep(visible - 10.0F, visible, local));
            String text = WORDS[(int) (noise(seed, i, 32) * WORDS.length) % WORDS.length];
            // Lanes 0, 3 and 6 show fake coordinates instead of a word: x and z in -4500..4500, y
            // in -120..120.
            if (i % 3 == 0) {
                int cx = (int) (noise(seed, i, 33) * 9000.0 - 4500.0);
                int cy = (int) (noise(seed, i, 34) * 240.0 - 120.0);
                int cz = (int) (noise(seed, i, 35) * 9000.0 - 4500.0);
                text = "x=" + cx + " y=" + cy + " z=" + cz;
            }
            int x = (int) ((noise(seed, i, 36) * 0.82 + 0.06) * width);
            int y = (int) ((noise(seed, i, 37) * 0.70 + 0.10) * height);
            int wobble = (int) (Math.sin(age * 0.07 + i) * 6.0);
            int alpha = (int) ((110.0 + 80.0 * noise(seed, i, 38)) * strength * fade);
            int color = argb(alpha, 178, 210, 155);
            context.method_51433(client.field_1772, text, x + wobble, y, color, false);
        }
    }

    /**
     * Uses the same cycling scheme as the words, with periods of 88..167 ticks. Lane i % 3 picks
     * sheep, pig or chicken, so with only two lanes no chicken appears. Sprite scale is 2..4.
     */
    private static void renderTinyAnimals(class_332 context, int width, int height, float strength, long seed, int age) {
        int count = MushroomHazeEffect.animalBurstTicks() > 0 ? 5 : 2;
        for (int i = 0; i < count; i++) {
            int period = 88 + (int) (noise(seed, i, 50) * 80.0);
            int local = Math.floorMod(age + (int) (noise(seed, i, 51) * period), period);
            int visible = MushroomHazeEffect.animalBurstTicks() > 0 ? 46 : 24;
            if (local > visible) {
                continue;
            }
            float fade = smoothstep(0.0F, 8.0F, local) * (1.0F - smoothstep(visible - 10.0F, visible, local));
            int s = 2 + (int) (noise(seed, i, 52) * 3.0);
            int x = (int) ((noise(seed, i, 53) * 0.78 + 0.10) * width);
            int y = (int) ((noise(seed, i, 54) * 0.52 + 0.30) * height);
            x += (int) (Math.sin(age * 0.05 + i) * 10.0);
            int alpha = (int) (170.0F * strength * fade);

            if (i % 3 == 0) {
                drawTinySheep(context, x, y, s, alpha);
            } else if (i % 3 == 1) {
                drawTinyPig(context, x, y, s, alpha);
            } else {
                drawTinyChicken(context, x, y, s, alpha);
            }
        }
    }

    /**
     * Lays nine 20 px slots centred at the screen bottom. Each slot gets a mushroom with about 56%
     * chance, re-rolled every 6 ticks, and alpha fades out over the last 22 ticks.
     */
    private static void renderHotbarMushrooms(class_332 context, int width, int height, float strength, long seed, int age) {
        if (MushroomHazeEffect.inventoryMushroomTicks() <= 0) {
            return;
        }

        int slotSize = 20;
        int hotbarWidth = slotSize * 9;
        int startX = width / 2 - hotbarWidth / 2 + 1;
        int y = height - 21;
        int alpha = (int) (200.0F * strength * Math.min(1.0F, MushroomHazeEffect.inventoryMushroomTicks() / 22.0F));
        for (int i = 0; i < 9; i++) {
            if (noise(seed, i, age / 6 + 80) < 0.56) {
                drawSmallMushroom(context, startX + i * slotSize + 5, y + 4, 2, alpha);
            }
        }
    }

    private static void renderHeartbeat(class_332 context, int width, int height, float strength, int age) {
        // Raising the 0..1 sine to the sixth power keeps it near zero most of the time, with short
        // sharp peaks about every 39 ticks.
        float beat = (float) Math.pow(Math.sin(age * 0.16) * 0.5 + 0.5, 6.0);
        int alpha = (int) ((30 + MushroomHazeEffect.stage() * 8) * strength * beat);
        context.method_25294(0, 0, width, height, argb(alpha, 25, 52, 31));
    }

    private static void renderPanicFlash(class_332 context, int width, int height, float strength, long seed, int age) {
        if (MushroomHazeEffect.panicTicks() <= 0) {
            return;
        }
        // Panic fades out over its last 20 ticks. The sine makes the size s vary between 5 and 9,
        // so the dark head-and-body shape at the centre pulses.
        float panic = Math.min(1.0F, MushroomHazeEffect.panicTicks() / 20.0F);
        context.method_25294(0, 0, width, height, argb((int) (82.0F * strength * panic), 4, 8, 6));
        int s = 7 + (int) (Math.sin(age * 0.20) * 2.0);
        int x = width / 2;
        int y = height / 2;
        int alpha = (int) (210.0F * strength * panic);
        context.method_25294(x - 5 * s, y - 18 * s, x + 5 * s, y - 8 * s, argb(alpha, 3, 4, 3));
        context.method_25294(x - 8 * s, y - 8 * s, x + 8 * s, y + 16 * s, argb(alpha, 3, 4, 3));
    }

    /**
     * Builds a 9s × 11s mushroom from cap, stem and dot rectangles; the hotbar uses s = 2, giving
     * 18 × 22 px.
     */
    private static void drawSmallMushroom(class_332 context, int x, int y, int s, int alpha) {
        int cap = argb(alpha, 172, 45, 42);
        int cap2 = argb(alpha, 210, 78, 62);
        int stem = argb(alpha, 235, 216, 170);
        int dot = argb(alpha, 255, 238, 210);
        context.method_25294(x, y + 3 * s, x + 9 * s, y + 7 * s, cap);
        context.method_25294(x + 2 * s, y, x + 7 * s, y + 4 * s, cap2);
        context.method_25294(x + 4 * s, y + 6 * s, x + 6 * s, y + 11 * s, stem);
        context.method_25294(x + 2 * s, y + 3 * s, x + 3 * s, y + 4 * s, dot);
        context.method_25294(x + 6 * s, y + 2 * s, x + 7 * s, y + 3 * s, dot);
    }

    /**
     * About 19s wide and 16s tall. The shadow sits under the wool, and the face and legs overlap
     * its right side and bottom.
     */
    private static void drawTinySheep(class_332 context, int x, int y, int s, int alpha) {
        int wool = argb(alpha, 232, 232, 218);
        int shadow = argb(alpha, 135, 130, 115);
        int face = argb(alpha, 55, 46, 40);
        int eye = argb(alpha, 255, 245, 210);
        context.method_25294(x, y + 4 * s, x + 16 * s, y + 12 * s, shadow);
        context.method_25294(x + 1 * s, y + 2 * s, x + 15 * s, y + 11 * s, wool);
        context.method_25294(x + 12 * s, y + 5 * s, x + 19 * s, y + 12 * s, face);
        context.method_25294(x + 14 * s, y + 7 * s, x + 15 * s, y + 8 * s, eye);
        context.method_25294(x + 3 * s, y + 11 * s, x + 5 * s, y + 16 * s, face);
        context.method_25294(x + 11 * s, y + 11 * s, x + 13 * s, y + 16 * s, face);
    }

    /**
     * About 21s wide and 17s tall: a body, a head block with a darker snout, and two legs.
     */
    private static void drawTinyPig(class_332 context, int x, int y, int s, int alpha) {
        int body = argb(alpha, 234, 128, 154);
        int dark = argb(alpha, 170, 74, 102);
        int eye = argb(alpha, 30, 14, 18);
        context.method_25294(x, y + 4 * s, x + 17 * s, y + 13 * s, body);
        context.method_25294(x + 12 * s, y + 2 * s, x + 21 * s, y + 10 * s, body);
        context.method_25294(x + 14 * s, y + 8 * s, x + 21 * s, y + 12 * s, dark);
        context.method_25294(x + 15 * s, y + 5 * s, x + 16 * s, y + 6 * s, eye);
        context.method_25294(x + 3 * s, y + 13 * s, x + 5 * s, y + 17 * s, dark);
        context.method_25294(x + 12 * s, y + 13 * s, x + 14 * s, y + 17 * s, dark);
    }

    /**
     * About 17s wide, reaching from 2s above y down to 18s below it, with the comb drawn above the
     * head.
     */
    private static void drawTinyChicken(class_332 context, int x, int y, int s, int alpha) {
        int white = argb(alpha, 240, 245, 220);
        int red = argb(alpha, 210, 45, 40);
        int orange = argb(alpha, 235, 150, 40);
        int eye = argb(alpha, 10, 10, 8);
        context.method_25294(x + 2 * s, y + 4 * s, x + 14 * s, y + 14 * s, white);
        context.method_25294(x + 7 * s, y, x + 13 * s, y + 7 * s, white);
        context.method_25294(x + 9 * s, y - 2 * s, x + 11 * s, y + 1 * s, red);
        context.method_25294(x + 13 * s, y + 4 * s, x + 17 * s, y + 7 * s, orange);
        context.method_25294(x + 11 * s, y + 3 * s, x + 12 * s, y + 4 * s, eye);
        context.method_25294(x + 5 * s, y + 14 * s, x + 7 * s, y + 18 * s, orange);
        context.method_25294(x + 10 * s, y + 14 * s, x + 12 * s, y + 18 * s, orange);
    }

    /**
     * Maps a (seed, lane, slot) triple to a repeatable double in [0, 1). Lane and slot are
     * multiplied by odd 64-bit constants and xored in, then mixed by xor-shift and multiply
     * rounds. The top 53 bits are divided by 2^53, so the result never reaches 1.0.
     */
    private static double noise(long seed, int lane, int slot) {
        long x = seed;
        x ^= lane * -7046029254386353131L;
        x ^= slot * -4658895280553007687L;
        x = (x ^ (x >>> 30)) * -4658895280553007687L;
        x = (x ^ (x >>> 27)) * -7723592293110705685L;
        x ^= x >>> 31;
        return ((x >>> 11) & 0x1FFFFFFFFFFFFFL) / (double) (1L << 53);
    }

    /**
     * Clamps x into 0..1 between the edges, then applies 3t² - 2t³ for an ease-in-out. For
     * example, smoothstep(0, 8, 4) gives 0.5.
     */
    private static float smoothstep(float edge0, float edge1, float x) {
        float t = Math.max(0.0F, Math.min(1.0F, (x - edge0) / (edge1 - edge0)));
        return t * t * (3.0F - 2.0F * t);
    }

    /**
     * Clamps each channel to 0..255 before packing, so negative or overshooting alpha sums become
     * fully transparent or opaque instead of spilling into other bits.
     */
    private static int argb(int a, int r, int g, int b) {
        int alpha = Math.max(0, Math.min(255, a));
        return (alpha << 24) | (Math.max(0, Math.min(255, r)) << 16) | (Math.max(0, Math.min(255, g)) << 8) | Math.max(0, Math.min(255, b));
    }
}
