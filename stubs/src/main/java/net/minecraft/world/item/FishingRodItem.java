// Stand-in for Minecraft's net.minecraft.world.item.FishingRodItem: the fishing rod; a use casts its hook, the next reels it in and wears the rod.
package net.minecraft.world.item;

import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.entity.projectile.FishingHook;
import net.minecraft.world.level.Level;

public class FishingRodItem extends Item {
    public FishingRodItem(Item.Properties properties) {
        super(properties);
    }

    // With a hook out, the use reels it in and the rod wears by what the hook brought; without one, it casts a new hook (the
    // stand-in's rods carry no luck or lure).
    @Override
    public InteractionResult use(Level level, Player player, InteractionHand hand) {
        ItemStack rod = player.getItemInHand(hand);
        if (level.isClientSide()) return InteractionResult.SUCCESS;
        if (player.fishing != null) {
            int damage = player.fishing.retrieve(rod);
            if (damage > 0) rod.hurtAndBreak(damage, player, hand);
        } else {
            level.addFreshEntity(new FishingHook(player, level, 0, 0));
        }
        return InteractionResult.SUCCESS;
    }
}
