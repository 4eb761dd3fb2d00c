// Stand-in for Minecraft's net.minecraft.world.item.InstrumentItem: the goat horn.
package net.minecraft.world.item;

import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;

public class InstrumentItem extends Item {
    public InstrumentItem(Item.Properties properties) {
        super(properties);
    }

    @Override
    public InteractionResult use(Level level, Player player, InteractionHand hand) {
        // No sound plays here; the game's horn sounds its instrument and takes duration from it.
        player.startUsingItem(hand);
        player.getCooldowns().addCooldown(player.getItemInHand(hand), 140);
        return InteractionResult.CONSUME;
    }

    /** The horn sounds for its seven seconds. */
    @Override
    public int getUseDuration(ItemStack stack, net.minecraft.world.entity.LivingEntity user) {
        return 140;
    }

    @Override
    public ItemUseAnimation getUseAnimation(ItemStack stack) {
        return ItemUseAnimation.TOOT_HORN;
    }
}
