/*
 * Stops Jade's tick while the crosshair rests on another player who is hidden. At the head of
 * tickClient, it looks at the entity hit. If the hit is a class_1657 other than the local player,
 * and method_5767 is true for it or it has the field_5905 effect, the hook clears Jade's state and
 * cancels the rest of that tick.
 */
package online.albevan.spaosi.dls.mixin;

import java.lang.reflect.Method;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_1294;
import net.minecraft.class_1297;
import net.minecraft.class_1657;
import net.minecraft.class_310;
import net.minecraft.class_3966;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Pseudo;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * 准星指向隐身的其他玩家时，清空 Jade 的状态并跳过本次 tick，不显示其悬浮提示。
 */
@Environment(EnvType.CLIENT)
@Pseudo
@Mixin(targets = "snownee/jade/overlay/WailaTickHandler", remap = false)
public abstract class JadeInvisiblePlayerTooltipMixin {

    @Inject(
            method = "tickClient",
            at = @At("HEAD"),
            cancellable = true,
            require = 0,
            remap = false)
    private void spaosi$hideInvisiblePlayerTooltip(CallbackInfo ci) {
        class_310 client = class_310.method_1551();
        if (client == null || client.field_1724 == null) {
            return;
        }
        if (!(client.field_1765 instanceof class_3966 entityHit)) {
            return;
        }
        class_1297 entity = entityHit.method_17782();
        if (!(entity instanceof class_1657 target) || target == client.field_1724) {
            return;
        }
        // Returns unless either check marks the target as hidden, so the tick runs normally for
        // other players.
        if (!target.method_5767() && !target.method_6059(class_1294.field_5905)) {
            return;
        }

        spaosi$clearJadeState();
        ci.cancel();
    }

    private void spaosi$clearJadeState() {
        try {
            // At runtime this is the target class, so getMethod looks up a public clearState on
            // it. A missing method, or an exception thrown inside it and wrapped as a
            // ReflectiveOperationException, is swallowed, and the tick is still cancelled.
            Method method = this.getClass().getMethod("clearState");
            method.invoke(this);
        } catch (ReflectiveOperationException ignored) {
            // 当前 Jade 版本没有可调用的 clearState 时忽略
        }
    }
}
