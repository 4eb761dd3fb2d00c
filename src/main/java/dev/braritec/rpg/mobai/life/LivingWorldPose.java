/*
 * Poses are set only on the server, with an absolute expiry tick in LivingWorldState.poseUntil,
 * and tick clears them once they expire or the mob dies or loses its AI.
 */
package dev.braritec.rpg.mobai.life;

import net.minecraft.world.entity.Mob;

/** Pose curta de comunicação, guardada nas entidades através de Carrier. */
public final class LivingWorldPose {
	public static final byte NONE = 0, WINDUP = 1, REST = 2, CAMOUFLAGE = 3, THRUST = 4, GRAB = 5;
	private LivingWorldPose() {}
	/**
	 * Anything that does not implement Carrier reads as NONE.
	 */
	public static byte of(Object entity) { return entity instanceof Carrier carrier ? carrier.forest$livingPose() : NONE; }
	public static void begin(Mob mob, byte pose, long until) {
		// The mob must implement Carrier, or the cast that follows throws.
		if (mob.level().isClientSide()) return; LivingWorldState.of(mob).poseUntil = until;
		((Carrier) mob).forest$livingPose(pose);
	}
	/**
	 * An expiry of 0 makes any later tick comparison treat the pose as already expired.
	 */
	public static void clear(Mob mob) { begin(mob, NONE, 0); }
	/** Limpa a pose expirada ou de mobs mortos ou sem IA. */
	public static void tick(Mob mob) {
		if (!mob.level().isClientSide() && of(mob) != NONE && (!mob.isAlive() || mob.isNoAi()
				|| mob.level().getGameTime() >= LivingWorldState.of(mob).poseUntil)) clear(mob);
	}
	public interface Carrier { byte forest$livingPose(); void forest$livingPose(byte pose); }
	public interface RenderState { byte forest$livingRenderPose(); void forest$livingRenderPose(byte pose); }
}
