// Stand-in for Minecraft's net.minecraft.world.entity.animal.wolf.Wolf: a wolf, tamed with bones.
package net.minecraft.world.entity.animal.wolf;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.AgeableMob;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.EntityTypes;
import net.minecraft.world.entity.TamableAnimal;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.Level;

public class Wolf extends TamableAnimal {
    public Wolf(EntityType<? extends Wolf> type, Level level) {
        super(type, level);
    }

    /** An untamed wolf fed a bone eats it and, one time in three, is tamed by the feeder and sits (entity event 7; 6 when not). */
    @Override
    protected InteractionResult mobInteract(Player player, InteractionHand hand) {
        ItemStack stack = player.getItemInHand(hand);
        if (isTame() || !stack.is(Items.BONE)) return super.mobInteract(player, hand);
        if (level() instanceof ServerLevel server) {
            stack.consume(1, player);
            if (getRandom().nextInt(3) == 0) {
                tame(player);
                setOrderedToSit(true);
                server.broadcastEntityEvent(this, (byte) 7);
            } else {
                server.broadcastEntityEvent(this, (byte) 6);
            }
        }
        return InteractionResult.SUCCESS;
    }

    @Override
    public Wolf getBreedOffspring(ServerLevel level, AgeableMob other) {
        return new Wolf(EntityTypes.WOLF, level);
    }
}
