package online.albevan.spaosi.dls.mixin;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;

/**
 * Client-only class with a private constructor and no other members.
 */
@Environment(EnvType.CLIENT)
@SuppressWarnings("unused")
public final class InGameHudMapShieldMixin {
    private InGameHudMapShieldMixin() {
    }
}
