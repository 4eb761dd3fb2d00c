// Stand-in for Minecraft's net.minecraft.world.entity.ai.behavior.TransportItemsBetweenContainers: the behaviour that moves items between containers.
package net.minecraft.world.entity.ai.behavior;

import net.minecraft.core.BlockPos;
import net.minecraft.world.Container;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;

public class TransportItemsBetweenContainers {
    public record TransportItemTarget(BlockPos pos, Container container, BlockEntity blockEntity, BlockState state) {
    }
}
