/*
 * Defines the cartographer's atlas item, which starts with an empty container and lore lines.
 * Using it without sneaking opens the atlas screen on the client; sneak-using cycles the selected
 * page on the server and reports the selection or why it could not cycle in the action bar. Both
 * server paths record a help milestone and start a cooldown. The item bar shows how full the atlas
 * is against a capacity of 16, and selectedName and messageFor build text that the cartography
 * table handling also uses.
 */
package dev.braritec.rpg.navigation;

import dev.braritec.rpg.help.HelpMilestone;
import dev.braritec.rpg.help.ProgressiveHelpService;

import java.util.List;

import net.minecraft.core.component.DataComponents;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.component.ItemContainerContents;
import net.minecraft.world.item.component.ItemLore;
import net.minecraft.world.level.Level;

final class CartographersAtlasItem extends Item {
    private static final int BAR_WIDTH = 13;

    CartographersAtlasItem(Properties properties) {
        // Every new atlas starts with an empty container component and three translatable lore
        // lines.
        super(properties
            .component(DataComponents.CONTAINER, ItemContainerContents.EMPTY)
            .component(DataComponents.LORE, new ItemLore(List.of(
                Component.translatable("item.braritec_rpg.cartographers_atlas.use"),
                Component.translatable(
                    "item.braritec_rpg.cartographers_atlas.limit"
                ),
                Component.translatable(
                    "item.braritec_rpg.cartographers_atlas.remove"
                )
            ))));
    }

    @Override
    public InteractionResult use(Level level, Player player, InteractionHand hand) {
        ItemStack atlas = player.getItemInHand(hand);
        if (level.isClientSide()) {
            // Sneaking skips the screen because the server cycles pages instead; the client still
            // reports success either way.
            if (!player.isShiftKeyDown()) {
                AtlasClientBridge.open(player, hand);
            }
            return InteractionResult.SUCCESS;
        }
        if (player instanceof ServerPlayer serverPlayer) {
            if (player.isShiftKeyDown()) {
                // When cycling fails the message is empty with no pages and only page otherwise.
                if (AtlasContents.cycle(atlas)) {
                    serverPlayer.sendSystemMessage(Component.translatable(
                        "atlas.braritec_rpg.selected",
                        selectedName(atlas),
                        AtlasContents.pageCount(atlas)
                    ), true);
                } else {
                    serverPlayer.sendSystemMessage(Component.translatable(
                        AtlasContents.pageCount(atlas) == 0
                            ? "atlas.braritec_rpg.empty"
                            : "atlas.braritec_rpg.only_page"
                    ), true);
                }
                ProgressiveHelpService.onMilestone(
                    serverPlayer, HelpMilestone.MAP_OR_ATLAS_INTERACTION
                );
            } else {
                ProgressiveHelpService.onMilestone(
                    serverPlayer, HelpMilestone.MAP_OR_ATLAS_INTERACTION
                );
            }
            // The five-tick cooldown applies to both plain and sneaking use on the server.
            player.getCooldowns().addCooldown(atlas, 5);
            return InteractionResult.SUCCESS_SERVER;
        }
        return InteractionResult.PASS;
    }

    @Override
    public boolean canFitInsideContainerItems() {
        // Returning false keeps an atlas, with its pages, out of other container items.
        return false;
    }

    @Override
    public boolean isBarVisible(ItemStack stack) {
        // The bar is hidden while the atlas has no pages.
        return AtlasContents.pageCount(stack) > 0;
    }

    @Override
    public int getBarWidth(ItemStack stack) {
        // Scales page count against 16 across 13 pixels: 5 pages gives round(65 / 16.0) =
        // round(4.0625) = 4, and 16 pages fills all 13.
        return Math.round(BAR_WIDTH * AtlasContents.pageCount(stack) / 16.0F);
    }

    @Override
    public int getBarColor(ItemStack stack) {
        return 0x8AA6A3;
    }

    /**
     * Returns an empty string when nothing is selected, otherwise the page's display name.
     */
    static String selectedName(ItemStack atlas) {
        ItemStack page = AtlasContents.selectedPage(atlas);
        return page.isEmpty() ? "" : page.getHoverName().getString();
    }

    static Component messageFor(AtlasContents.AddResult result, ItemStack atlas) {
        // The switch covers every AddResult; the three counting messages pass the current page
        // count and the capacity of 16 as arguments.
        return switch (result) {
            case ADDED -> Component.translatable(
                "atlas.braritec_rpg.added",
                AtlasContents.pageCount(atlas),
                16
            );
            case SELECTED_EXISTING -> Component.translatable(
                "atlas.braritec_rpg.already_linked",
                AtlasContents.pageCount(atlas),
                16
            );
            case FULL -> Component.translatable(
                "atlas.braritec_rpg.full",
                AtlasContents.pageCount(atlas),
                16
            );
            case NOT_A_FILLED_MAP -> Component.translatable(
                "atlas.braritec_rpg.hold_map"
            );
        };
    }
}
