package net.minecraft;

import net.fabricmc.fabric.api.client.rendering.v1.HudRenderCallback;

/**
 * Stand-in for Minecraft's in-game HUD: the action-bar message, the player list while its key is
 * held, then the mods' HUD layers (Fabric's HUD render event).
 */
public class class_329 {
    private final class_310 client;
    private final class_355 playerList;
    private final class_338 chatHud;
    private class_2561 overlayMessage;
    private int overlayRemaining;

    public class_329(class_310 client) {
        this.client = client;
        this.playerList = new class_355(client);
        this.chatHud = new class_338(client);
    }

    public class_338 method_1743() {
        return chatHud;
    }

    /** Shows a message above the hotbar for 60 ticks. */
    public void method_1758(class_2561 message, boolean tinted) {
        this.overlayMessage = message;
        this.overlayRemaining = 60;
    }

    public void method_1753(class_332 context, class_9779 tickCounter) {
        if (client.field_1690.field_1842) return;
        int width = client.method_22683().method_4486();
        int height = client.method_22683().method_4502();
        if (overlayMessage != null && overlayRemaining > 0) {
            context.method_27534(client.field_1772, overlayMessage, width / 2, height - 68, 0xFFFFFFFF);
        }
        if (client.field_1690.standInPlayerListKey.method_1434() && client.method_1562() != null) {
            playerList.method_1919(context, width, new class_269(), null);
        }
        for (HudRenderCallback callback : HudRenderCallback.EVENT.standInListeners()) {
            callback.onHudRender(context, tickCounter);
        }
    }

    /** One client tick: the action-bar message fades. */
    public void standInTick() {
        if (overlayRemaining > 0) overlayRemaining--;
    }
}
