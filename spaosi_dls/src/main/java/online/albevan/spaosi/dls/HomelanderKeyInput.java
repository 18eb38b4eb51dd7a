/*
 * Turns two ability keys into bridge messages once per client tick: the power key sends a press,
 * repeated hold messages while it stays down, and a release, while the secondary key sends one
 * message per new press. Three static fields carry the previous tick's state, so tick must run
 * once per tick. When required client parts are missing or field_1755 is set, the state resets and
 * a release goes out if the power key was down.
 */
package online.albevan.spaosi.dls;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_310;

@Environment(EnvType.CLIENT)
public final class HomelanderKeyInput {
	private static boolean lastPressed;
	private static boolean lastSecondaryPressed;
	private static long lastHoldSentAtMillis;

	private HomelanderKeyInput() {
	}

	public static void tick(class_310 client) {
		if (client == null || client.field_1724 == null || client.method_1562() == null || client.method_22683() == null) {
			releaseIfNeeded();
			return;
		}

		if (client.field_1755 != null) {
			releaseIfNeeded();
			return;
		}

		boolean blockedByBackpackModifier = isBackpackModifierPressed(client);
		boolean pressed = SpaosiBridgeClient.isPowerAbilityKeyPressed(client) && !blockedByBackpackModifier;
		boolean secondaryPressed = SpaosiBridgeClient.isSecondaryAbilityKeyPressed(client) && !blockedByBackpackModifier;
		long now = System.currentTimeMillis();
		if (secondaryPressed && !lastSecondaryPressed) {
			SpaosiBridgeClient.sendSecondaryAbilityKey();
		}
		lastSecondaryPressed = secondaryPressed;

		if (pressed && !lastPressed) {
			SpaosiBridgeClient.sendHomelanderKey(true);
			lastHoldSentAtMillis = now;
		} else if (!pressed && lastPressed) {
			SpaosiBridgeClient.sendHomelanderKey(false);
			lastHoldSentAtMillis = 0L;
		} else if (pressed && now - lastHoldSentAtMillis >= 160L) {
			SpaosiBridgeClient.sendHomelanderKeyHold();
			lastHoldSentAtMillis = now;
		}

		lastPressed = pressed;
	}

	private static boolean isBackpackModifierPressed(class_310 client) {
		try {
			return client != null && client.field_1690 != null && client.field_1690.field_1832.method_1434();
		} catch (Exception ignored) {
			return false;
		}
	}

	private static void releaseIfNeeded() {
		if (lastPressed) {
			SpaosiBridgeClient.sendHomelanderKey(false);
		}

		lastPressed = false;
		lastSecondaryPressed = false;
		lastHoldSentAtMillis = 0L;
	}
}
