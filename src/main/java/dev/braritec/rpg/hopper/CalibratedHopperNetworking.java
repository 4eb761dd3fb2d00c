/*
 * Registers the request and response payload types and the server handler that reads or edits the
 * filter of the calibrated hopper a player has open. Each request passes, in order, an
 * authorization check, a per-player rate limit, a check that the client can receive the response,
 * and openTarget's validation. A slot of zero or more then writes the cursor stack, or an empty
 * template, into that slot after a claim check. Every accepted request is answered with the stored
 * filter, and rate-limiter state is dropped per player on disconnect and entirely when the server
 * stops.
 */
package dev.braritec.rpg.hopper;

import dev.braritec.rpg.BraritecRpgMod;
import dev.braritec.rpg.help.HelpMilestone;
import dev.braritec.rpg.help.ProgressiveHelpService;
import dev.braritec.rpg.network.PlayerRequestRateLimiter;
import dev.braritec.rpg.official.OfficialSecurityService;
import dev.braritec.rpg.territory.BeaconClaimService;

import net.fabricmc.fabric.api.event.lifecycle.v1.ServerLifecycleEvents;
import net.fabricmc.fabric.api.networking.v1.PayloadTypeRegistry;
import net.fabricmc.fabric.api.networking.v1.ServerPlayConnectionEvents;
import net.fabricmc.fabric.api.networking.v1.ServerPlayNetworking;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.inventory.HopperMenu;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.entity.HopperBlockEntity;

/** Authoritative filter protocol for calibrated hoppers. */
public final class CalibratedHopperNetworking {
    private static final PlayerRequestRateLimiter RATE_LIMITER =
            new PlayerRequestRateLimiter(1L);
    /**
     * The flag is set before any registration, so a repeated call returns early.
     */
    private static boolean initialized;

    private CalibratedHopperNetworking() {
    }

    /** Registers payloads and handlers once; later calls do nothing. */
    public static void initialize() {
        if (initialized) {
            return;
        }
        initialized = true;
        PayloadTypeRegistry.serverboundPlay().register(CalibratedHopperRequestPayload.TYPE,
                CalibratedHopperRequestPayload.CODEC);
        PayloadTypeRegistry.clientboundPlay().register(CalibratedHopperResponsePayload.TYPE,
                CalibratedHopperResponsePayload.CODEC);
        ServerPlayNetworking.registerGlobalReceiver(CalibratedHopperRequestPayload.TYPE,
                (payload, context) -> {
                    ServerPlayer player = context.player();
                    // Unauthorized players are dropped silently, without counting against the rate
                    // limit.
                    if (!OfficialSecurityService.isAuthorized(player)) {
                        return;
                    }
                    // The limit is keyed by player UUID and the level's game time; a refused
                    // request is noted as rejected and gets no answer.
                    if (!RATE_LIMITER.tryAcquire(player.getUUID(), player.level().getGameTime())) {
                        OfficialSecurityService.noteRejectedRequest(player);
                        return;
                    }
                    // This is checked before any change, so a client without the response channel
                    // never has its filter modified.
                    if (!ServerPlayNetworking.canSend(player,
                            CalibratedHopperResponsePayload.TYPE)) {
                        return;
                    }
                    HopperBlockEntity hopper = openTarget(player, payload);
                    if (hopper == null) {
                        return;
                    }
                    // Slot -1 skips the edit and only asks for the current filter; the claim check
                    // applies to edits alone.
                    if (payload.slot() >= 0) {
                        if (!BeaconClaimService.allowsControl(player, payload.hopperPos())) {
                            return;
                        }
                        ItemStack carried = player.containerMenu.getCarried();
                        // A clear request or an empty cursor stores an empty template; otherwise
                        // the carried stack is passed, and withTemplate stores a one-item copy
                        // rather than the cursor stack itself.
                        ItemStack template =
                                payload.clear() || carried.isEmpty() ? ItemStack.EMPTY : carried;
                        HopperFilterData before = HopperFilterAttachments.get(hopper);
                        HopperFilterData after = before.withTemplate(payload.slot(), template);
                        HopperFilterAttachments.set(hopper, after);
                        if (!after.equals(before)) {
                            ProgressiveHelpService.onMilestone(player,
                                    HelpMilestone.AUTOMATION_CONFIGURED);
                        }
                    }
                    // The filter is re-read after the write, so the client gets what was
                    // persisted, such as the all-empty default once the last template is cleared
                    // and the attachment removed.
                    ServerPlayNetworking.send(player, new CalibratedHopperResponsePayload(
                            payload.hopperPos(), HopperFilterAttachments.get(hopper)));
                });
        ServerPlayConnectionEvents.DISCONNECT.register(
                (handler, server) -> RATE_LIMITER.forget(handler.player.getUUID()));
        ServerLifecycleEvents.SERVER_STOPPED.register(server -> RATE_LIMITER.clear());
        BraritecRpgMod.LOGGER.info("Filtros autoritativos de tolva calibrada registrados.");
    }

    /**
     * Returns the hopper only when the player is alive and not spectating, and their open menu is
     * a hopper menu backed by a live calibrated hopper block entity. That entity must be in the
     * same level, at the payload's position, and within 8 blocks of the block's center (64 is 8
     * squared); otherwise it returns null.
     */
    static HopperBlockEntity openTarget(
            ServerPlayer player, CalibratedHopperRequestPayload payload) {
        if (!player.isAlive()
                || player.isSpectator()
                || !(player.containerMenu instanceof HopperMenu menu)
                || menu.slots.isEmpty()
                || !(menu.slots.getFirst().container instanceof HopperBlockEntity hopper)
                || hopper.isRemoved()
                || hopper.getLevel() != player.level()
                || !hopper.getBlockPos().equals(payload.hopperPos())
                || !hopper.getBlockState().is(CalibratedHopperBlocks.CALIBRATED_HOPPER)
                || player.distanceToSqr(payload.hopperPos().getX() + 0.5D,
                        payload.hopperPos().getY() + 0.5D,
                        payload.hopperPos().getZ() + 0.5D) > 64.0D) {
            return null;
        }
        return hopper;
    }
}
