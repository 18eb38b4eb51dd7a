package net.minecraft;

import java.util.Locale;

import standin.game.Out;

/**
 * Stand-in for Minecraft's game renderer. One world frame: the camera update, the targeted entity,
 * the FOV, then the world (border, fog, players); each part prints what it draws.
 */
public class class_757 {
    private final class_310 client;
    private final class_4184 camera = new class_4184();
    private final class_9978 worldBorder = new class_9978();
    private final class_758 fog = new class_758();
    private final class_1007 playerRenderer = new class_1007();

    public class_757(class_310 client) {
        this.client = client;
    }

    public class_758 standInFog() {
        return fog;
    }

    /** The field of view in degrees: 70. */
    private float method_3196(class_4184 camera, float tickDelta, boolean changingFov) {
        return 70.0F;
    }

    /** Finds what the crosshair points at within 3 blocks: the nearest entity on the look ray, or nothing. */
    private void method_3190(float tickDelta) {
        class_746 player = client.field_1724;
        class_239 blockHit = player.method_5745(3.0D, tickDelta, false);
        class_243 start = player.method_5836(tickDelta);
        class_243 end = blockHit.method_17784();
        class_3966 best = null;
        double bestDistance = Double.MAX_VALUE;
        for (class_1297 entity : client.field_1687.method_8333(player, player.method_5829().method_1014(4.0D), entity -> !entity.method_7325() && entity.method_5863())) {
            var hit = entity.method_5829().method_992(start, end);
            if (hit.isPresent() && start.method_1025(hit.get()) < bestDistance) {
                bestDistance = start.method_1025(hit.get());
                best = new class_3966(entity, hit.get());
            }
        }
        client.field_1765 = best != null ? best : blockHit;
        client.field_1692 = best != null ? best.method_17782() : null;
    }

    /** Stand-in: finds the crosshair target, as before a frame or a use. */
    public void standInUpdateTarget(float tickDelta) {
        method_3190(tickDelta);
    }

    /** Stand-in: renders one world frame and prints what it draws. */
    public void standInRenderWorld(class_9779 tickCounter) {
        float tickDelta = tickCounter.standInTickDelta();
        method_3190(tickDelta);
        camera.method_19321(client.field_1687, client.field_1724, false, false, tickDelta);
        float fov = method_3196(camera, tickDelta, true);
        Out.line("draw", String.format(Locale.ROOT, "camera yaw %.2f pitch %.2f fov %.2f", camera.standInYaw(), camera.standInPitch(), fov));
        if (client.field_1765 instanceof class_3966 hit) Out.line("draw", "crosshair on " + hit.method_17782());
        class_12078 border = client.field_1687.standInBorderState();
        worldBorder.method_62322(border, camera.standInPos(), 12 * 16, 12 * 16 * 4);
        fog.standInApplyFog(camera, client.field_1687, client.field_1724, tickCounter);
        for (class_742 player : client.field_1687.method_18456()) {
            if (player == client.field_1724) continue;
            playerRenderer.standInRender(player);
        }
        for (class_1297 entity : client.field_1687.standInEntities()) {
            if (entity instanceof class_742) continue;
            Out.line("draw", "entity " + entity + " at " + new class_243(entity.method_23317(), entity.method_23318(), entity.method_23321()));
        }
    }
}
