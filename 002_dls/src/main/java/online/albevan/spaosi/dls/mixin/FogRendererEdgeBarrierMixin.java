package online.albevan.spaosi.dls.mixin;

import java.util.List;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_11400;
import net.minecraft.class_758;

import online.albevan.spaosi.dls.SpaosiEdgeFogModifier;

import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Joins the edge-barrier fog to the fog renderer's modifiers once the renderer is built, so it is
 * asked every frame like the vanilla ones.
 */
@Environment(EnvType.CLIENT)
@Mixin(class_758.class)
public abstract class FogRendererEdgeBarrierMixin {
    @Shadow @Final private List<class_11400> field_60590;

    @Inject(method = "<init>", at = @At("RETURN"), require = 0)
    private void spaosi$addEdgeBarrierFog(CallbackInfo ci) {
        field_60590.add(new SpaosiEdgeFogModifier());
    }
}
