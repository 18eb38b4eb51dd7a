/*
 * Supplies nameplate queries and hooks with fixed answers. displayName is the only method whose
 * result depends on its input, and lastRenderAgeMillis reports the largest possible age.
 */
package online.albevan.spaosi.dls;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_10017;
import net.minecraft.class_11659;
import net.minecraft.class_12075;
import net.minecraft.class_2561;
import net.minecraft.class_4184;
import net.minecraft.class_4587;
import net.minecraft.class_742;

import org.joml.Matrix4f;

/**
 * Disabled 3D player-nameplate path: the hooks report no custom nameplate
 * and render nothing.
 */
@Environment(EnvType.CLIENT)
public final class SpaosiNameplateRenderer {
    private SpaosiNameplateRenderer() {
    }

    public static boolean hasCustomNameplate(class_742 player) {
        return false;
    }

    public static class_2561 displayName(class_742 player, SpaosiNameplateState.NameplateEntry entry) {
        // Ignores the entry. A null player gets the literal text Player; any other player gets its
        // own name.
        return player == null ? class_2561.method_43470("Player") : player.method_5477();
    }

    public static boolean renderLabelHook(
            class_10017 state,
            class_4587 matrices,
            class_11659 queue,
            class_12075 cameraState
    ) {
        return false;
    }

    public static boolean renderExtraLabelsHook(
            class_10017 state,
            class_4587 matrices,
            class_11659 queue,
            class_12075 cameraState
    ) {
        return false;
    }

    public static void render(class_4184 camera, Matrix4f positionMatrix) {
    }

    public static long lastRenderAgeMillis() {
        // Long.MAX_VALUE means never rendered, so any comparison of this age against a limit finds
        // it older than every limit.
        return Long.MAX_VALUE;
    }
}
