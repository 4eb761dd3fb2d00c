/*
 * Honeycomb waxes copper vertical slabs: HoneycombItem.getWaxed answers with
 * VerticalSlabBlocks.waxed for them, keeping the slab's own properties; other blocks are left to
 * vanilla's table.
 */
package dev.braritec.rpg.mixin;

import dev.braritec.rpg.verticalslab.VerticalSlabBlocks;

import java.util.Optional;

import net.minecraft.world.item.HoneycombItem;
import net.minecraft.world.level.block.state.BlockState;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(HoneycombItem.class)
abstract class VerticalCopperSlabWaxMixin {
    @Inject(method = "getWaxed", at = @At("HEAD"), cancellable = true)
    private static void braritecRpg$waxVerticalSlab(BlockState state, CallbackInfoReturnable<Optional<BlockState>> callback) {
        Optional<BlockState> waxed = VerticalSlabBlocks.waxed(state);
        if (waxed.isPresent()) callback.setReturnValue(waxed);
    }
}
