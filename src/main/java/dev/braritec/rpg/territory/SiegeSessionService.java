/*
 * Tracks siege sessions and tells claim owners about them. On setup it installs how long a session
 * lasts, records who lights creepers with flint and steel, prunes expired sessions and ignition
 * records on a tick schedule, and reminds owners of ongoing sieges when they join. The state is
 * held in SiegeSessionState and SiegeIgnitionAttribution, shared by the event hooks and by
 * recordAcceptedImpact. recordAcceptedImpact is the entry point for each accepted hit on a claimed
 * structure; it updates the session first and then chooses which owner alert, if any, to send.
 */
package dev.braritec.rpg.territory;

import dev.braritec.rpg.config.RpgServerConfigService;
import dev.braritec.rpg.help.HelpMilestone;
import dev.braritec.rpg.help.ProgressiveHelpService;
import dev.braritec.rpg.runtime.RpgServerTickCoordinator;

import net.fabricmc.fabric.api.entity.event.v1.ServerPlayerEvents;
import net.fabricmc.fabric.api.event.lifecycle.v1.ServerLifecycleEvents;
import net.fabricmc.fabric.api.event.player.UseEntityCallback;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.monster.Creeper;
import net.minecraft.world.item.Items;

public final class SiegeSessionService {
    /**
     * Guards initialize so the callbacks and tick task are registered at most once, even if setup
     * runs again.
     */
    private static boolean initialized;
    private SiegeSessionService() {}
    public static void initialize() {
        if (initialized) return;
        initialized = true;
        // Session length comes from the live server config in minutes and is turned into
        // milliseconds, so 10 minutes gives 600000 ms.
        SiegeSessionRuntime.install(server -> RpgServerConfigService.current(server).siege().siegeSessionMinutes() * 60_000L);
        UseEntityCallback.EVENT.register((player, level, hand, entity, hit) -> {
            // Only a server player holding flint and steel in the hand used on a creeper counts;
            // other interactions leave no record.
            if (player instanceof ServerPlayer player_ && entity instanceof Creeper creeper
                    && player_.getItemInHand(hand).is(Items.FLINT_AND_STEEL)) {
                // The ignition is only recorded and the interaction is never handled here, so
                // returning PASS lets vanilla ignition and other handlers still run.
                SiegeIgnitionAttribution.record(creeper.getUUID(), player_.getUUID(), System.currentTimeMillis());
            }
            return InteractionResult.PASS;
        });
        ServerPlayerEvents.JOIN.register(SiegeSessionService::notifyJoinedOwner);
        ServerLifecycleEvents.SERVER_STOPPED.register(server -> SiegeIgnitionAttribution.clear());
        // The cleanup interval is read from config on every tick, so a config change takes effect
        // without re-registering.
        RpgServerTickCoordinator.register("siege_sessions", 1, server -> {
            int interval = RpgServerConfigService.current(server).territory().siegeSessionCleanupIntervalTicks();
            // floorMod keeps the check non-negative; with an interval of 20, cleanup runs on ticks
            // 0, 20, 40 and so on.
            if (Math.floorMod(server.getTickCount(), interval) == 0) {
                long now = System.currentTimeMillis();
                // Both stores are pruned with the same timestamp, so sessions and ignition records
                // expire against one clock reading.
                SiegeSessionState.get(server).cleanupExpired(now);
                SiegeIgnitionAttribution.prune(now);
            }
        });
    }
    /**
     * Called on join: for each claim this player owns that is active now, it reports a
     * still-running siege with its attacker count, structure count and beacon position.
     */
    private static void notifyJoinedOwner(ServerPlayer owner) {
        long now = System.currentTimeMillis();
        SiegeSessionState sessions = SiegeSessionState.get(owner.level().getServer());
        for (BeaconClaim claim : BeaconClaimState.get(owner.level().getServer()).claims())
            if (claim.ownerId().equals(owner.getUUID()) && claim.activeAt(now)) {
                SiegeSessionSummary summary = sessions.summary(claim.claimId(), now);
                // summary() prunes expired sessions first, so a siege that ended while the owner
                // was away sends nothing.
                if (!summary.active()) continue;
                owner.sendSystemMessage(Component.translatable("siege.braritec_rpg.resumed",
                        summary.attackerCount(), summary.structureCount(), claim.beaconPos().getX(),
                        claim.beaconPos().getY(), claim.beaconPos().getZ()));
                ProgressiveHelpService.onMilestone(owner, HelpMilestone.CLAIM_INTERACTION);
                ProgressiveHelpService.onMilestone(owner, HelpMilestone.SIEGE_WARNING_OBSERVED);
            }
    }
    /**
     * Call order inside is fixed: the session is recorded before any alert, so the started flag
     * reflects this very impact.
     */
    public static void recordAcceptedImpact(ServerLevel level, BeaconClaim claim, ServerPlayer attacker, BlockPos structure,
                                            long nowMillis, int previousDamage, int currentDamage, int requiredDamage,
                                            boolean destroyed, String sourceId) {
        SiegeSessionState.Result result = SiegeSessionState.get(level.getServer())
                .recordImpact(claim.claimId(), attacker.getUUID(), structure, nowMillis);
        // The attacker always gets the help milestones, even when the owner is offline and no
        // alert follows.
        ProgressiveHelpService.onMilestone(attacker, HelpMilestone.CLAIM_INTERACTION);
        ProgressiveHelpService.onMilestone(attacker, HelpMilestone.SIEGE_WARNING_OBSERVED);
        ServerPlayer owner = level.getServer().getPlayerList().getPlayer(claim.ownerId());
        if (owner != null) {
            ProgressiveHelpService.onMilestone(owner, HelpMilestone.CLAIM_INTERACTION);
            ProgressiveHelpService.onMilestone(owner, HelpMilestone.SIEGE_WARNING_OBSERVED);
        }
        if (destroyed) {
            ProgressiveHelpService.onMilestone(attacker, HelpMilestone.SIEGE_RESOLVED);
            if (owner != null) ProgressiveHelpService.onMilestone(owner, HelpMilestone.SIEGE_RESOLVED);
        }
        // With no online owner there is nobody to alert, so only the session and milestone work
        // above takes place.
        if (owner == null) return;
        SiegeAlertPolicy.Level alert = SiegeAlertPolicy.transition(previousDamage, currentDamage, requiredDamage, destroyed);
        // A first impact that crosses no damage threshold still tells the owner that a siege
        // began; threshold alerts take priority over STARTED.
        if (alert == SiegeAlertPolicy.Level.NONE && result.started()) alert = SiegeAlertPolicy.Level.STARTED;
        if (alert == SiegeAlertPolicy.Level.NONE) return;
        String key = switch (alert) {
            case STARTED -> "siege.braritec_rpg.started";
            case ESCALATED -> "siege.braritec_rpg.escalated";
            case CRITICAL -> "siege.braritec_rpg.critical";
            case BREACHED -> "siege.braritec_rpg.breached";
            // Unreachable because NONE returned above, but the switch must cover every constant.
            case NONE -> throw new IllegalStateException("silent alert");
        };
        owner.sendSystemMessage(Component.translatable(key, attacker.getDisplayName(), sourceId,
                claim.beaconPos().getX(), claim.beaconPos().getY(), claim.beaconPos().getZ()));
    }
}
