/*
 * Lets slab placement merge into an existing slab whenever MixedSlabRuntime.canMerge accepts the
 * slab's state and the placement context.
 */
package dev.braritec.rpg.mixedslab.mixin;

import dev.braritec.rpg.mixedslab.MixedSlabRuntime;

import net.minecraft.world.item.context.BlockPlaceContext;
import net.minecraft.world.level.block.SlabBlock;
import net.minecraft.world.level.block.state.BlockState;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(SlabBlock.class)
abstract class SlabMergeMixin {
    @Inject(method = "canBeReplaced", at = @At("HEAD"), cancellable = true)
    private void forest$merge(BlockState state, BlockPlaceContext context, CallbackInfoReturnable<Boolean> ci) {
        // Only a yes is forced. When canMerge is false, no return value is set and SlabBlock's own
        // canBeReplaced check still decides.
        if (MixedSlabRuntime.canMerge(state, context)) ci.setReturnValue(true);
    }
}
