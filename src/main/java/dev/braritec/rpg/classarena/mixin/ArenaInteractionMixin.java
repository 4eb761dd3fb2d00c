/*
 * Runs player block and item interactions through the lobby, minigame, tutorial and arena rules
 * before vanilla places, breaks or uses anything. useItemOn is hooked twice: the wrapper runs
 * around the whole method, and the HEAD injection runs inside original.call. An early return from
 * the wrapper therefore means the injection never runs. destroyBlock and useItem are gated by the
 * first mode that applies, and item use results are logged after vanilla finishes.
 */
package dev.braritec.rpg.classarena.mixin;

import com.llamalad7.mixinextras.injector.wrapmethod.WrapMethod;
import com.llamalad7.mixinextras.injector.wrapoperation.Operation;

import dev.braritec.rpg.account.AccountRuntime;
import dev.braritec.rpg.account.EssenceMirrorBlock;
import dev.braritec.rpg.classarena.AdventureGames;
import dev.braritec.rpg.classarena.ArenaBuilds;
import dev.braritec.rpg.classarena.ArenaCombatLog;
import dev.braritec.rpg.classarena.ClassArena;
import dev.braritec.rpg.classarena.FeriaGallery;
import dev.braritec.rpg.classarena.FeriaGame;
import dev.braritec.rpg.classarena.IntrigueGame;
import dev.braritec.rpg.classarena.IntrigueLobby;
import dev.braritec.rpg.classarena.PrisonService;
import dev.braritec.rpg.classarena.TntRun;
import dev.braritec.rpg.classarena.WaveDefense;
import dev.braritec.rpg.official.OfficialLobbyLayout;
import dev.braritec.rpg.official.aurora.AuroraService;
import dev.braritec.rpg.tutorial.TutorialService;
import dev.braritec.rpg.tutorial.TutorialWorld;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.level.ServerPlayerGameMode;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.item.BlockItem;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.BlockHitResult;

import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/** Owns lobby/class interaction before vanilla block placement or destruction. */
@Mixin(value = ServerPlayerGameMode.class, priority = 2100)
abstract class ArenaInteractionMixin {
    @Shadow @Final protected ServerPlayer player;

    /**
     * The checks run in this order: Aurora block, account restriction, minigame and prison desk
     * clicks, tutorial rules, and finally the vanilla method.
     */
    @WrapMethod(method = "useItemOn")
    private InteractionResult tutorialUse(ServerPlayer player, Level level,
            ItemStack stack, InteractionHand hand, BlockHitResult hit,
            Operation<InteractionResult> original) {
        if (AuroraService.blocked(player))
            return InteractionResult.FAIL;
        if (AccountRuntime.blocked(player)) {
            // A restricted account can do only one thing: while in reception, a main-hand click on
            // an Essence Mirror opens the account screen at that block. Every other use fails.
            if (hand == InteractionHand.MAIN_HAND && AccountRuntime.reception(player)
                    && level.getBlockState(hit.getBlockPos()).getBlock()
                            instanceof EssenceMirrorBlock) {
                AccountRuntime.open(player, hit.getBlockPos());
                return InteractionResult.SUCCESS;
            }
            return InteractionResult.FAIL;
        }
        // Only main-hand uses trigger the game clicks. An off-hand use falls through to the
        // tutorial check and vanilla.
        if (hand == InteractionHand.MAIN_HAND && (FeriaGame.click(player, hit.getBlockPos())
                || FeriaGallery.click(player, hit.getBlockPos())))
            return InteractionResult.SUCCESS;
        if (hand == InteractionHand.MAIN_HAND && IntrigueGame.click(player, hit.getBlockPos()))
            return InteractionResult.SUCCESS;
        if (hand == InteractionHand.MAIN_HAND && IntrigueLobby.click(player, hit.getBlockPos()))
            return InteractionResult.SUCCESS;
        if (hand == InteractionHand.MAIN_HAND && PrisonService.desk(player, hit.getBlockPos()))
            return InteractionResult.SUCCESS;
        // TutorialService.click is also called from the HEAD injection below. For players who are
        // not tutorial-isolated, it runs only there.
        if (TutorialService.isolated(player)) {
            InteractionResult result = TutorialService.click(player, hit.getBlockPos());
            if (result != null) return result;
            if (!TutorialService.blockAllowed(player, stack, hit.getBlockPos()))
                return InteractionResult.FAIL;
        }
        return original.call(player, level, stack, hand, hit);
    }

