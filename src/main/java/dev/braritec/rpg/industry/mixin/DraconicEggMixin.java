/*
 * While the player's main hand holds a spyglass, a right-click on a dragon egg returns PASS, so
 * the egg's own use behavior, which teleports it, never runs.
 */
package dev.braritec.rpg.industry.mixin;

import net.minecraft.core.BlockPos;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.DragonEggBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.BlockHitResult;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(DragonEggBlock.class)
abstract class DraconicEggMixin {
    @Inject(method = "useWithoutItem",
            at = @At("HEAD"), cancellable = true)
    private void forest$observe(BlockState state, Level level, BlockPos pos,
            Player player, BlockHitResult hit,
            CallbackInfoReturnable<InteractionResult> ci) {
        // Only the main hand is checked; a spyglass in the off hand leaves the vanilla behavior in
        // place.
        if (player.getMainHandItem().is(Items.SPYGLASS))
            ci.setReturnValue(InteractionResult.PASS);
    }
}
