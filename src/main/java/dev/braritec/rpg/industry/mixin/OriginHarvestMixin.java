/*
 * Runs after Block.playerDestroy has finished and reports the level, player, position and prior
 * block state to OriginService.harvested. The block entity and tool are not forwarded. The state
 * passed is the one the block had before it was broken, so the handler knows what was harvested.
 */
package dev.braritec.rpg.industry.mixin;

import dev.braritec.rpg.industry.origin.OriginService;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(Block.class)
public abstract class OriginHarvestMixin {
    @Inject(method = "playerDestroy", at = @At("TAIL"))
    private void forest$originHarvest(ServerLevel level, net.minecraft.server.level.ServerPlayer player, BlockPos pos, BlockState oldState, BlockEntity entity, ItemStack tool, CallbackInfo ci) {
        OriginService.harvested(level, player, pos, oldState);
    }
}
