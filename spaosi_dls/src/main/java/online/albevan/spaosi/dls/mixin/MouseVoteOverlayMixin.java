/*
 * Holds no behaviour; its private constructor prevents instances.
 */
package online.albevan.spaosi.dls.mixin;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;

@Environment(EnvType.CLIENT)
public final class MouseVoteOverlayMixin {
    private MouseVoteOverlayMixin() {
    }
}
