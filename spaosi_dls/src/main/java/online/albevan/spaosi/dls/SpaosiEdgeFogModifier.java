/*
 * Adds a fog modifier that draws edge-barrier fog around the local player while the camera is in
 * air. method_42593 enables it only when SpaosiEdgeBarrierState reports an intensity above 0.005
 * for the player's position and world. method_42591 then lets that state write its settings into
 * the fog data, and method_71654 takes the colour from the same state. All three look up the world
 * by the path of its identifier, without the namespace, and use the player's coordinates.
 */
package online.albevan.spaosi.dls;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_11400;
import net.minecraft.class_1297;
import net.minecraft.class_243;
import net.minecraft.class_310;
import net.minecraft.class_4184;
import net.minecraft.class_5636;
import net.minecraft.class_638;
import net.minecraft.class_7285;
import net.minecraft.class_9779;

@Environment(EnvType.CLIENT)
public final class SpaosiEdgeFogModifier extends class_11400 {
    @Override
    public boolean method_42593(class_5636 submersionType, class_1297 cameraEntity) {
        // A submerged camera keeps its usual fog; only air or an unknown submersion type goes on
        // to the intensity check.
        if (!isNormalAirCamera(submersionType)) {
            return false;
        }

        class_310 client = class_310.method_1551();
        if (client == null || client.field_1724 == null || client.field_1687 == null) {
            return false;
        }

        String worldKey = client.field_1687.method_27983().method_29177().method_12832();
        // The 0.005 threshold drops near-zero intensities: 0.004 returns false and leaves vanilla
        // fog in place, while 0.006 returns true.
        return SpaosiEdgeBarrierState.fogIntensityForCamera(playerPosition(client), worldKey) > 0.005D;
    }

    @Override
    public void method_42591(class_7285 data, class_4184 camera, class_638 clientWorld, float viewDistance, class_9779 renderTickCounter) {
        class_310 client = class_310.method_1551();
        if (client == null || client.field_1724 == null || clientWorld == null) {
            return;
        }

        String worldKey = clientWorld.method_27983().method_29177().method_12832();
        SpaosiEdgeBarrierState.applyRealFog(data, playerPosition(client), worldKey);
    }

    @Override
    public boolean method_71655() {
        return true;
    }

    @Override
    public int method_71654(class_638 world, class_4184 camera, int viewDistance, float skyDarkness) {
        class_310 client = class_310.method_1551();
        if (client == null || client.field_1724 == null || world == null) {
            // A fixed fallback colour is returned when there is no player or world to query.
            return 0x18131A;
        }

        String worldKey = world.method_27983().method_29177().method_12832();
        return SpaosiEdgeBarrierState.fogColorForCamera(playerPosition(client), worldKey);
    }

    private static boolean isNormalAirCamera(class_5636 submersionType) {
        // A null submersion type is treated as air, so the fog check still runs.
        if (submersionType == null) {
            return true;
        }

        String name = submersionType.name();
        return "NONE".equalsIgnoreCase(name) || "AIR".equalsIgnoreCase(name);
    }

    /**
     * Builds the position from the player's x, y and z rather than from the camera argument.
     */
    private static class_243 playerPosition(class_310 client) {
        return new class_243(
                client.field_1724.method_23317(),
                client.field_1724.method_23318(),
                client.field_1724.method_23321()
        );
    }
}
