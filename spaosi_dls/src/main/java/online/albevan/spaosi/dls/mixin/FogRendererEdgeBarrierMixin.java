package online.albevan.spaosi.dls.mixin;

import java.util.ArrayList;
import java.util.List;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_11400;
import net.minecraft.class_758;

import online.albevan.spaosi.dls.SpaosiEdgeFogModifier;

import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Mutable;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Joins the edge-barrier fog to the fog renderer's modifiers once the class has initialised, so it is
 * asked every frame like the vanilla ones. The game uses the first modifier that applies and the
 * atmospheric one, last, applies whenever the camera is in open air, so the edge fog goes just before
 * it. The list is replaced by a mutable copy, since the game's may not be mutable.
 */
@Environment(EnvType.CLIENT)
@Mixin(class_758.class)
public abstract class FogRendererEdgeBarrierMixin {
    @Shadow @Final @Mutable private static List<class_11400> field_60586;

    @Inject(method = "<clinit>", at = @At("RETURN"), require = 0)
    private static void spaosi$addEdgeBarrierFog(CallbackInfo ci) {
        List<class_11400> modifiers = new ArrayList<>(field_60586);
        modifiers.add(Math.max(0, modifiers.size() - 1), new SpaosiEdgeFogModifier());
        field_60586 = modifiers;
    }
}
