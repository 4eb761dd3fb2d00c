/*
 * Holds the single End-progression runtime and connects it to the server's events and per-tick
 * schedule. The runtime reaches the rest of the mod only through the anonymous platform adapter
 * built here, which reads player attachments, server config, ratings and beacon claims, and which
 * prepares the mobs the runtime spawns. The initialize method registers the damage, entity-load,
 * death, chunk-load, tick and server-stop handlers. Every handler after that feeds the same
 * RUNTIME instance, so all of its state lives for the whole server process and is cleared only
 * when the server stops.
 */
package dev.braritec.rpg.endgame;

import dev.braritec.rpg.config.RpgServerConfig;
import dev.braritec.rpg.config.RpgServerConfigService;
import dev.braritec.rpg.enemy.EnemyAttachments;
import dev.braritec.rpg.enemy.EnemyLootState;
import dev.braritec.rpg.enemy.EnemyProfile;
import dev.braritec.rpg.enemy.EnemyProfileGenerator;
import dev.braritec.rpg.enemy.EnemyRarity;
import dev.braritec.rpg.help.HelpMilestone;
import dev.braritec.rpg.help.ProgressiveHelpService;
import dev.braritec.rpg.industry.forging.CreativeMobContexts;
import dev.braritec.rpg.mmr.PlayerMmrAttachments;
import dev.braritec.rpg.runtime.RpgServerTickCoordinator;
import dev.braritec.rpg.spawn.RegionalBossCatalog;
import dev.braritec.rpg.spawn.SpawnDirector;
import dev.braritec.rpg.spawn.SpawnDirectorAttachments;
import dev.braritec.rpg.spawn.SpawnDirectorService;
import dev.braritec.rpg.territory.BeaconClaim;
import dev.braritec.rpg.territory.BeaconClaimService;

import net.fabricmc.fabric.api.entity.event.v1.ServerLivingEntityEvents;
import net.fabricmc.fabric.api.event.lifecycle.v1.ServerChunkEvents;
import net.fabricmc.fabric.api.event.lifecycle.v1.ServerEntityEvents;
import net.fabricmc.fabric.api.event.lifecycle.v1.ServerLifecycleEvents;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.EntityTypes;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;

/** Wires the End-progression runtime into the Fabric server events. */
public final class EndgameService {
	public static final String CONVERGENCE_STRUCTURE = "braritec_rpg:end_convergence";

	/**
	 * All static entry points below delegate to this one instance, so any state it keeps is shared
	 * across every level and player the server handles.
	 */
	private static final EndgameRuntime RUNTIME = new EndgameRuntime(new EndPlatform() {
		@Override
		public EndProgressionData progress(Player player) {
			return EndProgressionAttachments.get(player);
		}

		@Override
		public EndProgressionData update(ServerPlayer player,
				java.util.function.UnaryOperator<EndProgressionData> updater) {
			return EndProgressionAttachments.update(player, updater);
		}

		@Override
		public RpgServerConfig config(MinecraftServer server) {
			return RpgServerConfigService.current(server);
		}

		@Override
		public int rating(ServerPlayer player) {
			return PlayerMmrAttachments.get(player).rating();
		}

		@Override
		public boolean unclaimed(ServerLevel level, net.minecraft.core.BlockPos position) {
			// A position counts as unclaimed only when no active beacon claim covers it.
			return BeaconClaimService.activeClaim(level, position) == null;
		}

		@Override
		public boolean canUseCore(ServerPlayer player, net.minecraft.core.BlockPos position) {
			// Unclaimed ground is open to everyone, while claimed ground is open only to players
			// the claim authorizes.
			BeaconClaim claim = BeaconClaimService.activeClaim(player.level(), position);
			return claim == null || claim.isAuthorized(player.getUUID());
		}

		@Override
		public void milestone(ServerPlayer player, Milestone milestone) {
			// This switch expression has no default, so adding a constant to Milestone without
			// mapping it here fails to compile. AWAKENED and MASTERED both map to the same help
			// milestone.
			ProgressiveHelpService.onMilestone(player, switch (milestone) {
				case ENCOUNTER_STARTED -> HelpMilestone.SPECIAL_ENCOUNTER_STARTED;
				case ENCOUNTER_COMPLETED -> HelpMilestone.SPECIAL_ENCOUNTER_COMPLETED;
				case AWAKENED, MASTERED -> HelpMilestone.ENDGAME_MILESTONE_COMPLETED;
			});
		}

		@Override
		public void prepareMob(Mob mob, long challengeSeed, int mmr, String bossId, boolean reinforcement) {
			// A non-empty boss id or the reinforcement flag selects a fixed-rarity profile:
			// reinforcements get COMMON, and bosses get MYTHIC seeded with the challenge seed. Any
			// other mob falls through to a spawn-director plan instead.
			if (!bossId.isEmpty() || reinforcement) {
				EnemyProfile generated = EnemyProfileGenerator.generateFixedRarityForMob(challengeSeed,
						reinforcement ? "DIMINISHING_LEGACY_NO_EXTRA_LOOT"
								: "REGIONAL_BOSS:" + bossId,
						reinforcement ? EnemyRarity.COMMON : EnemyRarity.MYTHIC, false, mob);
				// A boss keeps every generated field except abilities, which come from the
				// regional boss catalog entry for bossId. Reinforcements use the generated profile
				// unchanged.
				EnemyProfile profile = reinforcement ? generated
						: new EnemyProfile(generated.schemaVersion(), generated.generationSeed(),
								generated.rarity(), generated.primaryAttributes(),
								RegionalBossCatalog.byId(bossId).abilities(), generated.proceduralName(),
								generated.titleId(), generated.origin());
				mob.setAttached(EnemyAttachments.PROFILE, profile);
				mob.setAttached(EnemyAttachments.LOOT_STATE, EnemyLootState.generated(0, false));
				return;
			}
			// The plan is attached only when the mob is in a server level, so on any other level
			// nothing is attached.
			if (mob.level() instanceof ServerLevel level) {
				SpawnDirector.Plan plan = SpawnDirectorService.profilePlan(level, mob.blockPosition(),
						challengeSeed, SpawnDirector.Context.STRUCTURE, SpawnDirectorService.speciesId(mob),
						mmr);
				mob.setAttached(SpawnDirectorAttachments.PLAN, plan);
			}
		}
	});
	/**
	 * Set once and never reset, not even on server stop, so handlers are registered at most once
	 * per process.
	 */
	private static boolean initialized;

