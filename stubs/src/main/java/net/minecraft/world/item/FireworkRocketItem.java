// Stand-in for Minecraft's net.minecraft.world.item.FireworkRocketItem: the firework rocket.
package net.minecraft.world.item;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.stats.Stats;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;

public class FireworkRocketItem extends Item {
    public FireworkRocketItem(Item.Properties properties) {
        super(properties);
    }

    /**
     * Used while gliding, on the server a rocket pulls its user halfway toward 1.5 blocks a tick along its look, is used up and
     * counted as used; used otherwise it does nothing.
     */
    @Override
    public InteractionResult use(Level level, Player player, InteractionHand hand) {
        if (!player.isFallFlying()) return InteractionResult.PASS;
        ItemStack stack = player.getItemInHand(hand);
        if (level instanceof ServerLevel) {
            Vec3 look = player.getLookAngle();
            Vec3 motion = player.getDeltaMovement();
            player.setDeltaMovement(motion.add(look.scale(1.5).subtract(motion).scale(0.5)));
            stack.consume(1, player);
            player.awardStat(Stats.ITEM_USED.get(this));
        }
        return InteractionResult.SUCCESS;
    }
}
