/*
 * Filters the two container lookups hoppers use, pulling from a source and pushing into an
 * attached container, after vanilla has resolved them. If the container found is a FermentEntity
 * and FermentRuntime.hopper refuses this hopper, the lookup reports no container, so the hopper
 * neither extracts from nor inserts into the jar. Other containers pass through untouched.
 */
package dev.braritec.rpg.industry.mixin;

import dev.braritec.rpg.industry.ferment.FermentEntity;
import dev.braritec.rpg.industry.ferment.FermentRuntime;

import net.minecraft.core.BlockPos;
import net.minecraft.world.Container;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.entity.Hopper;
import net.minecraft.world.level.block.entity.HopperBlockEntity;
import net.minecraft.world.level.block.state.BlockState;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/** Funis só enxergam o recipiente de fermentação quando FermentRuntime.hopper permite. */
@Mixin(HopperBlockEntity.class)
abstract class FermentHopperGuard {

	@Inject(method = "getSourceContainer", at = @At("RETURN"), cancellable = true)
	private static void forest$maturationExtract(Level level, Hopper hopper, BlockPos pos, BlockState state, CallbackInfoReturnable<Container> result) {
		// The source lookup receives the Hopper interface, which hopper minecarts also implement,
		// so any hopper that isn't a block entity is always denied the jar.
		if (result.getReturnValue() instanceof FermentEntity jar && (!((Object) hopper instanceof HopperBlockEntity block) || !FermentRuntime.hopper(block, jar))) result.setReturnValue(null);
	}

	@Inject(method = "getAttachedContainer", at = @At("RETURN"), cancellable = true)
	private static void forest$maturationInsert(Level level, BlockPos pos, HopperBlockEntity hopper, CallbackInfoReturnable<Container> result) {
		// The insert side always has a hopper block entity, so only the runtime check applies
		// here.
		if (result.getReturnValue() instanceof FermentEntity jar && !FermentRuntime.hopper(hopper, jar)) result.setReturnValue(null);
	}
}
