// Stand-in for Minecraft's net.minecraft.core.dispenser.BoatDispenseItemBehavior: dispenses boats.
package net.minecraft.core.dispenser;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.EntitySpawnReason;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.vehicle.boat.AbstractBoat;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.DispenserBlock;

public class BoatDispenseItemBehavior extends DefaultDispenseItemBehavior {
    private final EntityType<? extends AbstractBoat> type;

    public BoatDispenseItemBehavior(EntityType<? extends AbstractBoat> type) {
        this.type = type;
    }

    @Override
    protected ItemStack execute(BlockSource source, ItemStack stack) {
        ServerLevel level = source.level();
        Direction facing = source.state().getValue(DispenserBlock.FACING);
        BlockPos at = source.pos().relative(facing);
        // The game spawns the boat only on or over water and otherwise drops the item; this stub
        // spawns it in front regardless.
        AbstractBoat boat = type.create(level, EntitySpawnReason.DISPENSER);
        if (boat != null) {
            boat.snapTo(at.getX() + 0.5, at.getY(), at.getZ() + 0.5, facing.toYRot(), 0.0F);
            level.addFreshEntity(boat);
            stack.shrink(1);
        }
        return stack;
    }
}
