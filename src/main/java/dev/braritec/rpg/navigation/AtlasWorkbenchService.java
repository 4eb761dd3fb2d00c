/*
 * Handles sneak-using a cartography table while holding a cartographer's atlas, turning the item
 * in the other hand into an edit on the atlas. initialize registers a block-use listener once; it
 * passes unless the player sneaks at a cartography table with an atlas in either hand. The client
 * reports success, and the server acts only for the main-hand event after a claim control check. A
 * filled map adds or selects a page, shears remove the selected page, an empty map takes a copy,
 * and a named name tag renames the selected page; any other item shows help. A successful change
 * records a help milestone and puts the atlas on a short cooldown.
 */
package dev.braritec.rpg.navigation;

import dev.braritec.rpg.help.HelpMilestone;
import dev.braritec.rpg.help.ProgressiveHelpService;
import dev.braritec.rpg.territory.BeaconClaimService;

import net.fabricmc.fabric.api.event.player.UseBlockCallback;
import net.minecraft.core.component.DataComponents;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.util.Prediction;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.block.Blocks;

public final class AtlasWorkbenchService {
    private static boolean initialized;

    private AtlasWorkbenchService() {
    }

    public static synchronized void initialize() {
        if (initialized) {
            return;
        }
        initialized = true;
        UseBlockCallback.EVENT.register((player, level, hand, hit) -> {
            if (!player.isShiftKeyDown()
                || !level.getBlockState(hit.getBlockPos()).is(Blocks.CARTOGRAPHY_TABLE)) {
                return InteractionResult.PASS;
            }
            ItemStack main = player.getMainHandItem();
            ItemStack off = player.getOffhandItem();
            // The main hand wins when both hands hold an atlas.
            ItemStack atlas = main.is(NavigationItems.CARTOGRAPHERS_ATLAS) ? main
                :
                off.is(NavigationItems.CARTOGRAPHERS_ATLAS) ? off : ItemStack.EMPTY;
            if (atlas.isEmpty()) {
                return InteractionResult.PASS;
            }
            if (level.isClientSide()) {
                // Any non-pass result ends block interaction here, so the table's own screen does
                // not open.
                return InteractionResult.SUCCESS;
            }
            if (hand != InteractionHand.MAIN_HAND) {
                // The callback runs once per hand; the off-hand event is consumed without acting,
                // so one click edits the atlas once.
                return InteractionResult.SUCCESS_SERVER;
            }
            if (!(player instanceof ServerPlayer serverPlayer)) {
                return InteractionResult.PASS;
            }
            // The denial is shown in the action bar and the use fails without touching the atlas.
            if (!BeaconClaimService.allowsControl(serverPlayer, hit.getBlockPos())) {
                serverPlayer.sendSystemMessage(
                    Component.translatable("atlas.braritec_rpg.workbench_denied"),
                    true
                );
                return InteractionResult.FAIL;
            }
            // The tool is whatever the other hand holds; when both hands hold atlases it matches
            // no branch and help is shown.
            ItemStack tool = atlas == main ? off : main;
            boolean changed = false;
            if (tool.is(Items.FILLED_MAP)) {
                AtlasContents.AddResult result = AtlasContents.addOrSelect(atlas, tool);
                serverPlayer.sendSystemMessage(CartographersAtlasItem.messageFor(result, atlas), true);
                // FULL and NOT_A_FILLED_MAP leave changed false, so neither the general milestone
                // nor the cooldown is applied; the page-added milestone fires only for ADDED.
                changed = result == AtlasContents.AddResult.ADDED
                    || result == AtlasContents.AddResult.SELECTED_EXISTING;
                if (result == AtlasContents.AddResult.ADDED) {
                    ProgressiveHelpService.onMilestone(
                        serverPlayer, HelpMilestone.ATLAS_PAGE_ADDED
                    );
                }
            } else if (tool.is(Items.SHEARS)) {
                ItemStack removed = AtlasContents.removeSelected(atlas);
                serverPlayer.sendSystemMessage(
                    removed.isEmpty()
                        ? Component.translatable("atlas.braritec_rpg.empty")
                        : Component.translatable(
                            "atlas.braritec_rpg.removed",
                            removed.getHoverName()
                        ),
                    true
                );
                changed = !removed.isEmpty();
            } else if (tool.is(Items.MAP)) {
                ItemStack copy = AtlasContents.copySelected(atlas);
                if (copy.isEmpty()) {
                    serverPlayer.sendSystemMessage(
                        Component.translatable("atlas.braritec_rpg.empty"),
                        true
                    );
                } else {
                    // Creative players keep their empty map; the copy goes into the inventory or,
                    // when it does not fit, is dropped by the player.
                    if (!serverPlayer.isCreative()) {
                        tool.shrink(1);
                    }
                    Component copiedName = copy.getHoverName();
                    if (!serverPlayer.getInventory().add(copy)) {
                        serverPlayer.drop(copy, false, Prediction.SERVER_ONLY);
                    }
                    serverPlayer.sendSystemMessage(
                        Component.translatable(
                            "atlas.braritec_rpg.copied",
                            copiedName
                        ),
                        true
                    );
                    changed = true;
                }
            } else if (tool.is(Items.NAME_TAG)
                && tool.has(DataComponents.CUSTOM_NAME)) {
                Component name = tool.get(DataComponents.CUSTOM_NAME);
                changed = AtlasContents.renameSelected(atlas, name);
                // The tag is consumed only when a page was actually renamed; an atlas with nothing
                // selected reports empty.
                if (changed && !serverPlayer.isCreative()) {
                    tool.shrink(1);
                }
                serverPlayer.sendSystemMessage(
                    changed
                        ? Component.translatable("atlas.braritec_rpg.renamed", name)
                        : Component.translatable("atlas.braritec_rpg.empty"),
                    true
                );
            } else {
                serverPlayer.sendSystemMessage(
                    Component.translatable("atlas.braritec_rpg.workbench_help"),
                    true
                );
            }
            if (changed) {
                ProgressiveHelpService.onMilestone(
                    serverPlayer, HelpMilestone.MAP_OR_ATLAS_INTERACTION
                );
                // The five-tick cooldown is applied only after a real change.
                serverPlayer.getCooldowns().addCooldown(atlas, 5);
            }
            return InteractionResult.SUCCESS_SERVER;
        });
    }
}
