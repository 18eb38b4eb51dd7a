/*
 * Redraws the latency icon in the player list for entries that SpaosiNameplateState.tabModerator
 * marks, picking the same bar sprite vanilla would and tinting it red. Vanilla drawing is then
 * cancelled for that entry, while every other entry falls through to the vanilla method.
 */
package online.albevan.spaosi.dls.mixin;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_10799;
import net.minecraft.class_2960;
import net.minecraft.class_332;
import net.minecraft.class_355;
import net.minecraft.class_640;

import online.albevan.spaosi.dls.SpaosiNameplateState;

import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Environment(EnvType.CLIENT)
@Mixin(class_355.class)
public abstract class PlayerListHudPingMixin {
    /**
     * Opaque ARGB tint: the top byte FF is full alpha.
     */
    private static final int SPAOSI_MODERATOR_PING_COLOR = 0xFFFF3333;

    @Shadow @Final private static class_2960 field_45365;
    @Shadow @Final private static class_2960 field_45366;
    @Shadow @Final private static class_2960 field_45367;
    @Shadow @Final private static class_2960 field_45368;
    @Shadow @Final private static class_2960 field_45369;
    @Shadow @Final private static class_2960 field_45370;

    @Inject(method = "method_1923", at = @At("HEAD"), cancellable = true, require = 0)
    private void spaosi$renderRedModeratorPing(class_332 context, int width, int x, int y, class_640 entry, CallbackInfo ci) {
        // Entries with no profile, or whose id is not marked as a moderator, keep the vanilla
        // icon.
        if (entry == null || entry.method_2966() == null || !SpaosiNameplateState.tabModerator(entry.method_2966().id())) return;
        class_2960 texture = spaosi$latencyTexture(entry.method_2959());
        // The 10x8 sprite sits with its right edge one pixel inside the column: x + width - 11.
        context.method_52707(class_10799.field_56883, texture, x + width - 11, y, 10, 8, SPAOSI_MODERATOR_PING_COLOR);
        ci.cancel();
    }

    /**
     * Buckets mirror vanilla's latency bars: 200 goes to field_45369 (under 300), a negative
     * latency goes to field_45365, and 1000 or more goes to field_45366.
     */
    private static class_2960 spaosi$latencyTexture(int latency) {
        if (latency < 0) return field_45365;
        if (latency < 150) return field_45370;
        if (latency < 300) return field_45369;
        if (latency < 600) return field_45368;
        if (latency < 1000) return field_45367;
        return field_45366;
    }
}