    @Inject(method = "destroyBlock", at = @At("HEAD"), cancellable = true)
    private void destroy(BlockPos position, CallbackInfoReturnable<Boolean> result) {
        // Each branch returns, so only the first mode that matches decides. That mode is adventure
        // kit, then tutorial player, then tutorial world, then arena.
        if (AdventureGames.borrowed(player)) {
            if (!AdventureGames.blocks(player, position)) result.setReturnValue(false);
            return;
        }
        if (TutorialService.isolated(player)) {
            if (!TutorialService.breakAllowed(player, position)) result.setReturnValue(false);
            return;
        }
        // Inside the tutorial world, players not isolated by the tutorial can never break blocks.
        if (TutorialWorld.managed(player.level())) {
            result.setReturnValue(false); return;
        }
        // A false result leaves the block in place, and no event is logged for the earlier
        // branches.
        if ((ClassArena.activityLocked(player)
                || ClassArena.inClassWorld(player) || ClassArena.lobby(player))) {
            ClassArena.event(player, "action_blocked", ArenaCombatLog.fields(
                    "reason", "TERRAIN_BREAK"));
            result.setReturnValue(false);
        }
    }

    @Inject(method = "useItemOn", at = @At("HEAD"), cancellable = true)
    private void block(ServerPlayer player, Level level, ItemStack stack,
            InteractionHand hand, BlockHitResult hit, CallbackInfoReturnable<InteractionResult> result) {
        // For a block item, the checked position is the cell beside the clicked face. Clicking the
        // top of a block at y 64 checks y 65. When the clicked block can be replaced, its own cell
        // is checked instead, since placement then happens in that cell.
        if (AdventureGames.borrowed(player) && stack.getItem() instanceof BlockItem
                && !AdventureGames.blocks(player, level.getBlockState(hit.getBlockPos()).canBeReplaced()
                        ? hit.getBlockPos() : hit.getBlockPos().relative(hit.getDirection()))) {
            result.setReturnValue(InteractionResult.FAIL); return;
        }
        InteractionResult tutorial = TutorialService.click(player, hit.getBlockPos());
        if (tutorial != null) { result.setReturnValue(tutorial); return; }
        // In the lobby, the result is always FAIL. A pedestal hit opens its menu first, so no
        // vanilla use happens there.
        if (ClassArena.lobby(player)) {
            if (OfficialLobbyLayout.pedestalHit(hit.getBlockPos(), OfficialLobbyLayout.WAVES)) WaveDefense.menu(player);
            else if (OfficialLobbyLayout.pedestalHit(hit.getBlockPos(), OfficialLobbyLayout.TNTRUN)) TntRun.menu(player);
            else if (OfficialLobbyLayout.pedestalHit(hit.getBlockPos(), OfficialLobbyLayout.CLASSES)) ClassArena.menu(player);
            result.setReturnValue(InteractionResult.FAIL);
            return;
        }
        // Block use is screened for activity-locked players and anyone in the class world, and a
        // refusal logs the held item.
        if ((ClassArena.activityLocked(player)||ClassArena.inClassWorld(player))
                && !ClassArena.blockUseAllowed(player, stack, hit.getBlockPos())) {
            ClassArena.event(player, "action_blocked", ArenaCombatLog.fields(
                    "reason", "BLOCK_USE", "item", ClassArena.stack(stack)));
            result.setReturnValue(InteractionResult.FAIL);
        }
    }

    @Inject(method = "useItem", at = @At("HEAD"), cancellable = true)
    private void item(ServerPlayer player, Level level, ItemStack stack,
            InteractionHand hand, CallbackInfoReturnable<InteractionResult> result) {
        // Because && binds tighter than ||, every item use fails in the lobby. Elsewhere, a use
        // fails only when the player is activity-locked or the item is a temporary build item, and
        // useAllowed refuses it.
        if (ClassArena.lobby(player) || (ClassArena.activityLocked(player)
                || ArenaBuilds.temporary(stack)) && !ClassArena.useAllowed(player, stack)) {
            ClassArena.event(player, "action_blocked",
                    ArenaCombatLog.fields("reason", "ITEM_USE_BOUNDARY"));
            result.setReturnValue(InteractionResult.FAIL);
        }
    }

    @Inject(method = "useItem", at = @At("RETURN"))
    private void used(ServerPlayer player, Level level, ItemStack stack,
            InteractionHand hand, CallbackInfoReturnable<InteractionResult> result) {
        // Logging happens only while the player's combat log is active. It records the vanilla
        // result and whether the item went on cooldown.
        if (ClassArena.logActive(player)) ClassArena.event(player, "item_use_result",
                ArenaCombatLog.fields("item", ClassArena.stack(stack),
                        "result", result.getReturnValue().toString(),
                        "cooldown", player.getCooldowns().isOnCooldown(stack)));
    }
}
