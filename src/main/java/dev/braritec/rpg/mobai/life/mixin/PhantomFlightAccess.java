/*
 * Accessor interface that writes Phantom's moveTargetPoint field through forest$flightPoint, so
 * code elsewhere can set the phantom's movement point.
 */
package dev.braritec.rpg.mobai.life.mixin;

import net.minecraft.world.entity.monster.Phantom;
import net.minecraft.world.phys.Vec3;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Accessor;

@Mixin(Phantom.class)
public interface PhantomFlightAccess {
    @Accessor("moveTargetPoint") void forest$flightPoint(Vec3 point);
}
