/*
 * Runs at the head of class_9978.method_62322 to add extra layers and decide whether the original
 * call still runs. Vote zones are drawn first, then home seals. If any seal wall was drawn, the
 * original is cancelled. Otherwise the territory renderer may replace it, and failing that the
 * edge barrier may. With require = 0, the mod still loads if the hook cannot be applied.
 */
package online.albevan.spaosi.dls.mixin;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_12078;
import net.minecraft.class_243;
import net.minecraft.class_9978;

import online.albevan.spaosi.dls.SpaosiEdgeBarrierState;
import online.albevan.spaosi.dls.SpaosiHomeSealRenderer;
import online.albevan.spaosi.dls.SpaosiTerritoryRenderer;
import online.albevan.spaosi.dls.SpaosiVoteZoneState;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Environment(EnvType.CLIENT)
@Mixin(class_9978.class)
public abstract class WorldBorderRenderingTerritoryMixin {
    @Inject(method = "method_62322", at = @At("HEAD"), cancellable = true, require = 0)
    private void spaosi$replaceWaitingTerritoryBorder(
            class_12078 state,
            class_243 cameraPos,
            double viewDistanceBlocks,
            double farPlaneDistance,
            CallbackInfo ci
    ) {
        // Each extra renderer calls method_62322 itself and so lands back here. While any of them
        // is drawing, the call goes on as a plain draw, which avoids endless recursion.
        if (SpaosiTerritoryRenderer.renderingExtras()
                || SpaosiVoteZoneState.renderingExtras()
                || SpaosiEdgeBarrierState.renderingExtras()
                || SpaosiHomeSealRenderer.renderingExtras()) {
            return;
        }

        // Drawing vote zones never cancels the original call.
        SpaosiVoteZoneState.renderExtraFromVanilla((class_9978) (Object) this, cameraPos, viewDistanceBlocks, farPlaneDistance);
        SpaosiHomeSealRenderer.renderExtraFromVanilla((class_9978) (Object) this, cameraPos, viewDistanceBlocks, farPlaneDistance);
        // This is read right after the seal render, because that render resets the flag on every
        // call.
        if (SpaosiHomeSealRenderer.shouldHideVanillaBorder()) {
            ci.cancel();
            return;
        }

        if (SpaosiTerritoryRenderer.shouldReplaceVanillaBorder()) {
            // Only the territory renderer receives the original state.
            SpaosiTerritoryRenderer.renderExtraFromVanilla((class_9978) (Object) this, state, cameraPos, viewDistanceBlocks, farPlaneDistance);
            ci.cancel();
            return;
        }

        if (SpaosiEdgeBarrierState.shouldHideVanillaBorder()) {
            SpaosiEdgeBarrierState.renderExtraFromVanilla((class_9978) (Object) this, cameraPos, viewDistanceBlocks, farPlaneDistance);
            ci.cancel();
        }
    }
}
