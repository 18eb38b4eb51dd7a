/*
 * Changes two results on the client. The FOV hook multiplies the returned value by one plus the
 * sum of the pulses from the active effects. The targeting hook runs after the usual target pick.
 * When the picked entity is a player riding on the local player, directly or through a chain of
 * vehicles, it casts the entity ray again while skipping the local player and every entity stacked
 * on it. It then stores either the new entity hit or the block hit in field_1765 and field_1692.
 */
package online.albevan.spaosi.dls.mixin;

import java.util.HashSet;
import java.util.List;
import java.util.Optional;
import java.util.Set;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_1297;
import net.minecraft.class_1657;
import net.minecraft.class_238;
import net.minecraft.class_239;
import net.minecraft.class_243;
import net.minecraft.class_310;
import net.minecraft.class_3966;
import net.minecraft.class_4184;
import net.minecraft.class_757;

import online.albevan.spaosi.dls.EnderDustEffect;
import online.albevan.spaosi.dls.LazuriteDazeEffect;
import online.albevan.spaosi.dls.MossWhisperEffect;
import online.albevan.spaosi.dls.MushroomHazeEffect;
import online.albevan.spaosi.dls.SnusRushEffect;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/**
 * 在 getFov 的 RETURN 处按各激活效果的脉冲倍数缩放 FOV；
 * 并在准星瞄到骑在本地玩家身上的玩家时，忽略这些乘客重新选取目标。
 */
@Environment(EnvType.CLIENT)
@Mixin(class_757.class)
public abstract class GameRendererMixin {

    @Inject(
        method = {"getFov(Lnet/minecraft/client/render/Camera;FZ)D", "method_3196(Lnet/minecraft/class_4184;FZ)F"},
        at = @At("RETURN"),
        cancellable = true,
        require = 0
    )
    private void spaosi$dlsFov(
        class_4184 camera,
        float tickDelta,
        boolean changingFov,
        CallbackInfoReturnable<Float> cir
    ) {
        // base is the value the target method is about to return, so the scaling applies on top of
        // whatever that method computed.
        float base = cir.getReturnValueF();
        double pulse = 0.0;

        if (MossWhisperEffect.isActive()) {
            pulse += MossWhisperEffect.fovPulse(tickDelta);
        }
        if (LazuriteDazeEffect.isActive()) {
            pulse += LazuriteDazeEffect.fovPulse(tickDelta);
        }
        if (MushroomHazeEffect.isActive()) {
            pulse += MushroomHazeEffect.fovPulse(tickDelta);
        }
        if (EnderDustEffect.isActive()) {
            pulse += EnderDustEffect.fovPulse(tickDelta);
        }
        if (SnusRushEffect.isActive()) {
            pulse += SnusRushEffect.fovPulse(tickDelta);
        }

        // Example: base 70 with pulses 0.1 and -0.04 gives a pulse of 0.06 and returns 74.2. A
        // total of exactly 0 leaves the return value as it is.
        if (pulse != 0.0) {
            cir.setReturnValue((float) (base * (1.0 + pulse)));
        }
    }

    @Inject(
        method = {"updateTargetedEntity(F)V", "method_3190(F)V"},
        at = @At("RETURN"),
        require = 0
    )
    private void spaosi$ignoreLocalSeatPassengerHitbox(float tickDelta, CallbackInfo ci) {
        class_310 client = class_310.method_1551();
        // If any of these four is missing, there is nothing to cast from or store into, so the
        // existing target stays.
        if (client == null || client.field_1724 == null || client.field_1687 == null || client.field_1761 == null) {
            return;
        }
        if (!(client.field_1765 instanceof class_3966 entityHit)) {
            return;
        }

        class_1297 entity = entityHit.method_17782();
        // Only a class_1657 whose vehicle chain leads to the local player triggers the re-pick;
        // every other target is left alone.
        if (!(entity instanceof class_1657) || !spaosi$isSeatPassengerAboveLocalPlayer(entity, client.field_1724)) {
            return;
        }

        // The re-pick uses the player's own reach: the block range for the block ray and the
        // entity range for the entity ray.
        double reach = client.field_1724.method_55755();
        class_239 blockHit = client.field_1724.method_5745(client.field_1724.method_55754(), tickDelta, false);
        class_3966 nextEntityHit = spaosi$pickEntityIgnoringLocalSeatPassengers(
            client,
            tickDelta,
            reach,
            blockHit
        );

        // If no entity is closer than the block hit, the block hit becomes the result and
        // field_1692 is cleared, so the skipped passenger cannot stay selected.
        if (nextEntityHit != null) {
            client.field_1765 = nextEntityHit;
            client.field_1692 = nextEntityHit.method_17782();
        } else {
            client.field_1765 = blockHit;
            client.field_1692 = null;
        }
    }

