/*
 * Wraps every block state's random tick. For crops in the overworld, the tick can be dropped
 * according to a climate percentage and a season roll. When the original tick does run,
 * CultivationRules gets a follow-up call with the state from before the tick.
 */
package dev.braritec.rpg.industry.mixin;

import com.llamalad7.mixinextras.injector.wrapmethod.WrapMethod;
import com.llamalad7.mixinextras.injector.wrapoperation.Operation;

import dev.braritec.rpg.industry.botany.CultivationRules;
import dev.braritec.rpg.industry.sky.SkyClimate;
import dev.braritec.rpg.season.SeasonRules;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.CropBlock;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;

import org.spongepowered.asm.mixin.Mixin;

@Mixin(BlockBehaviour.BlockStateBase.class)
abstract class CultivationGrowthMixin {
    @WrapMethod(method = "randomTick")
    private void forest$cultivation(ServerLevel level, BlockPos pos,
            RandomSource random, Operation<Void> original) {
        BlockState before = (BlockState) (Object) this;
        if (before.getBlock() instanceof CropBlock
                && level.dimension().equals(Level.OVERWORLD)) {
            int percent = SkyClimate.crops(level, pos);
            // A percent of 100 or more always lets the tick through. Below that,
            // permitsCropRandomTick decides, using a fresh roll from 0 to 99. A refused tick
            // returns before both the original call and afterTick.
            if (percent < 100
                    && !SeasonRules.permitsCropRandomTick(percent,
                    random.nextInt(100))) return;
        }
        original.call(level, pos, random);
        // afterTick gets the state read before the tick, because the original call may have
        // changed the block at pos. It runs for every block type, not only crops.
        CultivationRules.afterTick(level, pos, before, random);
    }
}
