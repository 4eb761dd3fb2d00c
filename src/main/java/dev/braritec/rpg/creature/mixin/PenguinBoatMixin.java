/*
 * Runs after each controlBoat call. A cached flag, refreshed every 20 ticks, records whether the
 * boat is in water with a living, swimming Penguin nearby; this avoids an entity search on every
 * tick. The boost applies only while both paddles are active, and it raises horizontal speed
 * toward 0.45 by at most 1 percent per call.
 */
package dev.braritec.rpg.creature.mixin;

import dev.braritec.rpg.creature.bestiary.Penguin;

import net.minecraft.world.entity.vehicle.boat.AbstractBoat;
import net.minecraft.world.phys.Vec3;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/** Slightly boosts a paddling boat while a swimming penguin is within five blocks. */
@Mixin(AbstractBoat.class)
abstract class PenguinBoatMixin {
    /**
     * Per-boat cache that is never saved; it stays false until the first refresh.
     */
    @Unique private boolean forest$penguin;

    @Inject(method = "controlBoat", at = @At("TAIL"))
    private void forest$penguinBoat(CallbackInfo ci) {
        AbstractBoat b = (AbstractBoat) (Object) this;
        if (b.tickCount % 20 == 0) {
            forest$penguin = b.isInWater() && !b.level().getEntitiesOfClass(
                    Penguin.class, b.getBoundingBox().inflate(5.0),
                    p -> p.isAlive() && p.isInWater()).isEmpty();
        }
        if (!forest$penguin || !b.isInWater() || !b.getPaddleState(0) || !b.getPaddleState(1)) return;
        Vec3 v = b.getDeltaMovement();
        double speed = v.horizontalDistance();
        if (speed > 0 && speed < 0.45) {
            // For example, speed 0.3 gives 0.45/0.3 = 1.5, which is capped to 1.01. At 0.449 the
            // factor is about 1.002, so this step never pushes speed past 0.45.
            double f = Math.min(1.01, 0.45 / speed);
            b.setDeltaMovement(v.x * f, v.y, v.z * f);
        }
    }
}
