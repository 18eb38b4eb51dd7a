/*
 * Adds a sway to the first-person view each time the update method finishes. Every one of the five
 * effects that is active adds a yaw offset and a pitch offset, both computed from tickDelta. The
 * two sums are added to field_18718 and field_18717 as they stand after the update, and the
 * results are passed once to method_19325. Because each effect is checked on its own every call,
 * several active effects stack.
 */
package online.albevan.spaosi.dls.mixin;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_1297;
import net.minecraft.class_1937;
import net.minecraft.class_4184;

import online.albevan.spaosi.dls.EnderDustEffect;
import online.albevan.spaosi.dls.LazuriteDazeEffect;
import online.albevan.spaosi.dls.MossWhisperEffect;
import online.albevan.spaosi.dls.MushroomHazeEffect;
import online.albevan.spaosi.dls.SnusRushEffect;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * 非第三人称视角下的镜头节律摇摆。各个激活中的效果叠加一份 yaw / pitch 偏移，
 * 在镜头更新结束后一次性应用。
 */
@Environment(EnvType.CLIENT)
@Mixin(class_4184.class)
public abstract class CameraMixin {

    @Shadow
    private float field_18718;

    @Shadow
    private float field_18717;

    @Shadow
    protected abstract void method_19325(float yaw, float pitch);

    /**
     * With require = 0, no error is raised if neither listed signature is found. In that case the
     * sway is simply absent.
     */
    @Inject(
        method = {"update(Lnet/minecraft/world/BlockView;Lnet/minecraft/entity/Entity;ZZF)V", "method_19321(Lnet/minecraft/class_1937;Lnet/minecraft/class_1297;ZZF)V"},
        at = @At("RETURN"),
        require = 0
    )
    private void spaosi$dlsCameraSway(
        class_1937 area,
        class_1297 focusedEntity,
        boolean thirdPerson,
        boolean inverseView,
        float tickDelta,
        CallbackInfo ci
    ) {
        // 只在第一人称摆；其他视角不动镜头
        if (thirdPerson) return;

        // Both offsets start at zero and each active effect adds its share. For example, a yaw
        // sway of 1.5 from one effect and -0.5 from another gives a yaw offset of 1.0.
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
        if (SnusRushEffect.isActive()) {
            yawOffset += SnusRushEffect.cameraYawSway(tickDelta);
            pitchOffset += SnusRushEffect.cameraPitchSway(tickDelta);
        }

        // When both sums are exactly zero, method_19325 is skipped and the values from the update
        // stay untouched. Sways from different effects that cancel exactly also count as zero.
        if (yawOffset != 0.0f || pitchOffset != 0.0f) {
            method_19325(this.field_18718 + yawOffset, this.field_18717 + pitchOffset);
        }
    }
}
