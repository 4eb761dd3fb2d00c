// Stand-in for Minecraft's net.minecraft.core.dispenser.MinecartDispenseItemBehavior: dispenses minecarts.
package net.minecraft.core.dispenser;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.EntitySpawnReason;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.vehicle.minecart.AbstractMinecart;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.DispenserBlock;

public class MinecartDispenseItemBehavior extends DefaultDispenseItemBehavior {
    private final EntityType<? extends AbstractMinecart> entityType;

    public MinecartDispenseItemBehavior(EntityType<? extends AbstractMinecart> entityType) {
        this.entityType = entityType;
    }

    @Override
    protected ItemStack execute(BlockSource source, ItemStack stack) {
        ServerLevel level = source.level();
        BlockPos at = source.pos().relative(source.state().getValue(DispenserBlock.FACING));
        // The game needs a rail in front, else it drops the item; this stub always spawns the cart
        // in front.
        AbstractMinecart minecart = entityType.create(level, EntitySpawnReason.DISPENSER);
        if (minecart != null) {
            minecart.snapTo(at.getX() + 0.5, at.getY(), at.getZ() + 0.5, 0.0F, 0.0F);
            level.addFreshEntity(minecart);
            stack.shrink(1);
        }
        return stack;
    }
}
