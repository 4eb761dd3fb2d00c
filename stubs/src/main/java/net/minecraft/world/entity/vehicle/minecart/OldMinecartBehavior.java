// Stand-in for Minecraft's net.minecraft.world.entity.vehicle.minecart.OldMinecartBehavior: the classic minecart movement.
package net.minecraft.world.entity.vehicle.minecart;

import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.PoweredRailBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.Vec3;

public class OldMinecartBehavior extends MinecartBehavior {
    public OldMinecartBehavior(AbstractMinecart minecart) {
        super(minecart);
    }

    @Override
    public void tick() {
        BlockState state = minecart.level().getBlockState(minecart.getCurrentBlockPosOrRailBelow());
        if (state.is(Blocks.POWERED_RAIL) && !state.getValue(PoweredRailBlock.POWERED)) minecart.setDeltaMovement(Vec3.ZERO);
    }
}
