// Stand-in for Minecraft's net.minecraft.world.level.block.entity.EnderChestBlockEntity: an ender chest with its viewer count.
package net.minecraft.world.level.block.entity;

import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.ContainerUser;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.block.state.BlockState;

public class EnderChestBlockEntity extends BlockEntity {
    private int openCount;

    public EnderChestBlockEntity(BlockEntityType<?> type, BlockPos pos, BlockState state) {
        super(type, pos, state);
    }

    public void startOpen(ContainerUser user) {
        openCount++;
    }

    public void stopOpen(ContainerUser user) {
        if (openCount > 0) openCount--;
    }

    public boolean stillValid(Player player) {
        return level != null && level.getBlockEntity(worldPosition) == this && player.distanceToSqr(worldPosition.getX() + 0.5, worldPosition.getY() + 0.5, worldPosition.getZ() + 0.5) <= 64.0;
    }

    /**
     * Snaps between shut and open in this stub, where Minecraft eases the lid between ticks using
     * partialTick.
     */
    public float getOpenNess(float partialTick) {
        return openCount > 0 ? 1.0F : 0.0F;
    }
}
