/*
 * Tells the freshness runtime about ice changes in server chunks by watching every
 * LevelChunk.setBlockState and passing the position to icePlaced.
 */
package dev.braritec.rpg.industry.mixin;

import dev.braritec.rpg.nutrition.FreshnessRuntime;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.LevelChunk;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(LevelChunk.class)
abstract class FreshnessIceChangeMixin {
    /**
     * True for ice, packed ice and blue ice; null counts as not ice.
     */
    private static boolean ice(BlockState state) {
        return state != null && (state.is(Blocks.ICE) || state.is(Blocks.PACKED_ICE)
                || state.is(Blocks.BLUE_ICE));
    }

    @Inject(method = "setBlockState", at = @At("RETURN"))
    private void changed(BlockPos pos, BlockState state, int flags,
            CallbackInfoReturnable<BlockState> ci) {
        // A null return is skipped. Otherwise either the new state or the replaced state being ice
        // counts, so both placing and removing ice are reported. Client chunks are ignored.
        if (ci.getReturnValue() != null && (ice(state) || ice(ci.getReturnValue()))
                && ((LevelChunk) (Object) this).getLevel() instanceof ServerLevel level)
            FreshnessRuntime.icePlaced(level, pos);
    }
}
