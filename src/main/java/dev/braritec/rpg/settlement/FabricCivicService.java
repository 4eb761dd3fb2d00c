/*
 * Wires the civic and colony systems into the Fabric server at initialization. It runs several
 * subsystems' economy setup, then gives CivicRuntime a platform object backed by security, lobby,
 * claim, inventory-lock and neutral-mob services. ColonyRuntime gets a claim-based boundary check,
 * and commands and a coordinated CivicRuntime tick are registered. Lifecycle hooks load colony
 * config and start commits on start, stop commits while stopping, and clear civic runtime state
 * once stopped.
 */
package dev.braritec.rpg.settlement;

import dev.braritec.rpg.classarena.WavePreparation;
import dev.braritec.rpg.creature.WeaverSensors;
import dev.braritec.rpg.industry.locks.AdventureLocks;
import dev.braritec.rpg.inventory.InventoryLockAttachments;
import dev.braritec.rpg.neutral.NeutralMobAttachments;
import dev.braritec.rpg.neutral.NeutralMobProfileGenerator;
import dev.braritec.rpg.official.OfficialLobbyService;
import dev.braritec.rpg.official.OfficialSecurityService;
import dev.braritec.rpg.permissions.BaseRoles;
import dev.braritec.rpg.runtime.RpgServerTickCoordinator;
import dev.braritec.rpg.settlement.colony.ColonyCampaign;
import dev.braritec.rpg.settlement.colony.ColonyCommerce;
import dev.braritec.rpg.settlement.colony.ColonyCommit;
import dev.braritec.rpg.settlement.colony.ColonyConfig;
import dev.braritec.rpg.settlement.colony.ColonyRuntime;
import dev.braritec.rpg.territory.BeaconClaimService;
import dev.braritec.rpg.territory.TerritoryCompatibility;

import net.fabricmc.fabric.api.command.v2.CommandRegistrationCallback;
import net.fabricmc.fabric.api.event.lifecycle.v1.ServerLifecycleEvents;
import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.npc.villager.Villager;

public final class FabricCivicService {
    public static void initialize() {
        WeaverSensors.initializeEconomy();
        ColonyCampaign.initializeEconomy();
        AdventureLocks.initializeEconomy();
        ColonyCommerce.initializeEconomy();
        WavePreparation.initializeEconomy();
        CivicRuntime.configure(new CivicRuntime.Platform() {
            @Override
            public boolean authorized(ServerPlayer player) {
                return OfficialSecurityService.isAuthorized(player)
                        && !OfficialLobbyService.isLobbyPlayer(player)
                        && !OfficialLobbyService.isArenaPlayer(player);
            }

            @Override
            public boolean access(ServerPlayer player, BlockPos pos, boolean build) {
                return build
                        ? BeaconClaimService.allowsBuild(player, pos)
                        : BeaconClaimService.allowsStorageAutomation(player, pos);
            }

            @Override
            public boolean unlocked(ServerPlayer player, int slot) {
                return !InventoryLockAttachments.get(player).isLocked(slot);
            }

            @Override
            public int talent(Villager villager) {
                // A stored neutral-mob profile takes priority; otherwise a profile is generated
                // and only its attribute budget is returned.
                var existing = NeutralMobAttachments.profile(villager);
                if (existing != null) {
                    return existing.attributeBudget();
                }
                // No stored profile: derive one from the villager, world seed and current time
                var seed = villager.getUUID().getMostSignificantBits()
                        ^ villager.getUUID().getLeastSignificantBits()
                        ^ ((ServerLevel) villager.level()).getSeed()
                        ^ villager.level().getGameTime()
                        ^ 0x4e45555452414c52L;
                // Game time is part of the seed, so without a stored profile, calls on different
                // ticks can return different budgets for the same villager.
                return NeutralMobProfileGenerator.generateForMob(
                        seed, "CIVIC", villager
                ).attributeBudget();
            }
        });
        // A null actor is always refused. With no active claim at the position, only
        // TerritoryCompatibility decides; otherwise the actor must also hold role 1 in the claim
        // for building, or role 2 for other actions.
        ColonyRuntime.boundary((level, pos, actor, build) -> {
            var claim = BeaconClaimService.activeClaim(level, pos);
            var role = build ? 1 : 2;
            return actor != null
                    && (claim == null
                            || BaseRoles.has(claim.permissionsFor(actor), role))
                    && TerritoryCompatibility.allows(
                            level,
                            pos,
                            actor,
                            build
                                    ? TerritoryCompatibility.Action.BUILD
                                    : TerritoryCompatibility.Action.AUTOMATION
                    );
        });
        CommandRegistrationCallback.EVENT.register(
                (dispatcher, access, environment) -> CivicCommands.register(dispatcher)
        );
        RpgServerTickCoordinator.register("civic_towns", 20, CivicRuntime::serverTick);
        // On every server start, ColonyConfig.get runs before ColonyCommit.start.
        ServerLifecycleEvents.SERVER_STARTED.register(server -> {
            ColonyConfig.get(server);
            ColonyCommit.start(server);
        });
        ServerLifecycleEvents.SERVER_STOPPING.register(ColonyCommit::stop);
        // Civic runtime state is cleared only after the server has fully stopped, after the
        // stopping hook has halted commits.
        ServerLifecycleEvents.SERVER_STOPPED.register(server -> {
            CivicRuntime.clear(server);
        });
    }
}
