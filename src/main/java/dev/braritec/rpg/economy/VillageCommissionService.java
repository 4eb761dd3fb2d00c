/*
 * Wires the village commission feature into the server once. It initializes projects, routes help
 * milestones, and registers entity-use, death, conversion, tick and lifecycle hooks that all lead
 * into VillageCommissionRuntime and the persistent VillageCommissionState. Player interactions and
 * mob events become contract progress, and raid losses become village recovery debt. A cured
 * zombie villager completes a rescue only if a matching intent was recorded earlier. The two
 * public static helpers forward to the runtime, so outside callers need only this class as an
 * entry point.
 */
package dev.braritec.rpg.economy;

import dev.braritec.rpg.BraritecRpgMod;
import dev.braritec.rpg.help.HelpMilestone;
import dev.braritec.rpg.help.ProgressiveHelpService;
import dev.braritec.rpg.industry.forging.CreativeMobContexts;
import dev.braritec.rpg.mobai.VillagerWorkstationInspection;
import dev.braritec.rpg.runtime.RpgServerTickCoordinator;

import java.util.UUID;

import net.fabricmc.fabric.api.entity.event.v1.ServerLivingEntityEvents;
import net.fabricmc.fabric.api.event.lifecycle.v1.ServerLifecycleEvents;
import net.fabricmc.fabric.api.event.player.UseEntityCallback;
import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.animal.golem.IronGolem;
import net.minecraft.world.entity.monster.Monster;
import net.minecraft.world.entity.monster.zombie.ZombieVillager;
import net.minecraft.world.entity.npc.villager.Villager;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.entity.raid.Raider;
import net.minecraft.world.level.block.state.BlockState;

/** Composition root for commissions and village development. */
public final class VillageCommissionService {
    /**
     * Guards initialize so repeated calls do not register every event handler a second time;
     * nothing here resets it, including the server-stop hook.
     */
    private static boolean initialized;

    private VillageCommissionService() {}