	private EndgameService() {}

	public static EndgameRuntime runtime() {
		return RUNTIME;
	}

	public static boolean canParticipate(ServerPlayer player, String structureId) {
		return RUNTIME.canParticipate(player, structureId);
	}

	public static boolean rewardChallenge(ServerPlayer player, String structureId) {
		return RUNTIME.rewardChallenge(player, structureId);
	}

	public static boolean isGeneratedStructure(String structureId) {
		return EndgameRuntime.isGeneratedStructure(structureId);
	}

	public static void initialize() {
		// Repeated calls return here, which keeps every event handler from being registered twice.
		if (initialized) {
			return;
		}
		initialized = true;
		ServerLivingEntityEvents.AFTER_DAMAGE.register((victim, source, base, effective, blocked) ->
				EndBossAbilities.afterDamage(victim, source, effective, blocked));
		ServerEntityEvents.ENTITY_LOAD.register((entity, level) -> {
			// Entities the challenge runtime reports as cancelled are discarded as soon as they
			// load.
			if (EndChallengeRuntime.cancelledEntity(entity, level)) {
				entity.discard();
			}
		});
		ServerLivingEntityEvents.AFTER_DEATH.register((dead, source) -> {
			// A death is ignored when either the victim or the damage source is excluded from
			// progress by the creative mob context.
			if (CreativeMobContexts.progressExcluded(dead)
					|| CreativeMobContexts.progressExcluded(source)) {
				return;
			}
			// Only deaths in the End count. A dragon death first notifies the runtime, and then
			// every End death, including the dragon's, goes to the challenge runtime.
			if (dead.level() instanceof ServerLevel level && Level.END.equals(level.dimension())) {
				if (dead.getType() == EntityTypes.ENDER_DRAGON) {
					RUNTIME.onDragonDefeated(level);
				}
				EndChallengeRuntime.onDeath(RUNTIME, dead);
			}
		});
		ServerChunkEvents.CHUNK_LOAD.register((level, chunk, created) ->
				RUNTIME.chunkLoaded(level, chunk.getPos(), created));
		// This runs every server tick, but only while the End level exists; when it is not loaded,
		// none of the passes below run.
		RpgServerTickCoordinator.register("endgame_progression",
				1, server -> {
					ServerLevel end = server.getLevel(Level.END);
					if (end != null) {
						RUNTIME.tickLevel(end);
						EndChallengeRuntime.tick(RUNTIME, end);
					}
					// The full progression pass runs every 10 ticks.
					if (end != null && end.getGameTime() % 10L == 0L) {
						// The interval follows the End's game time, so at game time 120 the full
						// pass runs, and at 125 it does not.
						RUNTIME.tick(server);
					}
				});
		// After a stop, the runtime and challenge state are cleared, while the registered handlers
		// stay in place.
		ServerLifecycleEvents.SERVER_STOPPED.register(server -> {
			RUNTIME.clear();
			EndChallengeRuntime.clear(server);
		});
	}
}
