/*
 * Both render overloads are empty, so this HUD draws nothing; the second overload accepts a tick
 * counter and ignores it.
 */
package online.albevan.spaosi.dls;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_332;

@Environment(EnvType.CLIENT)
public final class SpaosiNameplateHud {
    private SpaosiNameplateHud() {
    }

    public static void render(class_332 context) {
    }

    public static void render(class_332 context, Object ignoredTickCounter) {
    }
}
