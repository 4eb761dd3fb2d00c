// Stand-in for Minecraft's net.minecraft.advancements.triggers.ItemUsedOnLocationTrigger: fires when a player uses an item on a block; records each firing.
package net.minecraft.advancements.triggers;

import net.minecraft.advancements.CriterionTrigger;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.core.BlockPos;
import net.minecraft.world.item.ItemStack;

public class ItemUsedOnLocationTrigger extends CriterionTrigger {
    public void trigger(ServerPlayer player, BlockPos pos, ItemStack stack) {
        record(player, pos, stack);
    }
}
