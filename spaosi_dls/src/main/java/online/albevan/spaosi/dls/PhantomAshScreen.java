package online.albevan.spaosi.dls;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_2561;
import net.minecraft.class_310;
import net.minecraft.class_332;
import net.minecraft.class_437;

/**
 * The phantom ash screen: grey ash falling over a darkening view. The server holds it open through
 * the marker status effect (amplifier 60); MossWhisperClient reports every tick whether that
 * marker is active.
 */
@Environment(EnvType.CLIENT)
public final class PhantomAshScreen extends class_437 {
    private static final int FLAKES = 12;

    /** Screen ticks since it opened; drives the fade and the falling flakes. */
    private int age;

    private PhantomAshScreen() {
        super(class_2561.method_43473());
    }

    /**
     * While the marker is active the screen is open, reopened if anything replaced or closed it.
     * Once it is not, the screen is closed, but only when it is the current screen. Nothing here
     * reads the player, so a client without one is fine.
     */
    public static void tickMarker(class_310 client, boolean active) {
        if (client == null) return;
        if (active) {
            if (!(client.field_1755 instanceof PhantomAshScreen)) client.method_1507(new PhantomAshScreen());
            return;
        }
        if (client.field_1755 instanceof PhantomAshScreen) client.method_1507(null);
    }

    @Override
    public boolean method_25421() {
        // The game goes on behind the ash, so the marker keeps counting down.
        return false;
    }

    @Override
    public void method_25393() {
        age++;
    }

    @Override
    public void method_25394(class_332 context, int mouseX, int mouseY, float delta) {
        // The veil darkens over the first 20 ticks, from alpha 40 to 200.
        int veil = Math.min(200, 40 + age * 8);
        context.method_25294(0, 0, field_22789, field_22790, (veil << 24) | 0x1C1A1E);
        // Each flake falls at its own speed (1 to 3 px a tick) and wraps at the bottom edge.
        for (int i = 0; i < FLAKES; i++) {
            int x = Math.floorMod(i * 73 + age / 3, Math.max(1, field_22789));
            int y = Math.floorMod(i * 41 + age * (1 + i % 3), Math.max(1, field_22790));
            context.method_25294(x, y, x + 2, y + 2, 0xC8B4B0AC);
        }
        super.method_25394(context, mouseX, mouseY, delta);
    }
}
