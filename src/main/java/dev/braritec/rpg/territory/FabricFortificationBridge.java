/*
 * Connects the fortification core to the territory services. initialize installs one anonymous
 * Platform into FortificationHooks, and the callbacks only take effect once it has run. Permission
 * questions go to BeaconClaimService, BeaconTerritoryBoundary and TerritoryCompatibility.
 * Explosion questions go to SiegeExplosionService. Damage bookkeeping goes to the per-server
 * SiegeDamageState, always keyed by the dimension identifier string, the block position and the
 * block's registry identifier, with wall-clock milliseconds for timing.
 */
package dev.braritec.rpg.territory;

import dev.braritec.rpg.demolition.StructuralBlast;
import dev.braritec.rpg.demolition.TntCatalog;
import dev.braritec.rpg.fortification.FortificationHooks;
import dev.braritec.rpg.fortification.FortificationRules;
import dev.braritec.rpg.fortification.FortificationStructure;

import java.util.List;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.ServerExplosion;
import net.minecraft.world.level.block.state.BlockState;

/** Installs territorial, authorization, damage, repair, and contextual hooks into the convention-based core. */
public final class FabricFortificationBridge {
	private FabricFortificationBridge() {
	}

	public static void initialize() {
		FortificationHooks.install(new FortificationHooks.Platform() {
			@Override
			public boolean build(ServerPlayer player, BlockPos position) {
				return BeaconClaimService.allowsBuild(player, position);
			}

			@Override
			public boolean use(ServerPlayer player, BlockPos position) {
				return BeaconClaimService.allowsControl(player, position);
			}

			@Override
			public boolean automation(ServerLevel level, BlockPos source, BlockPos destination) {
				// Automation passes only if the two positions may exchange across the territory
				// boundary and compatibility allows AUTOMATION at both ends; the checks
				// short-circuit in that order.
				return BeaconTerritoryBoundary.allowsTransfer(level, source, destination)
					&& TerritoryCompatibility.allows(level, source, null, TerritoryCompatibility.Action.AUTOMATION)
					&& TerritoryCompatibility.allows(level, destination, null, TerritoryCompatibility.Action.AUTOMATION);
			}

			@Override
			public StructuralBlast.Snapshot legacySnapshot(
				ServerExplosion explosion, List<BlockPos> destroyableBlocks) {
				return SiegeExplosionService.snapshot(explosion, destroyableBlocks);
			}

			@Override
			public boolean raiding(ServerExplosion explosion, FortificationStructure structure) {
				// A structure counts as raided only when a responsible player can be resolved and
				// at least one protected claim covering its members does not authorize that
				// player.
				ServerPlayer player = SiegeExplosionService.responsiblePlayer(
					explosion, explosion.getDirectSourceEntity());
				return player != null && !SiegeExplosionService.unauthorizedClaims(
					SiegeExplosionService.protectedClaims(explosion.level(), structure.members()),
					player.getUUID()).isEmpty();
			}

			@Override
			public boolean explosion(ServerExplosion explosion, FortificationStructure structure) {
				ServerPlayer actor = SiegeExplosionService.responsiblePlayer(
					explosion, explosion.getDirectSourceEntity());
				UUID actorId = actor == null ? null : actor.getUUID();
				// Every member must pass, so a single refusing member vetoes the explosion for the
				// whole structure.
				for (BlockPos position : structure.members()) {
					if (!TerritoryCompatibility.allows(explosion.level(), position, actorId,
						TerritoryCompatibility.Action.EXPLOSION)) {
						return false;
					}
					BeaconClaim claim = BeaconClaimService.activeClaim(explosion.level(), position);
					// A claimed member blocks the explosion in two cases: no responsible player
					// was found, or the player is unauthorized and the member is the claim's
					// beacon foundation. An unauthorized player may therefore still damage claimed
					// members other than the foundation.
					if (claim != null && (actorId == null || !claim.isAuthorized(actorId))
						&& (actorId == null || SiegeExplosionService.isBeaconFoundation(
							claim.beaconPos(), position))) {
						return false;
					}
				}
				return true;
			}

			@Override
			public int damage(ServerLevel level, BlockPos position, BlockState state) {
				// Reads the accumulated damage at the current time without adding any; the result
				// is in half-units.
				return SiegeDamageState.get(level.getServer()).view(level.dimension().identifier().toString(),
					position, identifier(state), System.currentTimeMillis()).accumulatedHalfUnits();
			}

			@Override
			public int hit(ServerLevel level, BlockPos position, BlockState state, int requestedHalfUnits) {
				// Adds the requested half-units against the block's half-unit capacity from
				// FortificationRules, passes a fresh random UUID on every call, and returns the
				// new accumulated total rather than the amount added.
				return SiegeDamageState.get(level.getServer()).apply(level.dimension().identifier().toString(),
					position, identifier(state), requestedHalfUnits, FortificationRules.halfUnits(state),
					System.currentTimeMillis(), UUID.randomUUID()).accumulatedHalfUnits();
			}

			@Override
			public void clear(ServerLevel level, BlockPos position) {
				SiegeDamageState.get(level.getServer()).clear(level.dimension().identifier().toString(), position);
			}

			@Override
			public long impactAge(ServerLevel level, BlockPos position, BlockState state) {
				return SiegeDamageState.get(level.getServer()).impactAge(level.dimension().identifier().toString(),
					position, identifier(state), System.currentTimeMillis());
			}

			@Override
			public String repairStorage() {
				return "braritec_rpg:siege_damage";
			}

			// snapshot and repairRestore form a pair: whatever CompoundTag snapshot produces is
			// what restore expects to receive back.
			@Override
			public CompoundTag repairSnapshot(MinecraftServer server) {
				return SiegeDamageState.get(server).snapshot();
			}

			@Override
			public void repairRestore(MinecraftServer server, CompoundTag value) {
				SiegeDamageState.get(server).restore(value);
			}

			@Override
			public int repair(ServerLevel level, BlockPos position, BlockState state, int requestedHalfUnits) {
				// Returns repairedHalfUnits as reported by SiegeDamageState, which is the repaired
				// amount, not the remaining damage.
				return SiegeDamageState.get(level.getServer())
					.repair(level.dimension().identifier().toString(), position, identifier(state),
						requestedHalfUnits, System.currentTimeMillis()).repairedHalfUnits();
			}

			@Override
			public void impact(ServerExplosion explosion, FortificationStructure structure,
				int before, int after, int required) {
				ServerPlayer actor = SiegeExplosionService.responsiblePlayer(
					explosion, explosion.getDirectSourceEntity());
				// Nothing is recorded without a responsible player or when damage did not grow;
				// for example, before 6 and after 6 records nothing.
				if (actor == null || after <= before) return;
				for (BeaconClaim claim : SiegeExplosionService.unauthorizedClaims(
					SiegeExplosionService.protectedClaims(explosion.level(), structure.members()),
					actor.getUUID())) {
					// One accepted impact is recorded per unauthorized protected claim. The breach
					// flag is after >= required: with before 10, after 14 and required 14, it is
					// true. The source is built by TntCatalog from the direct source entity and
					// its SiegeSourcePolicy classification id.
					SiegeSessionService.recordAcceptedImpact(explosion.level(), claim, actor,
						structure.root(), System.currentTimeMillis(), before, after, required,
						after >= required, TntCatalog.source(explosion.getDirectSourceEntity(),
							SiegeSourcePolicy.classify(explosion.getDirectSourceEntity()).id()));
				}
			}

			// The damage key for a state is its block's registry key as a string, so every state
			// of one block shares the same key.
			private String identifier(BlockState state) {
				return BuiltInRegistries.BLOCK.getKey(state.getBlock()).toString();
			}
		});
	}
}
