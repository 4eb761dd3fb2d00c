// Stand-in for Minecraft's net.minecraft.world.item.FireworkRocketItem: the firework rocket.
package net.minecraft.world.item;

import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;

public class FireworkRocketItem extends Item {
    public FireworkRocketItem(Item.Properties properties) {
        super(properties);
    }

    @Override
    public InteractionResult use(Level level, Player player, InteractionHand hand) {
        if (!player.isFallFlying()) return InteractionResult.PASS;
        ItemStack stack = player.getItemInHand(hand);
        stack.consume(1, player);
        return InteractionResult.SUCCESS;
    }
}
