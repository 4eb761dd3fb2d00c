// Stand-in for Minecraft's net.minecraft.world.item.LeadItem: the lead; ties leashed mobs to a fence.
package net.minecraft.world.item;

import net.minecraft.core.BlockPos;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;

public class LeadItem extends Item {
    public LeadItem(Item.Properties properties) {
        super(properties);
    }

    public static InteractionResult bindPlayerMobs(Player player, Level level, BlockPos pos) {
        return InteractionResult.PASS;
    }
}
