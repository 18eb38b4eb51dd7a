/*
 * Cancels the armour feature render call at its start whenever
 * SpaosiArmorVisibilityState.shouldHideArmor returns true for the render state being drawn.
 * Otherwise vanilla rendering runs unchanged.
 */
package online.albevan.spaosi.dls.mixin;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_10034;
import net.minecraft.class_11659;
import net.minecraft.class_4587;
import net.minecraft.class_970;

import online.albevan.spaosi.dls.SpaosiArmorVisibilityState;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Leaves out the armour layer of players that SpaosiArmorVisibilityState hides.
 */
@Environment(EnvType.CLIENT)
@Mixin(class_970.class)
public abstract class ArmorFeatureRendererVisibilityMixin {
    /**
     * The full descriptor pins the one overload with these parameters, and HEAD runs the check
     * before any armour work.
     */
    @Inject(method = "method_17157(Lnet/minecraft/class_4587;Lnet/minecraft/class_11659;ILnet/minecraft/class_10034;FF)V", at = @At("HEAD"), cancellable = true)
    private void spaosi$hideArmor(class_4587 matrices, class_11659 queue, int light, class_10034 state, float limbAngle, float limbDistance, CallbackInfo ci) {
        if (SpaosiArmorVisibilityState.shouldHideArmor(state)) {
            // Cancelling this void method skips its whole body for this one call only.
            ci.cancel();
        }
    }
}
