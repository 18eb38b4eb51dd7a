/*
 * Runs at the head of class_9978.method_62322, and require = 0 lets the mod load even if no target
 * matches. On each call that does not come from one of the four extra renderers, the vote zone and
 * home seal overlays draw first. Then the territory renderer or the edge barrier may take over and
 * cancel the original call. Otherwise the original call proceeds.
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
    private void spaosi$replaceWaitingTerritoryBorder(class_12078 state, class_243 cameraPos, double viewDistanceBlocks, double farPlaneDistance, CallbackInfo ci) {
        // Calls made by the extra renderers themselves pass through untouched.
        if (SpaosiTerritoryRenderer.renderingExtras() || SpaosiVoteZoneState.renderingExtras() || SpaosiEdgeBarrierState.renderingExtras() || SpaosiHomeSealRenderer.renderingExtras()) {
            return;
        }
        // These two draw on every outside call, before either replacement branch, so they show
        // whether or not the original call is cancelled.
        SpaosiVoteZoneState.renderExtraFromVanilla((class_9978) (Object) this, cameraPos, viewDistanceBlocks, farPlaneDistance);
        SpaosiHomeSealRenderer.renderExtraFromVanilla((class_9978) (Object) this, cameraPos, viewDistanceBlocks, farPlaneDistance);
        // Territory replacement takes precedence, and only this branch receives the original
        // state; the edge barrier is checked only when territory declines.
        if (SpaosiTerritoryRenderer.shouldReplaceVanillaBorder()) {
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
