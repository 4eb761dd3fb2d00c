// Stand-in for Minecraft's net.minecraft.world.item.EmptyMapItem: the empty map, which becomes a filled map of where it is used.
package net.minecraft.world.item;

import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;

public class EmptyMapItem extends Item {
    public EmptyMapItem(Item.Properties properties) {
        super(properties);
    }

    /** Used, one empty map is taken and a filled map centred on the player (scale 0, tracking it) is given. */
    @Override
    public InteractionResult use(Level level, Player player, InteractionHand hand) {
        ItemStack stack = player.getItemInHand(hand);
        if (level.isClientSide()) return InteractionResult.SUCCESS;
        stack.consume(1, player);
        ItemStack map = MapItem.create(level, (int) Math.floor(player.getX()), (int) Math.floor(player.getZ()), (byte) 0, true, false);
        if (stack.isEmpty()) player.setItemInHand(hand, map);
        else if (!player.getInventory().add(map)) player.drop(map, false);
        return InteractionResult.SUCCESS;
    }
}
