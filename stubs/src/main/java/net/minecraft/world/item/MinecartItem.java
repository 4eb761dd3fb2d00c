// Stand-in for Minecraft's net.minecraft.world.item.MinecartItem: a minecart item that puts its kind of cart on the rail it is used on.
package net.minecraft.world.item;

import net.minecraft.core.BlockPos;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.EntitySpawnReason;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.vehicle.minecart.AbstractMinecart;
import net.minecraft.world.item.context.UseOnContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.BaseRailBlock;

public class MinecartItem extends Item {
    private final EntityType<? extends AbstractMinecart> type;

    public MinecartItem(EntityType<? extends AbstractMinecart> type, Item.Properties properties) {
        super(properties);
        this.type = type;
    }

    @Override
    public InteractionResult useOn(UseOnContext context) {
        Level level = context.getLevel();
        BlockPos pos = context.getClickedPos();
        if (!(level.getBlockState(pos).getBlock() instanceof BaseRailBlock)) return InteractionResult.FAIL;
        if (!level.isClientSide()) {
            AbstractMinecart cart = type.create(level, EntitySpawnReason.DISPENSER);
            if (cart == null) return InteractionResult.FAIL;
            // Unlike Minecraft, which lifts the cart a further half block on a sloped rail, this
            // stub always puts it 0.0625 above the rail block's base.
            cart.snapTo(pos.getX() + 0.5, pos.getY() + 0.0625, pos.getZ() + 0.5, 0.0F, 0.0F);
            level.addFreshEntity(cart);
        }
        context.getItemInHand().shrink(1);
        return InteractionResult.SUCCESS;
    }
}
