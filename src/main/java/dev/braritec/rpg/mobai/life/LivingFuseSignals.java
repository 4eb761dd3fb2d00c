/*
 * Turns a creeper's swelling into bands from 0 to 3 and keeps a windup or rest pose alive while it
 * swells. It puffs a ring of smoke whenever the band changes to a nonzero value, and clears the
 * pose when the fuse drops back to 0.
 */
package dev.braritec.rpg.mobai.life;

import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.monster.Creeper;

public final class LivingFuseSignals {
	public static void tick(Creeper mob) {
		if (!(mob.level() instanceof ServerLevel l)) return; LivingWorldState state = LivingWorldState.of(mob);
		// For example, fuse 0.5 gives 1 + 1 = 2, fuse 0.7 gives 3, and a full fuse of 1 gives 4,
		// which is capped to 3.
		float fuse = mob.getSwelling(1); int band = fuse <= 0 ? 0 : Math.min(3, 1 + (int) (fuse * 3));
		// The pose expires 2 ticks ahead, so it lapses quickly once this stops being renewed.
		if (band > 0) LivingWorldPose.begin(mob, mob.getSwellDir() > 0 ? LivingWorldPose.WINDUP : LivingWorldPose.REST, l.getGameTime() + 2);
		if (band != state.creeperBand && !mob.isInvisible() && band > 0) {
			double radius = 0.25 + band * 0.12;
			// Four puffs at quarter turns form a ring whose radius grows with the band; band 3
			// gives 0.61.
			for (int i = 0; i < 4; i++) { double a = i * Math.PI * 0.5; l.sendParticles(ParticleTypes.SMOKE, mob.getX() + Math.cos(a) * radius, mob.getY() + 0.2, mob.getZ() + Math.sin(a) * radius, 1, 0, 0.03, 0, 0); }
		}
		if (band == 0 && state.creeperBand != 0) LivingWorldPose.clear(mob); state.creeperBand = band;
	}
	private LivingFuseSignals() {}
}
