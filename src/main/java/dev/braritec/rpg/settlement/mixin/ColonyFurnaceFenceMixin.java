/*
 * Stops furnace-type block entities from ticking at positions ColonyCommit currently blocks.
 */
package dev.braritec.rpg.settlement.mixin;

import dev.braritec.rpg.settlement.colony.ColonyCommit;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.block.entity.AbstractFurnaceBlockEntity;
import net.minecraft.world.level.block.state.BlockState;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(AbstractFurnaceBlockEntity.class)
public abstract class ColonyFurnaceFenceMixin {
    @Inject(method = "serverTick", at = @At("HEAD"), cancellable = true)
    private static void fence(ServerLevel level, BlockPos pos, BlockState state, AbstractFurnaceBlockEntity blockEntity, CallbackInfo ci) {
        // The whole serverTick is skipped, so burn time and cooking progress stay frozen at this
        // position until ColonyCommit stops blocking it.
        if (ColonyCommit.blocks(level, pos)) ci.cancel();
    }
}
