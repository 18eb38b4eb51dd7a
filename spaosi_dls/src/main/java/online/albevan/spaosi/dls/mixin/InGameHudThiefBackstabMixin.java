/*
 * Watches text passed to the HUD's method_1758 and, when it holds all three phrases of the thief
 * backstab prompt, opens SpaosiBridgeScreen's backstab fallback. A static timestamp allows one
 * attempt per 900 ms even if the prompt repeats. Nothing opens while a bridge screen is showing,
 * or any other screen that isVanillaThiefBackstabFallback rejects.
 */
package online.albevan.spaosi.dls.mixin;

import java.util.Locale;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_2561;
import net.minecraft.class_310;
import net.minecraft.class_329;
import net.minecraft.class_437;

import online.albevan.spaosi.dls.SpaosiBridgeScreen;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Environment(EnvType.CLIENT)
@Mixin(class_329.class)
public abstract class InGameHudThiefBackstabMixin {
    /**
     * Static, so it is shared by every HUD instance.
     */
    private static long spaosiDls$lastForcedThiefBackstabOpenAtMillis;

    @Inject(method = "method_1758", at = @At("HEAD"), require = 0)
    private void spaosiDls$openThiefBackstabFromActionbar(class_2561 message, boolean tinted, CallbackInfo ci) {
        if (!spaosiDls$isThiefBackstabPrompt(message)) {
            return;
        }

        long now = System.currentTimeMillis();
        if (now - spaosiDls$lastForcedThiefBackstabOpenAtMillis < 900L) {
            return;
        }
        // Stamped before the client and screen checks, so the 900 ms window holds even when the
        // open is skipped.
        spaosiDls$lastForcedThiefBackstabOpenAtMillis = now;

        class_310 client = class_310.method_1551();
        if (client == null || client.field_1724 == null) {
            return;
        }

        class_437 current = client.field_1755;
        if (current instanceof SpaosiBridgeScreen) {
            return;
        }
        if (current != null && !SpaosiBridgeScreen.isVanillaThiefBackstabFallback(current)) {
            return;
        }

        // client.execute runs the task later on the client, so the screen is checked again inside
        // it in case it changed.
        client.execute(() -> {
            class_437 later = client.field_1755;
            if (later instanceof SpaosiBridgeScreen) {
                return;
            }
            if (later != null && !SpaosiBridgeScreen.isVanillaThiefBackstabFallback(later)) {
                return;
            }
            SpaosiBridgeScreen.openThiefBackstabFallback();
        });
    }

    private static boolean spaosiDls$isThiefBackstabPrompt(class_2561 message) {
        if (message == null) {
            return false;
        }

        String text = message.getString();
        if (text == null || text.isBlank()) {
            return false;
        }

        // Match ignores case through Locale.ROOT, and all three substrings must appear.
        String normalized = text.trim().toLowerCase(Locale.ROOT);
        return normalized.contains("ник цели")
                && normalized.contains("удар")
                && normalized.contains("спину");
    }
}
