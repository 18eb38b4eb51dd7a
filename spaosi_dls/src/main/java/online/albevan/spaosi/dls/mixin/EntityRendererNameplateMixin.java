/*
 * Targets class_897 as a mixin but declares nothing, so the target is unchanged.
 */
package online.albevan.spaosi.dls.mixin;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_897;

import org.spongepowered.asm.mixin.Mixin;

@Environment(EnvType.CLIENT)
@Mixin(class_897.class)
public abstract class EntityRendererNameplateMixin {
}
