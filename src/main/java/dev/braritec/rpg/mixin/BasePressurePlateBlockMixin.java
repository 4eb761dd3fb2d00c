/*
 * Runs at the head of entityInside for every pressure plate. When a server player without claim
 * control per BeaconClaimService stands on the plate, the call is cancelled. Mobs, items and other
 * entities still press plates as usual.
 */
package dev.braritec.rpg.mixin;

import dev.braritec.rpg.territory.BeaconClaimService;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.InsideBlockEffectApplier;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.BasePressurePlateBlock;
import net.minecraft.world.level.block.state.BlockState;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/** Keeps players without claim control from triggering pressure plates. */
@Mixin(BasePressurePlateBlock.class)
abstract class BasePressurePlateBlockMixin {
    @Inject(method = "entityInside", at = @At("HEAD"), cancellable = true)
    private void braritecRpg$protectPressurePlate(
            BlockState state, Level level, BlockPos pos, Entity entity,
            InsideBlockEffectApplier effectApplier, boolean moving, CallbackInfo callback
    ) {
        // Client-side players are never ServerPlayer, so only the server applies the check.
        if (entity instanceof ServerPlayer player && !BeaconClaimService.allowsControl(player, pos)) {
            callback.cancel();
        }
    }
}
