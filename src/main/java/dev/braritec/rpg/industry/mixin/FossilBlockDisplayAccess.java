/*
 * Gives outside code invoker access for reading and replacing the block state that a block display
 * entity renders, by casting the entity to this interface.
 */
package dev.braritec.rpg.industry.mixin;

import net.minecraft.world.entity.Display;
import net.minecraft.world.level.block.state.BlockState;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Invoker;

@Mixin(Display.BlockDisplay.class)
public interface FossilBlockDisplayAccess {
    @Invoker("getBlockState") BlockState forest$readBlock();
    @Invoker("setBlockState") void forest$block(BlockState state);
}
