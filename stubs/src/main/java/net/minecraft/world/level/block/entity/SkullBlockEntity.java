// Stand-in for Minecraft's net.minecraft.world.level.block.entity.SkullBlockEntity: a mob head.
package net.minecraft.world.level.block.entity;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.state.BlockState;

/**
 * Keeps no owner profile, sound or name, unlike Minecraft's.
 */
public class SkullBlockEntity extends BlockEntity {

    public SkullBlockEntity(BlockEntityType<?> type, BlockPos pos, BlockState state) {
        super(type, pos, state);
    }
}
