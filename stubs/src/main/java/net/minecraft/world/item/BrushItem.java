// Stand-in for Minecraft's net.minecraft.world.item.BrushItem: the brush.
package net.minecraft.world.item;

import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.context.UseOnContext;
import net.minecraft.world.level.Level;

public class BrushItem extends Item {
    public BrushItem(Item.Properties properties) {
        super(properties);
    }

    @Override
    public InteractionResult useOn(UseOnContext context) {
        Player player = context.getPlayer();
        if (player == null) return InteractionResult.PASS;
        player.startUsingItem(context.getHand());
        return InteractionResult.CONSUME;
    }

    /** Brushing lasts up to ten seconds. */
    @Override
    public int getUseDuration(ItemStack stack, LivingEntity user) {
        return 200;
    }

    @Override
    public ItemUseAnimation getUseAnimation(ItemStack stack) {
        return ItemUseAnimation.BRUSH;
    }

    /** On the server, a player brushing the brushable block it looks at brushes it (brush). */
    @Override
    public void onUseTick(Level level, LivingEntity user, ItemStack stack, int remainingTicks) {
        super.onUseTick(level, user, stack, remainingTicks);
        // Unlike Minecraft, which brushes only once every ten ticks and then plays a sound, throws
        // dust and may wear the brush, this stub brushes on every server tick.
        if (!(level instanceof net.minecraft.server.level.ServerLevel server) || !(user instanceof Player player)) return;
        if (player.pick(player.blockInteractionRange(), 1.0F, false) instanceof net.minecraft.world.phys.BlockHitResult hit
                && hit.getType() == net.minecraft.world.phys.HitResult.Type.BLOCK
                && level.getBlockEntity(hit.getBlockPos()) instanceof net.minecraft.world.level.block.entity.BrushableBlockEntity brushable)
            brushable.brush(level.getGameTime(), server, player, hit.getDirection(), stack);
    }
}
