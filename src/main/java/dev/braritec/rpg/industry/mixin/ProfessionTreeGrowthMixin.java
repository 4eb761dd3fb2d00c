/*
 * After a sapling's growth step runs, reports a grown tree to the level's ProfessionForestry
 * record when the sapling's position now holds a log. A step that only advances the sapling's
 * stage, or one that places no tree, leaves no log at that position and reports nothing.
 */
package dev.braritec.rpg.industry.mixin;

import com.llamalad7.mixinextras.injector.wrapmethod.WrapMethod;
import com.llamalad7.mixinextras.injector.wrapoperation.Operation;

import dev.braritec.rpg.profession.ProfessionForestry;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.tags.BlockTags;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.block.SaplingBlock;
import net.minecraft.world.level.block.state.BlockState;

import org.spongepowered.asm.mixin.Mixin;

@Mixin(SaplingBlock.class)
abstract class ProfessionTreeGrowthMixin {
    @WrapMethod(method = "advanceTree")
    private void forest$genuineGrowth(ServerLevel level, BlockPos pos, BlockState state,
                                      RandomSource random, Operation<Void> original) {
        original.call(level, pos, state, random);
        if (level.getBlockState(pos).is(BlockTags.LOGS)) {
            ProfessionForestry.get(level).grown(level, pos);
        }
    }
}
