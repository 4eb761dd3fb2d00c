/*
 * Feeds server-side events into LivingWorldNoise. Two specific level event ids are recorded as
 * noise at the event's block with the value 12, and every game event is passed on to
 * LivingWorldNoise.hear along with its position and context.
 */
package dev.braritec.rpg.mobai.life.mixin;

import dev.braritec.rpg.mobai.life.LivingWorldNoise;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Holder;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.gameevent.GameEvent;
import net.minecraft.world.phys.Vec3;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(ServerLevel.class)
abstract class LivingWorldNoiseMixin {
    @Inject(method = "levelEvent", at = @At("TAIL"))
    private void forest$doorKnock(Entity actor, int event, BlockPos pos, int data,
                                  CallbackInfo ci) {
        // Both hooks run at TAIL, after vanilla has handled the event; all other level event ids
        // record nothing.
        if (event == 1019 || event == 1021)
            LivingWorldNoise.record((ServerLevel) (Object) this, pos, 12);
    }

    @Inject(method = "gameEvent", at = @At("TAIL"))
    private void forest$boundedHearing(Holder<GameEvent> event, Vec3 position,
                                       GameEvent.Context ctx, CallbackInfo ci) {
        LivingWorldNoise.hear((ServerLevel) (Object) this, event, position, ctx);
    }
}
