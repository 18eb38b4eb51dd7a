/*
 * Takes over drawing of class_4264 buttons while the open screen is a class_11473 dialog. It
 * reflows the dialog's widgets to the screen size, then draws the button through SpaosiDialogSkin
 * and cancels the vanilla render. On any other screen the vanilla method runs.
 */
package online.albevan.spaosi.dls.mixin;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_11473;
import net.minecraft.class_310;
import net.minecraft.class_332;
import net.minecraft.class_339;
import net.minecraft.class_4264;
import net.minecraft.class_437;

import online.albevan.spaosi.dls.SpaosiDialogSkin;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Environment(EnvType.CLIENT)
@Mixin(class_4264.class)
public abstract class DialogButtonWidgetMixin {
    @Inject(method = "method_48579", at = @At("HEAD"), cancellable = true, require = 0)
    private void spaosiDls$renderDialogButton(class_332 context, int mouseX, int mouseY, float delta, CallbackInfo ci) {
        class_310 client = class_310.method_1551();
        class_437 screen = client == null ? null : client.field_1755;
        if (!(screen instanceof class_11473)) return;

        // Reflow runs before the bounds are read, so the position used for drawing and hover
        // reflects the new layout.
        SpaosiDialogSkin.reflowVanillaDialogWidgets(screen, screen.field_22789, screen.field_22790);
        // Casting through Object is the Mixin idiom to reach the target instance as its widget
        // supertype.
        class_339 widget = (class_339) (Object) this;
        int x1 = widget.method_46426();
        int y1 = widget.method_46427();
        int x2 = x1 + widget.method_25368();
        int y2 = y1 + widget.method_25364();
        // Both edges count as inside: a button at x 10 with width 100 is hovered from 10 to 110
        // inclusive.
        boolean hovered = mouseX >= x1 && mouseX <= x2 && mouseY >= y1 && mouseY <= y2;
        SpaosiDialogSkin.drawVanillaButton(context, client.field_1772, x1, y1, x2, y2, widget.method_25369(), hovered, widget.field_22763);
        ci.cancel();
    }
}
