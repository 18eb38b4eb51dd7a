/*
 * Hooks the head of method_62322 on class_9978 so territory, vote-zone, home-seal, edge-barrier
 * and admin-beacon drawing rides on the same pass. Unless a renderer already reports
 * renderingExtras, vote zones, home seal extras and volumes, and admin beacons are drawn first.
 * Then at most one of three checks decides whether the target's own drawing is skipped. The home
 * seal check comes before territory replacement, which comes before the edge barrier; when none
 * applies, the target method runs.
 */
package online.albevan.spaosi.dls.mixin;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_12078;
import net.minecraft.class_243;
import net.minecraft.class_9978;

import online.albevan.spaosi.dls.SpaosiAdminBeaconRenderer;
import online.albevan.spaosi.dls.SpaosiEdgeBarrierState;
import online.albevan.spaosi.dls.SpaosiHomeSealRenderer;
import online.albevan.spaosi.dls.SpaosiTerritoryRenderer;
import online.albevan.spaosi.dls.SpaosiVoteZoneState;

import org.joml.Matrix4f;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Environment(EnvType.CLIENT)
@Mixin(class_9978.class)
public abstract class WorldBorderRenderingTerritoryMixin {
    @Inject(
            method = "method_62322",
            at = @At("HEAD"),
            cancellable = true,
            require = 0
    )
    private void spaosi$replaceWaitingTerritoryBorder(class_12078 state, class_243 cameraPos, double viewDistanceBlocks, double farPlaneDistance, CallbackInfo ci) {
        // While any of the five renderers reports renderingExtras, nothing below is drawn and the
        // target method runs unchanged.
        if (SpaosiTerritoryRenderer.renderingExtras() || SpaosiVoteZoneState.renderingExtras() || SpaosiEdgeBarrierState.renderingExtras() || SpaosiHomeSealRenderer.renderingExtras() || SpaosiAdminBeaconRenderer.renderingExtras()) {
            return;
        }

        // These draw on every pass, whatever the branches below decide. The border is drawn once a
        // world frame, so the home seal cages are too; their quads are camera-relative like the
        // border's, hence the identity matrix.
        SpaosiVoteZoneState.renderExtraFromVanilla((class_9978) (Object) this, cameraPos, viewDistanceBlocks, farPlaneDistance);
        SpaosiHomeSealRenderer.renderExtraFromVanilla((class_9978) (Object) this, cameraPos, viewDistanceBlocks, farPlaneDistance);
        SpaosiHomeSealRenderer.renderVolume(new Matrix4f(), cameraPos);
        SpaosiAdminBeaconRenderer.renderExtraFromVanilla((class_9978) (Object) this, cameraPos, viewDistanceBlocks, farPlaneDistance);

        // Checked before territory replacement, so hiding here also suppresses territory and edge
        // barrier drawing on that pass.
        if (SpaosiHomeSealRenderer.shouldHideVanillaBorder()) {
            ci.cancel();
            return;
        }

        if (SpaosiTerritoryRenderer.shouldReplaceVanillaBorder()) {
            SpaosiTerritoryRenderer.renderExtraFromVanilla((class_9978) (Object) this, state, cameraPos, viewDistanceBlocks, farPlaneDistance);
            ci.cancel();
            return;
        }

        // The edge barrier is drawn only in place of the border; when this check is false, nothing
        // is cancelled.
        if (SpaosiEdgeBarrierState.shouldHideVanillaBorder()) {
            SpaosiEdgeBarrierState.renderExtraFromVanilla((class_9978) (Object) this, cameraPos, viewDistanceBlocks, farPlaneDistance);
            ci.cancel();
        }
    }

}
