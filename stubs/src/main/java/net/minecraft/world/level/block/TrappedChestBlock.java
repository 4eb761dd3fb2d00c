// Stand-in for Minecraft's net.minecraft.world.level.block.TrappedChestBlock: the trapped chest.
package net.minecraft.world.level.block;

import java.util.function.Supplier;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.entity.ChestBlockEntity;
import net.minecraft.world.level.block.state.BlockBehaviour;

/**
 * Unlike Minecraft's trapped chest, whose redstone signal is the number of players with it open
 * (up to 15), this class adds no signal of its own.
 */
public class TrappedChestBlock extends ChestBlock {
    public TrappedChestBlock(Supplier<BlockEntityType<? extends ChestBlockEntity>> blockEntityType, SoundEvent openSound, SoundEvent closeSound, BlockBehaviour.Properties properties) {
        super(blockEntityType, openSound, closeSound, properties);
    }
}
