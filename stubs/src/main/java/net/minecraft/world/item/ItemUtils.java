// Stand-in for Minecraft's net.minecraft.world.item.ItemUtils: helpers for items that are used up or emptied.
package net.minecraft.world.item;

import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.entity.player.Player;

public class ItemUtils {
    public static ItemStack createFilledResult(ItemStack held, Player player, ItemStack result) {
        return createFilledResult(held, player, result, true);
    }

    public static ItemStack createFilledResult(ItemStack held, Player player, ItemStack result, boolean limitCreative) {
        boolean creative = player.hasInfiniteMaterials();
        if (limitCreative && creative) {
            if (!player.getInventory().contains(result)) player.getInventory().add(result);
            return held;
        }
        held.consume(1, player);
        if (held.isEmpty()) return result;
        if (!player.getInventory().add(result)) player.drop(result, false);
        return held;
    }

    public static void onContainerDestroyed(ItemEntity container, java.util.stream.Stream<ItemStack> contents) {
        // This stub spawns the drops on any level, where Minecraft's ItemUtils skips them on a
        // client-side level.
        for (ItemStack stack : (Iterable<ItemStack>) contents::iterator) {
            container.level().addFreshEntity(new ItemEntity(container.level(), container.getX(), container.getY(), container.getZ(), stack));
        }
    }
}
