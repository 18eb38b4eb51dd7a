/*
 * Changes two renderer steps. The FOV result is scaled by the summed pulses of whichever of four
 * effects are active. After entity targeting, a hit on a player riding the local player is
 * replaced by a block raycast. Both injections set require = 0, so a target method that can't be
 * found is skipped instead of failing the mixin.
 */
package online.albevan.spaosi.dls.mixin;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_1297;
import net.minecraft.class_1657;
import net.minecraft.class_239;
import net.minecraft.class_310;
import net.minecraft.class_3966;
import net.minecraft.class_4184;
import net.minecraft.class_757;

import online.albevan.spaosi.dls.EnderDustEffect;
import online.albevan.spaosi.dls.LazuriteDazeEffect;
import online.albevan.spaosi.dls.MossWhisperEffect;
import online.albevan.spaosi.dls.MushroomHazeEffect;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Environment(EnvType.CLIENT)
@Mixin(class_757.class)
public abstract class GameRendererMixin {
    @Inject(
            method = "getFov(Lnet/minecraft/client/render/Camera;FZ)D",
            at = @At("RETURN"),
            cancellable = true,
            require = 0
    )
    private void spaosi$dlsFov(class_4184 camera, float tickDelta, boolean changingFov, CallbackInfoReturnable<Double> cir) {
        // Pulses are fractions that add up: base 70 with pulses 0.05 and -0.02 gives 70 × 1.03 =
        // 72.1.
        double base = cir.getReturnValueD();
        double pulse = 0.0D;
        if (MossWhisperEffect.isActive()) {
            pulse += MossWhisperEffect.fovPulse(tickDelta);
        }
        if (LazuriteDazeEffect.isActive()) {
            pulse += LazuriteDazeEffect.fovPulse(tickDelta);
        }
        if (MushroomHazeEffect.isActive()) {
            pulse += MushroomHazeEffect.fovPulse(tickDelta);
        }
        if (EnderDustEffect.isActive()) {
            pulse += EnderDustEffect.fovPulse(tickDelta);
        }
        // With no active effect, or pulses cancelling to exactly 0, the original return value is
        // kept.
        if (pulse != 0.0D) {
            cir.setReturnValue(base * (1D + pulse));
        }
    }

    // Players riding the local player must not block the crosshair; fall back to a block raycast.
    @Inject(method = {"updateTargetedEntity(F)V", "method_3190(F)V"}, at = @At("RETURN"), require = 0)
    private void spaosi$ignoreLocalSeatPassengerHitbox(float tickDelta, CallbackInfo ci) {
        class_310 client = class_310.method_1551();
        if (client == null || client.field_1724 == null || client.field_1761 == null) {
            return;
        }

        if (!(client.field_1765 instanceof class_3966 entityHit)) {
            return;
        }

        class_1297 entity = entityHit.method_17782();
        // Only a player whose method_5854() is the local player is dropped; every other entity hit
        // stays.
        if (!(entity instanceof class_1657) || entity.method_5854() != client.field_1724) {
            return;
        }

        // Fixed reach of 5.0. field_1692 is nulled with the swap so no entity target is left
        // behind.
        double reach = 5.0D;
        class_239 blockHit = client.field_1724.method_5745(reach, tickDelta, false);
        client.field_1765 = blockHit;
        client.field_1692 = null;
    }
}
