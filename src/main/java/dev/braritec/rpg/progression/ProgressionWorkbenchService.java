/*
 * Runs the talent workbench that sits on vanilla fletching tables. A server-side block-use hook
 * checks authorization and reach, then opens the fletching screen if the player sneaks. Otherwise
 * it tells the client to open the workbench and sends the player's progression state. Client
 * requests return through handle, which rechecks the target, performs one action (attribute
 * purchase, respec or specialization choice) on the player's attachments and sends fresh state.
 * Respec costs lapis and experience levels unless the player is in creative or has a pending free
 * respec.
 */
package dev.braritec.rpg.progression;

import dev.braritec.rpg.BraritecRpgMod;
import dev.braritec.rpg.attributes.PlayerAttributeEffects;
import dev.braritec.rpg.feedback.ContextualFeedbackService;
import dev.braritec.rpg.industry.ui.ActionStatus;
import dev.braritec.rpg.network.OpenProgressionWorkbenchPayload;
import dev.braritec.rpg.network.ProgressionWorkbenchAction;
import dev.braritec.rpg.network.ProgressionWorkbenchRequestPayload;
import dev.braritec.rpg.network.ProgressionWorkbenchStatePayload;
import dev.braritec.rpg.official.OfficialSecurityService;
import dev.braritec.rpg.settlement.fletching.FletchingService;
import dev.braritec.rpg.specialization.PlayerSpecializationAttachments;
import dev.braritec.rpg.specialization.RpgSpecialization;
import dev.braritec.rpg.specialization.SpecializationService;
import dev.braritec.rpg.territory.BeaconClaimService;

import java.util.Locale;

import net.fabricmc.fabric.api.event.player.UseBlockCallback;
import net.fabricmc.fabric.api.networking.v1.ServerPlayNetworking;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.block.Blocks;

public final class ProgressionWorkbenchService {
    public static final int RESPEC_LAPIS_COST = 3;
    public static final int RESPEC_LEVEL_COST = 3;
    public static final double MAX_INTERACTION_DISTANCE_SQUARED = ProgressionWorkbenchAccess.MAX_DISTANCE_SQUARED;
    private static boolean initialized;

    private ProgressionWorkbenchService() { }

    public static void initialize() {
        if (initialized) return;
        initialized = true;
        // Other blocks pass through untouched; for fletching tables the server always returns
        // SUCCESS, which ends the interaction there instead of letting vanilla handle it.
        UseBlockCallback.EVENT.register((player, level, hand, hit) -> {
            BlockPos pos = hit.getBlockPos();
            if (!level.getBlockState(pos).is(Blocks.FLETCHING_TABLE)) return InteractionResult.PASS;
            // The client passes and leaves every decision to the server.
            if (level.isClientSide()) return InteractionResult.PASS;
            // Off-hand clicks are consumed without action, so a single click does not run the
            // workbench once per hand.
            if (hand != InteractionHand.MAIN_HAND) return InteractionResult.SUCCESS;
            // Authorization and reach are checked before the sneak shortcut, so players refused
            // the workbench are also refused the fletching screen.
            if (player instanceof ServerPlayer denied && (!OfficialSecurityService.isAuthorized(denied)
                    || !validTarget(denied, pos))) {
                ProgressionWorkbenchAccess.explainUnavailable(denied, pos);
                return InteractionResult.SUCCESS;
            }
            if (player instanceof ServerPlayer archer && archer.isShiftKeyDown()) {
                FletchingService.open(archer, pos);
                return InteractionResult.SUCCESS;
            }
            // Clients that cannot receive the open payload get no screen, but the click is still
            // consumed.
            if (player instanceof ServerPlayer serverPlayer && OfficialSecurityService.isAuthorized(serverPlayer)
                    && validTarget(serverPlayer, pos)
                    && ServerPlayNetworking.canSend(serverPlayer, OpenProgressionWorkbenchPayload.TYPE)) {
                // Any open menu is closed before the client screen opens.
                serverPlayer.closeContainer();
                ServerPlayNetworking.send(serverPlayer, new OpenProgressionWorkbenchPayload(pos));
                sendState(serverPlayer, pos, true);
            }
            return InteractionResult.SUCCESS;
        });
        BraritecRpgMod.LOGGER.info("Mesa de talentos sobre mesa de flechero registrada.");
    }

    /**
     * The target is rechecked on every request, since the player may have moved or lost claim
     * control after the screen opened; a refusal also sends an unavailable state for the client
     * screen.
     */
    public static void handle(ServerPlayer player, ProgressionWorkbenchRequestPayload request) {
        if (!validTarget(player, request.pos())) {
            ProgressionWorkbenchAccess.explainUnavailable(player, request.pos());
            sendState(player, request.pos(), false);
            return;
        }
        // Switching to the fletching screen sends no workbench state.
        if (request.action() == ProgressionWorkbenchAction.OPEN_FLETCHING) {
            FletchingService.open(player, request.pos());
            return;
        }
        executeAction(player, request.action());
        // State is sent after every other action, including failures and REFRESH, so the client
        // always shows the stored values.
        sendState(player, request.pos(), true);
    }