    public static void initialize() {
        if (initialized) {
            return;
        }
        initialized = true;
        VillageProjectService.initialize();
        // Any milestone event string other than "offered" is reported as a completed commission.
        VillageCommissionRuntime.configure((player, event) -> ProgressiveHelpService.onMilestone(
                player, event.equals("offered") ? HelpMilestone.VILLAGER_COMMISSION_OFFERED
                        : HelpMilestone.COMMISSION_COMPLETED));
        UseEntityCallback.EVENT.register((player, world, hand, entity, hit) -> {
            // Only server-side players in a server level are handled; anything else falls through
            // with PASS.
            if (!(player instanceof ServerPlayer serverPlayer)
                    || !(world instanceof ServerLevel)) {
                return InteractionResult.PASS;
            }
            // Only a sneaking use on a villager opens commissions. When the workstation inspection
            // claims this use, PASS leaves it to that path; otherwise the runtime's result is
            // returned and may consume the click.
            if (entity instanceof Villager villager && serverPlayer.isShiftKeyDown()) {
                if (VillagerWorkstationInspection.requested(serverPlayer, hand)) {
                    return InteractionResult.PASS;
                }
                return VillageCommissionRuntime.interactVillager(serverPlayer, villager, hand);
            }
            // Golem repairs and zombie villager rescues are only recorded here, and PASS is still
            // returned so the normal interaction goes ahead.
            if (entity instanceof IronGolem golem) {
                VillageCommissionRuntime.recordGolemRepair(serverPlayer, golem, hand);
            }
            if (entity instanceof ZombieVillager zombie) {
                VillageCommissionRuntime.recordRescue(serverPlayer, zombie, hand);
            }
            return InteractionResult.PASS;
        });
        ServerLivingEntityEvents.AFTER_DEATH.register((dead, killed) -> {
            // Mobs excluded from progress, on either the victim or the damage-source side, never
            // produce raid debt or threat credit.
            if (CreativeMobContexts.progressExcluded(dead)
                    || CreativeMobContexts.progressExcluded(killed)) {
                return;
            }
            if (!(dead.level() instanceof ServerLevel level)) {
                return;
            }
            // A villager or iron golem counts as a raid loss only when a Raider landed the kill
            // and a raid is active at the victim's block. A villager adds 12 debt and a golem 20,
            // both positive as recordRaidLoss requires.
            if ((dead instanceof Villager || dead instanceof IronGolem)
                    && killed.getEntity() instanceof Raider
                    && level.isRaided(dead.blockPosition())) {
                int debtValue = dead instanceof Villager ? 12 : 20;
                VillageCommissionState.get(level.getServer())
                        .recordRaidLoss(VillageCommissionRuntime.villageKey(dead), debtValue);
            }
            // Threat credit uses the victim's kill credit rather than the damage source, so only a
            // player holding that credit is rewarded.
            if (dead instanceof Monster
                    && dead.getKillCredit() instanceof ServerPlayer killer) {
                VillageCommissionRuntime.recordThreat(killer, dead);
            }
        });
        ServerLivingEntityEvents.MOB_CONVERSION.register((previous, converted, converter) -> {
            // Only a zombie villager turning into a villager on a server level can finish a
            // rescue.
            if (!(previous instanceof ZombieVillager) || !(converted instanceof Villager)
                    || !(converted.level() instanceof ServerLevel level)) {
                return;
            }
            // Reads the overworld game time rather than this level's, so conversions in every
            // dimension are checked against one clock.
            long now = level.getServer().overworld().getGameTime();
            VillageCommissionState state = VillageCommissionState.get(level.getServer());
            // finishRescue removes the intent either way, so a zombie's conversion is credited at
            // most once. A null result means there was no intent, it expired, or the contract no
            // longer matches.
            VillageRescueIntent intent = state.finishRescue(
                    previous.getUUID().toString(), now);
            if (intent == null) {
                return;
            }
            // Adds one point to the rescue contract, passing the zombie UUID's low bits as the
            // evidence value.
            VillageCommission updated = state.advance(intent.playerId(),
                    VillageCommissionType.RESCUE_VILLAGER, intent.villageKey(), 1,
                    previous.getUUID().getLeastSignificantBits());
            ServerPlayer player;
            // Progress is already stored before this lookup. A stored player id that is not a
            // UUID, or a player who is offline, only skips the on-screen update.
            try {
                player = level.getServer().getPlayerList()
                        .getPlayer(UUID.fromString(intent.playerId()));
            } catch (IllegalArgumentException notUuid) {
                return;
            }
            if (player != null && updated != null) {
                VillageCommissionRuntime.showProgress(player, updated);
            }
        });
        RpgServerTickCoordinator.register("village_commissions",
                200, VillageCommissionRuntime::expireContracts);
        RpgServerTickCoordinator.register("unique_hunt_observation", 1,
                VillageCommissionHunt::tick);
        // Calling get when the server starts loads or creates the saved data before any event
        // needs it.
        ServerLifecycleEvents.SERVER_STARTED.register(VillageCommissionState::get);
        // Runtime state is cleared on stop, while the persistent state stays with the world save.
        ServerLifecycleEvents.SERVER_STOPPED.register(VillageCommissionRuntime::clear);
        BraritecRpgMod.LOGGER.info(
                "Encargos y evoluci\u00f3n de poblados Alpha 96 registrados.");
    }

    /**
     * Public entry point for block placements; all handling is in VillageCommissionRuntime.
     */
    public static void recordPlacement(ServerPlayer player, BlockPos pos, BlockState state) {
        VillageCommissionRuntime.recordPlacement(player, pos, state);
    }

    /**
     * Public entry point for trade pricing; the runtime applies the adjustment for this villager
     * and player.
     */
    public static void applyCommunityPrices(Villager villager, Player player) {
        VillageCommissionRuntime.applyCommunityPrices(villager, player);
    }
}
