// Stand-in for Minecraft's net.minecraft.world.level.block.entity.CreakingHeartBlockEntity: a creaking heart.
package net.minecraft.world.level.block.entity;

import java.util.UUID;
import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.monster.creaking.Creaking;
import net.minecraft.world.level.block.state.BlockState;

public class CreakingHeartBlockEntity extends BlockEntity {
    private UUID creakingId;

    public CreakingHeartBlockEntity(BlockEntityType<?> type, BlockPos pos, BlockState state) {
        super(type, pos, state);
    }

    public void setCreakingInfo(Creaking creaking) {
        this.creakingId = creaking == null ? null : creaking.getUUID();
        setChanged();
    }

    public boolean isProtector(Creaking creaking) {
        return creaking != null && creaking.getUUID().equals(creakingId);
    }
}