    /**
     * Order matters: REFRESH returns first, then any action carrying an attribute, then RESPEC;
     * only the rest reach the specialization switch, whose default throws for anything else.
     */
    private static void executeAction(ServerPlayer player, ProgressionWorkbenchAction action) {
        if (action == ProgressionWorkbenchAction.REFRESH) return;
        if (action.attribute() != null) {
            // On success the attachment is written and attribute effects are applied again; a
            // failure shows a notice keyed by the lower-cased status name.
            var result = AttributePurchaseService.purchase(
                    PlayerProgressionAttachments.getOrCreate(player), action.attribute());
            if (result.succeeded()) {
                PlayerProgressionAttachments.update(player, ignored -> result.data());
                PlayerAttributeEffects.apply(player, result.data());
            }
            else new ActionStatus(ActionStatus.Category.INTERVENTION, "attribute_purchase",
                    Component.translatable("progression_workbench.braritec_rpg.status.attribute."
                            + result.status().name().toLowerCase(Locale.ROOT)))
                    .notice(player, "attribute_purchase");
            return;
        }
        if (action == ProgressionWorkbenchAction.RESPEC) {
            respec(player);
            return;
        }
        RpgSpecialization requested = switch (action) {
            case SELECT_VANGUARD -> RpgSpecialization.VANGUARD;
            case SELECT_RANGER -> RpgSpecialization.RANGER;
            case SELECT_SAGE -> RpgSpecialization.SAGE;
            default -> throw new IllegalStateException("handled above");
        };
        // Validation uses both current progression and current specialization; the status is
        // reported either way, and only SUCCESS stores the choice.
        SpecializationService.Status status = SpecializationService.validate(
                PlayerProgressionAttachments.getOrCreate(player),
                PlayerSpecializationAttachments.getOrCreate(player), requested);
        if (status == SpecializationService.Status.SUCCESS) PlayerSpecializationAttachments.set(player, requested);
        report(player, "progression_workbench.braritec_rpg.status.specialization." + status.name().toLowerCase());
    }

    /**
     * The free flag is read and the reset result checked before any cost is taken, so a failed
     * reset or missing cost leaves inventory, levels and stored data unchanged.
     */
    private static void respec(ServerPlayer player) {
        PlayerProgressionData current = PlayerProgressionAttachments.getOrCreate(player);
        boolean freeMigrationRespec = current.freeBalanceRespec();
        AttributeRespecService.Result result = AttributeRespecService.reset(current);
        if (!result.succeeded()) {
            report(player, "progression_workbench.braritec_rpg.status.respec." + result.status().name().toLowerCase());
            return;
        }
        // Creative players and those with a pending free respec skip both check and payment;
        // others need at least 3 levels and 3 lapis counted across the whole inventory.
        if (!freeMigrationRespec && !player.isCreative()
                && (player.experienceLevel < RESPEC_LEVEL_COST || countLapis(player) < RESPEC_LAPIS_COST)) {
            report(player, "progression_workbench.braritec_rpg.status.respec.missing_cost");
            return;
        }
        if (!freeMigrationRespec && !player.isCreative()) {
            removeLapis(player, RESPEC_LAPIS_COST);
            player.giveExperienceLevels(-RESPEC_LEVEL_COST);
        }
        player.setAttached(PlayerProgressionAttachments.PLAYER_PROGRESSION, result.data());
        // A respec also clears the chosen specialization.
        PlayerSpecializationAttachments.set(player, RpgSpecialization.NONE);
        PlayerAttributeEffects.apply(player, result.data());
        // Re-applied effects may lower maximum health, so current health is pulled down to it.
        player.setHealth(Math.min(player.getHealth(), player.getMaxHealth()));
        // Sends the lapis removal to the client's open menu.
        player.containerMenu.broadcastChanges();
        report(player, "progression_workbench.braritec_rpg.status.respec.success");
    }

    /**
     * Combines reach and block type from ProgressionWorkbenchAccess with beacon-claim control of
     * the position.
     */
    static boolean validTarget(ServerPlayer player, BlockPos pos) {
        return ProgressionWorkbenchAccess.canReach(player, pos)
                && BeaconClaimService.allowsControl(player, pos);
    }

    /**
     * An inaccessible target gets the unavailable payload instead of the player's data.
     */
    private static void sendState(ServerPlayer player, BlockPos pos, boolean accessible) {
        if (ServerPlayNetworking.canSend(player, ProgressionWorkbenchStatePayload.TYPE)) {
            ServerPlayNetworking.send(player, accessible
                    ? new ProgressionWorkbenchStatePayload(pos,
                            PlayerProgressionAttachments.getOrCreate(player),
                            PlayerSpecializationAttachments.getOrCreate(player), true)
                    : ProgressionWorkbenchStatePayload.unavailable(pos));
        }
    }

    /**
     * Counts lapis in every inventory slot, the same slots removeLapis takes from.
     */
    private static int countLapis(ServerPlayer player) {
        int count = 0;
        for (int slot = 0; slot < player.getInventory().getContainerSize(); slot++)
            if (player.getInventory().getItem(slot).is(Items.LAPIS_LAZULI))
                count += player.getInventory().getItem(slot).getCount();
        return count;
    }

    /**
     * Takes from the lowest slot onward and stops once the amount is reached; callers check
     * countLapis first, otherwise only what exists is removed.
     */
    private static void removeLapis(ServerPlayer player, int amount) {
        int remaining = amount;
        for (int slot = 0; slot < player.getInventory().getContainerSize() && remaining > 0; slot++) {
            ItemStack stack = player.getInventory().getItem(slot);
            if (stack.is(Items.LAPIS_LAZULI)) {
                int removed = Math.min(remaining, stack.getCount());
                stack.shrink(removed);
                remaining -= removed;
            }
        }
    }

    private static void report(ServerPlayer player, String key) {
        // Keys ending in .success go to reward feedback; all others become a 1500 ms overlay whose
        // id is the key prefixed with progression:.
        if (key.endsWith(".success")) ContextualFeedbackService.reward(player, key);
        else ContextualFeedbackService.overlay(player, "progression:" + key, 1500L, Component.translatable(key));
    }
}
