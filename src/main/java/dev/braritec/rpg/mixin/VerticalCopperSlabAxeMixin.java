/*
 * An axe scrapes and un-waxes copper vertical slabs: where AxeItem looks up the previous weathering
 * stage and the unwaxed block, VerticalSlabBlocks.previousWeathered and unwaxed answer for vertical
 * slabs, keeping the slab's own properties; other blocks are left to vanilla's tables.
 */
package dev.braritec.rpg.mixin;

import com.google.common.collect.BiMap;
import com.llamalad7.mixinextras.injector.wrapoperation.Operation;
import com.llamalad7.mixinextras.injector.wrapoperation.WrapOperation;

import dev.braritec.rpg.verticalslab.VerticalSlabBlocks;

import java.util.Optional;

import net.minecraft.world.item.AxeItem;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockState;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;

@Mixin(AxeItem.class)
abstract class VerticalCopperSlabAxeMixin {
    @WrapOperation(method = "evaluateNewBlockState", at = @At(value = "INVOKE",
            target = "Lnet/minecraft/world/level/block/WeatheringCopper;getPrevious(Lnet/minecraft/world/level/block/state/BlockState;)Ljava/util/Optional;"))
    private Optional<BlockState> braritecRpg$scrapeVerticalSlab(BlockState state, Operation<Optional<BlockState>> original) {
        Optional<BlockState> previous = VerticalSlabBlocks.previousWeathered(state);
        return previous.isPresent() ? previous : original.call(state);
    }

    /** The unwaxed vertical block; vanilla then copies the slab's properties onto it. */
    @WrapOperation(method = "evaluateNewBlockState", at = @At(value = "INVOKE",
            target = "Lcom/google/common/collect/BiMap;get(Ljava/lang/Object;)Ljava/lang/Object;"))
    private Object braritecRpg$unwaxVerticalSlab(BiMap<Block, Block> waxOff, Object block, Operation<Object> original) {
        Optional<BlockState> unwaxed = VerticalSlabBlocks.unwaxed(((Block) block).defaultBlockState());
        return unwaxed.isPresent() ? unwaxed.get().getBlock() : original.call(waxOff, block);
    }
}
