package online.albevan.spaosi.dls.mixin;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_1297;
import net.minecraft.class_1922;
import net.minecraft.class_4184;

import online.albevan.spaosi.dls.EnderDustEffect;
import online.albevan.spaosi.dls.LazuriteDazeEffect;
import online.albevan.spaosi.dls.MossWhisperEffect;
import online.albevan.spaosi.dls.MushroomHazeEffect;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Rotazioni leggere della camera in soggettiva quando uno degli effetti
 * DLS e' attivo. Il movimento reale del player non viene toccato: il mixin
 * gira al RETURN dell'update della camera e somma gli offset di yaw/pitch
 * alla rotazione gia' calcolata.
 */
@Environment(EnvType.CLIENT)
@Mixin(class_4184.class)
public abstract class CameraMixin {

    @Shadow private float field_18718;
    /**
     * Current yaw and pitch; the sway is added to them after vanilla has set the rotation.
     */
    @Shadow private float field_18717;

    @Shadow protected abstract void method_19325(float yaw, float pitch);

    /**
     * Dopo ogni update, applichiamo le componenti di sway (delta-yaw +
     * delta-pitch) sopra alla rotazione della camera, solo in prima persona.
     */
    @Inject(method = {"update(Lnet/minecraft/world/BlockView;Lnet/minecraft/entity/Entity;ZZF)V"},
            at = @At("RETURN"), require = 0)
    private void spaosi$dlsCameraSway(
            class_1922 area,
            class_1297 focusedEntity,
            boolean thirdPerson,
            boolean inverseView,
            float tickDelta,
            CallbackInfo ci
    ) {
        // The third-person camera never sways.
        if (thirdPerson) return;
        float yawOffset = 0.0f;
        float pitchOffset = 0.0f;
        if (MossWhisperEffect.isActive()) {
            yawOffset += MossWhisperEffect.cameraYawSway(tickDelta);
            pitchOffset += MossWhisperEffect.cameraPitchSway(tickDelta);
        }
        if (LazuriteDazeEffect.isActive()) {
            yawOffset += LazuriteDazeEffect.cameraYawSway(tickDelta);
            pitchOffset += LazuriteDazeEffect.cameraPitchSway(tickDelta);
        }
        if (MushroomHazeEffect.isActive()) {
            yawOffset += MushroomHazeEffect.cameraYawSway(tickDelta);
            pitchOffset += MushroomHazeEffect.cameraPitchSway(tickDelta);
        }
        if (EnderDustEffect.isActive()) {
            yawOffset += EnderDustEffect.cameraYawSway(tickDelta);
            pitchOffset += EnderDustEffect.cameraPitchSway(tickDelta);
        }
        // Offsets from all active effects add together. The rotation is rewritten only when the
        // sum is nonzero, so the camera is left untouched otherwise.
        if (yawOffset != 0.0f || pitchOffset != 0.0f) {
            this.method_19325(this.field_18718 + yawOffset, this.field_18717 + pitchOffset);
        }
    }
}
