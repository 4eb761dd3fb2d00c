// Stand-in for Minecraft's net.minecraft.advancements.triggers.EnchantedItemTrigger: fires when a player enchants an item; records each firing.
package net.minecraft.advancements.triggers;

import net.minecraft.advancements.CriterionTrigger;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.ItemStack;

public class EnchantedItemTrigger extends CriterionTrigger {
    public void trigger(ServerPlayer player, ItemStack stack, int levels) {
        record(player, stack, levels);
    }
}
