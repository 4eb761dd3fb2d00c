/*
 * Exposes FireBlock's getBurnOdds and getIgniteOdds as invoker methods, so mixin code can ask for
 * the flammability of any block state.
 */
package dev.braritec.rpg.mixedslab.mixin;

import net.minecraft.world.level.block.FireBlock;
import net.minecraft.world.level.block.state.BlockState;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Invoker;

@Mixin(FireBlock.class)
public interface SlabFireAccess {
    @Invoker("getBurnOdds") int forest$burnOdds(BlockState state);
    @Invoker("getIgniteOdds") int forest$igniteOdds(BlockState state);
}
