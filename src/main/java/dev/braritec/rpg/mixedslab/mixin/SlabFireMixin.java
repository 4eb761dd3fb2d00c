/*
 * Teaches fire about two custom block kinds. Wood living-decor blocks borrow spruce planks' odds.
 * Mixed slabs take the larger odds of their two halves, using MixedSlabRuntime.materialState for
 * each half. When fire burns a mixed slab out, both world-changing calls in checkBurnOut are
 * intercepted: if exactly one half is flammable, that half is left standing instead of the block
 * being replaced or removed. The odds are read back through SlabFireAccess on this same FireBlock,
 * so fire registered for planks and slab materials drives every result.
 */
package dev.braritec.rpg.mixedslab.mixin;

import dev.braritec.rpg.industry.living.LivingDecorBlock;
import dev.braritec.rpg.mixedslab.MixedSlabBlock;
import dev.braritec.rpg.mixedslab.MixedSlabRuntime;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.FireBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.Redirect;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(FireBlock.class)
abstract class SlabFireMixin {
    @Inject(method = "getBurnOdds(Lnet/minecraft/world/level/block/state/BlockState;)I",
            at = @At("HEAD"), cancellable = true)
    private void forest$burn(BlockState state, CallbackInfoReturnable<Integer> ci) {
        // The wood check uses equals on the material string. A waterlogged decor block always gets
        // 0 and never catches; otherwise it burns like spruce planks.
        if (state.getBlock() instanceof LivingDecorBlock d && d.definition.material().equals("wood")) {
            ci.setReturnValue(state.getValue(BlockStateProperties.WATERLOGGED) ? 0 :
                    ((SlabFireAccess) this).forest$burnOdds(Blocks.SPRUCE_PLANKS.defaultBlockState()));
        } else if (state.getBlock() instanceof MixedSlabBlock) {
            // A mixed slab is as flammable as its more flammable half; for example, odds of 0 and
            // 20 give 20.
            ci.setReturnValue(Math.max(((SlabFireAccess) this).forest$burnOdds(MixedSlabRuntime.materialState(state, true)),
                    ((SlabFireAccess) this).forest$burnOdds(MixedSlabRuntime.materialState(state, false))));
        }
    }

    @Inject(method = "getIgniteOdds(Lnet/minecraft/world/level/block/state/BlockState;)I",
            at = @At("HEAD"), cancellable = true)
    private void forest$spread(BlockState state, CallbackInfoReturnable<Integer> ci) {
        // Same rule as forest$burn, applied to the spread odds.
        if (state.getBlock() instanceof LivingDecorBlock d && d.definition.material().equals("wood")) {
            ci.setReturnValue(state.getValue(BlockStateProperties.WATERLOGGED) ? 0 :
                    ((SlabFireAccess) this).forest$igniteOdds(Blocks.SPRUCE_PLANKS.defaultBlockState()));
        } else if (state.getBlock() instanceof MixedSlabBlock) {
            ci.setReturnValue(Math.max(((SlabFireAccess) this).forest$igniteOdds(MixedSlabRuntime.materialState(state, true)),
                    ((SlabFireAccess) this).forest$igniteOdds(MixedSlabRuntime.materialState(state, false))));
        }
    }

    // When exactly one half of a mixed slab burns, returns the state with only the non-burning half left.
    private BlockState forest$survivor(Level level, BlockPos pos) {
        BlockState state = level.getBlockState(pos);
        if (!(state.getBlock() instanceof MixedSlabBlock)) return null;
        // A half counts as burning when its burn odds are above zero; ignite odds play no part
        // here.
        boolean firstBurns = ((SlabFireAccess) this).forest$burnOdds(MixedSlabRuntime.materialState(state, true)) > 0;
        boolean secondBurns = ((SlabFireAccess) this).forest$burnOdds(MixedSlabRuntime.materialState(state, false)) > 0;
        // The flag is true exactly when the first half is the one that does not burn. For example,
        // first odds 0 and second 5 give firstBurns false and secondBurns true, so half(state,
        // true) is returned. If both halves burn or neither does, null leaves vanilla behaviour
        // unchanged.
        return firstBurns != secondBurns ? MixedSlabRuntime.half(state, !firstBurns) : null;
    }

    /**
     * forest$survivor reads the block before it is overwritten, so it still sees the mixed slab.
     * When one half survives, that half is placed in place of the state fire chose as the
     * replacement.
     */
    @Redirect(method = "checkBurnOut",
            at = @At(value = "INVOKE", target = "Lnet/minecraft/world/level/Level;setBlockAndUpdate(Lnet/minecraft/core/BlockPos;Lnet/minecraft/world/level/block/state/BlockState;)Z"))
    private boolean forest$keepStoneWithFire(Level level, BlockPos pos, BlockState replacement) {
        BlockState keep = forest$survivor(level, pos);
        return level.setBlockAndUpdate(pos, keep == null ? replacement : keep);
    }

    /**
     * On the removal path, a surviving half is placed rather than leaving air. The boolean of
     * setBlockAndUpdate is returned, so callers still see whether the world changed.
     */
    @Redirect(method = "checkBurnOut",
            at = @At(value = "INVOKE", target = "Lnet/minecraft/world/level/Level;removeBlock(Lnet/minecraft/core/BlockPos;Z)Z"))
    private boolean forest$keepStone(Level level, BlockPos pos, boolean moving) {
        BlockState keep = forest$survivor(level, pos);
        return keep == null ? level.removeBlock(pos, moving) : level.setBlockAndUpdate(pos, keep);
    }
}
