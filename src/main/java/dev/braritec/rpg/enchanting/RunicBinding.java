/*
 * Decides whether a binding-curse item stays bound to a living player who is neither a spectator
 * nor has infinite materials, either for a given item or for an inventory slot.
 */
package dev.braritec.rpg.enchanting;

import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;

public final class RunicBinding {
    public static boolean bound(Player player, ItemStack item) {
        return player.isAlive() && !player.hasInfiniteMaterials() && !player.isSpectator() && !item.isEmpty()
                && RunicEquipment.level(item, player.level(), "binding_curse") > 0;
    }

    public static boolean slot(Player player, int index) {
        // Only the selected hotbar slot and inventory indices 36 to 40 are checked.
        return (index == player.getInventory().getSelectedSlot()
                || (index >= 36 && index <= 40))
                && bound(player, player.getInventory().getItem(index));
    }

    private RunicBinding() {}
}
