/*
 * Widens a player's block-placement reach by one block, but only while they sneak holding a block
 * item in the main hand and a claw in the off hand.
 */
package dev.braritec.rpg.creature;

import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.BlockItem;

public final class CrabClawReach {
    private CrabClawReach() {
    }

    public static boolean equippedForPlacement(Player player) {
        return player.isSecondaryUseActive()
                && player.getMainHandItem().getItem() instanceof BlockItem
                && player.getOffhandItem().is(CreatureTypes.claw());
    }

    public static double placementPadding(Player player, double original) {
        return original + (equippedForPlacement(player) ? 1.0D : 0.0D);
    }
}
