/*
 * Runs after the vanilla skin lookup and passes its result, together with the player's method_5667
 * value, to SpaosiHdSkinState.overrideSkin. Whatever that returns becomes the lookup's result.
 */
package online.albevan.spaosi.dls.mixin;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_742;
import net.minecraft.class_8685;

import online.albevan.spaosi.dls.SpaosiHdSkinState;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/**
 * Swaps a player's skin for the HD skin SpaosiHdSkinState has loaded for that player.
 */
@Environment(EnvType.CLIENT)
@Mixin(class_742.class)
public abstract class AbstractClientPlayerHdSkinMixin {
    /**
     * At RETURN the vanilla result already exists and can be handed on.
     */
    @Inject(method = "method_52814", at = @At("RETURN"), cancellable = true)
    private void spaosi$hdSkin(CallbackInfoReturnable<class_8685> cir) {
        // The cast through Object is needed because the compiler does not see the mixin class as a
        // class_742.
        cir.setReturnValue(SpaosiHdSkinState.overrideSkin(((class_742) (Object) this).method_5667(), cir.getReturnValue()));
    }
}
