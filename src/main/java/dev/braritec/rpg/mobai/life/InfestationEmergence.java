/*
 * Spawns a silverfish out of a host block that stays hidden, silent, weightless and without
 * physics for a short warning countdown, then reveals it. spawn stores the mob's original flags
 * and the host block state in a Waiting object on its LivingWorldState. tick re-hides the mob,
 * plays a stone hit once, sheds host-block particles and counts down, restoring the saved flags at
 * zero. save and load carry the countdown and flags across reloads. Each other waiting silverfish
 * within 5 blocks adds 10 ticks to the countdown, counting at most two, so emergences that crowd
 * together are staggered.
 */
package dev.braritec.rpg.mobai.life;

import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.BlockParticleOption;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.EntitySpawnReason;
import net.minecraft.world.entity.EntityTypes;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.monster.Silverfish;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.storage.ValueInput;
import net.minecraft.world.level.storage.ValueOutput;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

public final class InfestationEmergence {
	public static final int WARNING_TICKS = 20;
	/**
	 * Upper bound applied on load; spawn can reach it exactly, since 20 + 2 * 10 = 40.
	 */
	public static final int MAX_WARNING_TICKS = 40;
	private static final String KEY = "forest_infestation_226";
	/**
	 * Holds the visibility, sound, gravity and physics flags as they were before hide changed
	 * them, so they can be put back on emergence.
	 */
	public static final class Waiting {
		public int remaining;
		final boolean invisible, silent, noGravity, noPhysics;
		final BlockState host;
		/**
		 * Makes the stone hit in tick play only on the first waiting tick.
		 */
		boolean announced;
		Waiting(int remaining, boolean invisible, boolean silent, boolean noGravity, boolean noPhysics, BlockState host) {
			this.remaining = remaining; this.invisible = invisible; this.silent = silent;
			this.noGravity = noGravity; this.noPhysics = noPhysics; this.host = host;
		}
	}
	private InfestationEmergence() {}
	public static void spawn(ServerLevel level, BlockPos pos, BlockState host) {
		// If creation returns null, nothing is spawned and no state is recorded.
		Silverfish mob = EntityTypes.SILVERFISH.create(level, EntitySpawnReason.TRIGGERED); if (mob == null) return;
		mob.snapTo(pos.getX() + 0.5, pos.getY(), pos.getZ() + 0.5, 0, 0);
		// The new mob is not yet in the level, so it never counts itself. With three waiting
		// silverfish nearby, the limit keeps two and the countdown becomes 20 + 20 = 40.
		int nearby = (int) level.getEntitiesOfClass(Silverfish.class, new AABB(pos).inflate(5), m -> m.isAlive() && waiting(m)).stream().limit(2).count();
		// The flags are read before hide so that the saved values are the mob's own defaults and
		// not the hidden ones.
		LivingWorldState.of(mob).infestation = new Waiting(WARNING_TICKS + nearby * 10, mob.isInvisible(), mob.isSilent(), mob.isNoGravity(), mob.noPhysics, host);
		// Hiding happens before the entity is added, so it never shows up unhidden.
		hide(mob); level.addFreshEntity(mob);
	}
	/**
	 * Also called on every waiting tick, which keeps velocity and navigation stopped for the whole
	 * countdown.
	 */
	private static void hide(Mob mob) {
		mob.setInvisible(true); mob.setSilent(true); mob.setNoGravity(true);
		mob.noPhysics = true; mob.setDeltaMovement(Vec3.ZERO); mob.getNavigation().stop();
	}
	public static boolean tick(Mob mob) {
		// Returns false when the mob is not waiting or when this runs on the client; otherwise it
		// returns true, including on the tick the mob emerges.
		Waiting waiting = LivingWorldState.of(mob).infestation; if (waiting == null || mob.level().isClientSide()) return false;
		ServerLevel level = (ServerLevel) mob.level(); hide(mob);
		if (!waiting.announced) { waiting.announced = true; level.playSound(null, mob.blockPosition(), SoundEvents.STONE_HIT, SoundSource.HOSTILE, 0.65F, 0.7F); }
		// The check runs before the decrement, so a countdown of 20 shows particles at 20, 15, 10
		// and 5.
		if (waiting.remaining % 5 == 0) level.sendParticles(new BlockParticleOption(ParticleTypes.BLOCK, waiting.host), mob.getX(), mob.getY() + 0.12, mob.getZ(), 6, 0.2, 0.07, 0.2, 0.015);
		// Pre-decrement: a saved remaining of 1 emerges on the first tick after load.
		if (--waiting.remaining == 0) {
			// The mob stays invisible if it was invisible before or if it now has an active
			// invisibility effect.
			mob.setInvisible(waiting.invisible || mob.hasEffect(MobEffects.INVISIBILITY)); mob.setSilent(waiting.silent);
			mob.setNoGravity(waiting.noGravity); mob.noPhysics = waiting.noPhysics;
			LivingWorldState.of(mob).infestation = null; mob.spawnAnim();
			mob.playSound(SoundEvents.SILVERFISH_AMBIENT, 0.7F, 1);
		}
		return true;
	}
	/**
	 * Accepts any object and returns false for anything that is not a silverfish.
	 */
	public static boolean waiting(Object entity) { return entity instanceof Silverfish && LivingWorldState.of(entity).infestation != null; }
	/**
	 * Nothing is written when the mob is not waiting, so load later reads 0 for KEY and leaves the
	 * state empty.
	 */
	public static void save(Mob mob, ValueOutput output) {
		Waiting waiting = LivingWorldState.of(mob).infestation; if (waiting == null) return;
		output.putInt(KEY, waiting.remaining);
		output.putBoolean("forest_infestation_226_invisible", waiting.invisible); output.putBoolean("forest_infestation_226_silent", waiting.silent);
		output.putBoolean("forest_infestation_226_gravity", waiting.noGravity); output.putBoolean("forest_infestation_226_physics", waiting.noPhysics);
		output.store("forest_infestation_226_host", BlockState.CODEC, waiting.host);
	}
	public static void load(Mob mob, ValueInput input) {
		// State is cleared first so a reused mob never keeps an older countdown. Negative values
		// clamp to 0 and mean not waiting; values above 40 clamp to 40.
		LivingWorldState.of(mob).infestation = null; int remaining = Math.clamp(input.getIntOr(KEY, 0), 0, MAX_WARNING_TICKS);
		if (!(mob instanceof Silverfish) || remaining == 0) return;
		// Missing flag keys default to false; a missing or unreadable host falls back to the
		// default stone state.
		LivingWorldState.of(mob).infestation = new Waiting(remaining, input.getBooleanOr("forest_infestation_226_invisible", false), input.getBooleanOr("forest_infestation_226_silent", false), input.getBooleanOr("forest_infestation_226_gravity", false), input.getBooleanOr("forest_infestation_226_physics", false), input.read("forest_infestation_226_host", BlockState.CODEC).orElse(Blocks.STONE.defaultBlockState()));
		// Hidden immediately so the loaded mob does not show before its first tick.
		hide(mob);
	}
}
