/*
 * Defines the backpack item: a single-row chest menu whose contents live in the stack's own
 * container component, a fill bar showing how many of its nine slots are used, and rules that keep
 * nested storage out. Right-click on the server wraps the held stack in a BackpackContainer and
 * opens a 9x1 ChestMenu over it. Destroying the dropped item entity spills its contents.
 */
package dev.braritec.rpg.backpack;

import java.util.List;

import net.minecraft.core.component.DataComponents;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.SimpleMenuProvider;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.ChestMenu;
import net.minecraft.world.inventory.MenuType;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.ItemUtils;
import net.minecraft.world.item.component.ItemContainerContents;
import net.minecraft.world.item.component.ItemLore;
import net.minecraft.world.level.Level;

public final class BackpackItem extends Item {
    /**
     * Matches the one row of MenuType.GENERIC_9x1 opened in use.
     */
    public static final int SLOT_COUNT = 9;
    private static final int BAR_WIDTH = 13;
    private static final int BAR_COLOR = 0xA67C45;

    /**
     * Every new stack starts with empty contents and two lore lines.
     */
    BackpackItem(Properties properties) {
        super(properties
                .component(DataComponents.CONTAINER, ItemContainerContents.EMPTY)
                .component(DataComponents.LORE, new ItemLore(List.of(
                        Component.translatable("item.braritec_rpg.backpack.capacity"),
                        Component.translatable("item.braritec_rpg.backpack.restriction")
                ))));
    }

    @Override
    public InteractionResult use(Level level, Player player, InteractionHand hand) {
        // The client only reports success, and the menu is opened from the server.
        if (level.isClientSide()) {
            return InteractionResult.SUCCESS;
        }

        if (player instanceof ServerPlayer serverPlayer) {
            ItemStack carrier = player.getItemInHand(hand);
            BackpackContainer container = new BackpackContainer(carrier, player, hand);
            serverPlayer.openMenu(new SimpleMenuProvider(
                    (id, inventory, menuPlayer) -> new ChestMenu(MenuType.GENERIC_9x1, id, inventory, container, 1),
                    Component.translatable("container.braritec_rpg.backpack")));
            return InteractionResult.SUCCESS_SERVER;
        }

        // Reached only for a server-side player that isn't a ServerPlayer.
        return InteractionResult.PASS;
    }

    @Override
    public boolean canFitInsideContainerItems() {
        // Keeps backpacks out of other container items, and makes canStore reject a backpack as
        // well.
        return false;
    }

    @Override
    public void onDestroyed(ItemEntity entity) {
        var contents = entity.getItem().getOrDefault(
                DataComponents.CONTAINER,
                ItemContainerContents.EMPTY
        );

        // Drops every non-empty stored stack when the item entity is destroyed.
        ItemUtils.onContainerDestroyed(entity, contents.nonEmptyItemCopyStream());
    }

    @Override
    public boolean isBarVisible(ItemStack stack) {
        return occupiedSlots(stack) > 0;
    }

    @Override
    public int getBarWidth(ItemStack stack) {
        // For example, 4 used slots give round(52 / 9f) = round(5.78) = 6 pixels, and all 9 give
        // 13.
        return Math.round(BAR_WIDTH * occupiedSlots(stack) / (float) SLOT_COUNT);
    }

    @Override
    public int getBarColor(ItemStack stack) {
        return BAR_COLOR;
    }

    public static boolean canStore(ItemStack stack) {
        // Rejects empty stacks, items that opt out of containers, and anything already carrying
        // stored contents, so storage never nests.
        return !stack.isEmpty()
                && stack.getItem().canFitInsideContainerItems()
                && !stack.has(DataComponents.BUNDLE_CONTENTS)
                && !stack.has(DataComponents.CONTAINER)
                && !stack.has(DataComponents.CONTAINER_LOOT)
                && !stack.has(DataComponents.BLOCK_ENTITY_DATA);
    }

    static int occupiedSlots(ItemStack backpack) {
        return (int) backpack.getOrDefault(DataComponents.CONTAINER, ItemContainerContents.EMPTY)
                .nonEmptyItemCopyStream()
                .limit(SLOT_COUNT)
                .count();
    }
}