    /**
     * Casts a segment of length reach from the player's start point along the normalized look
     * direction. Returns the nearest allowed entity whose grown box that segment crosses, or null
     * if there is none.
     */
    private class_3966 spaosi$pickEntityIgnoringLocalSeatPassengers(
        class_310 client,
        float tickDelta,
        double reach,
        class_239 blockHit
    ) {
        if (client == null || client.field_1724 == null || client.field_1687 == null) {
            return null;
        }

        class_243 start = client.field_1724.method_5836(tickDelta);
        class_243 direction = client.field_1724.method_5828(tickDelta).method_1029();
        class_243 end = start.method_1019(direction.method_1021(reach));
        // The player box is stretched along the look vector by the reach and grown by 1 on every
        // side. With reach 3, it covers 3 blocks ahead plus a 1-block margin.
        class_238 searchBox = client.field_1724.method_5829().method_18804(direction.method_1021(reach)).method_1014(1.0);

        // The local player and its whole tree of passengers are excluded, so riders stacked above
        // the player are never returned.
        Set<Integer> ignoredIds = new HashSet<>();
        ignoredIds.add(client.field_1724.method_5628());
        spaosi$collectPassengerIds(client.field_1724, ignoredIds, 0);

        // 命中方块时，实体必须比方块更近才算
        double maxDistanceSq = reach * reach;
        // Distances are squared (reach 3 gives 9). Only a block hit whose type isn't field_1333
        // and that has a position tightens the limit.
        if (blockHit != null && blockHit.method_17783() != class_239.class_240.field_1333 && blockHit.method_17784() != null) {
            // Example: with reach 3 and a block hit 2 blocks away, the limit drops from 9 to 4, so
            // an entity behind the block loses.
            maxDistanceSq = Math.min(maxDistanceSq, start.method_1025(blockHit.method_17784()));
        }

        class_1297 bestEntity = null;
        class_243 bestHit = null;
        // Starting the best distance at the limit means the strict comparison below rejects any
        // hit at or beyond it. When two hits are equally close, the earlier candidate in the list
        // is kept.
        double bestDistanceSq = maxDistanceSq;
        List<class_1297> entities = client.field_1687.method_8333(
            client.field_1724,
            searchBox,
            candidate -> candidate != null
                && candidate.method_5805()
                && !candidate.method_7325()
                && candidate.method_5863()
                && !ignoredIds.contains(candidate.method_5628())
        );
        for (class_1297 candidate : entities) {
            // Each candidate's box is grown by its own method_5871 value before the test. The
            // returned point is where the segment from start to end meets that box.
            class_238 box = candidate.method_5829().method_1014(candidate.method_5871());
            Optional<class_243> hit = box.method_992(start, end);
            if (hit.isEmpty()) {
                continue;
            }
            double distanceSq = start.method_1025(hit.get());
            if (distanceSq < bestDistanceSq) {
                bestDistanceSq = distanceSq;
                bestEntity = candidate;
                bestHit = hit.get();
            }
        }

        return bestEntity == null ? null : new class_3966(bestEntity, bestHit);
    }

    /**
     * Adds the ids of the entity's passengers and of their passengers, depth first. Recursion
     * stops at depth 16, so riders deeper than that are not excluded. Duplicate ids do no harm
     * because result is a Set.
     */
    private void spaosi$collectPassengerIds(class_1297 entity, Set<Integer> result, int depth) {
        if (entity == null || result == null || depth >= 16) {
            return;
        }
        for (class_1297 passenger : entity.method_5685()) {
            if (passenger == null) {
                continue;
            }
            result.add(passenger.method_5628());
            spaosi$collectPassengerIds(passenger, result, depth + 1);
        }
    }

    /**
     * Walks upward through method_5854 for at most 16 steps. Example: a player riding a mob that
     * rides the local player gives true on the second step. Reaching an entity with no vehicle
     * gives false.
     */
    private boolean spaosi$isSeatPassengerAboveLocalPlayer(class_1297 entity, class_1657 localPlayer) {
        class_1297 current = entity;
        for (int depth = 0; depth < 16 && current != null; depth++) {
            class_1297 vehicle = current.method_5854();
            if (vehicle == null) {
                return false;
            }
            if (vehicle == localPlayer) {
                return true;
            }
            current = vehicle;
        }
        return false;
    }
}
