/*
 * A vibration that a listener accepts is handed to EchoService.received with the listener's block,
 * the vibration's source block, the event, the entity that caused it and, for a projectile, its
 * owner. EchoService keeps only those reaching the sculk sensor of a running echo session.
 */
package dev.braritec.rpg.industry.mixin;

import dev.braritec.rpg.industry.echo.EchoService;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Holder;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.projectile.Projectile;
import net.minecraft.world.level.gameevent.GameEvent;
import net.minecraft.world.level.gameevent.vibrations.VibrationSystem;
import net.minecraft.world.phys.Vec3;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(VibrationSystem.Listener.class)
abstract class EchoSensorMixin {
    @Inject(method = "handleGameEvent", at = @At("RETURN"))
    private void forest$echo(ServerLevel level, Holder<GameEvent> event, GameEvent.Context context, Vec3 origin,
            CallbackInfoReturnable<Boolean> callback) {
        if (!callback.getReturnValueZ()) return;
        ((VibrationSystem.Listener) (Object) this).getListenerSource().getPosition(level).ifPresent(sensor -> {
            Entity actor = context.sourceEntity();
            EchoService.received(level, BlockPos.containing(sensor), BlockPos.containing(origin), event, actor,
                    actor instanceof Projectile projectile ? projectile.getOwner() : null);
        });
    }
}
