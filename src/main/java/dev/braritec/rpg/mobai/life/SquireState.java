/*
 * Per-pillager squire data, where disabledUntil is a game time that blocks guarding and striking.
 * Carrier exposes this data plus the squire flag and pose, and isSquire checks both.
 */
package dev.braritec.rpg.mobai.life;

import net.minecraft.world.entity.monster.illager.Pillager;

public final class SquireState {
	public boolean installed;
	public long disabledUntil;

	public interface Carrier {
		SquireState forest$squireState();

		boolean forest$isSquire();

		void forest$setSquire(boolean squire);

		byte forest$squirePose();

		void forest$squirePose(byte pose);
	}

	public static boolean isSquire(Object entity) {
		return entity instanceof Pillager pillager && pillager instanceof Carrier carrier && carrier.forest$isSquire();
	}
}
