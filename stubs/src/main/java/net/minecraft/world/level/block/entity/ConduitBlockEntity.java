// Stand-in for Minecraft's net.minecraft.world.level.block.entity.ConduitBlockEntity: a conduit that is active or not.
package net.minecraft.world.level.block.entity;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.state.BlockState;

public class ConduitBlockEntity extends BlockEntity {
    /**
     * This only changes through setActive; Minecraft's conduit sets it itself on its tick from its
     * prismarine frame.
     */
    private boolean active;

    public ConduitBlockEntity(BlockEntityType<?> type, BlockPos pos, BlockState state) {
        super(type, pos, state);
    }

    public boolean isActive() {
        return active;
    }

    public void setActive(boolean active) {
        this.active = active;
    }
}
