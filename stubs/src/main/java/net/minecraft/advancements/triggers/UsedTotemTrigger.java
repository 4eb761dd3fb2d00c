// Stand-in for Minecraft's net.minecraft.advancements.triggers.UsedTotemTrigger: fires when a totem saves a player; records each firing.
package net.minecraft.advancements.triggers;

import net.minecraft.advancements.CriterionTrigger;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.ItemStack;

public class UsedTotemTrigger extends CriterionTrigger {
    public void trigger(ServerPlayer player, ItemStack stack) {
        record(player, stack);
    }
}
