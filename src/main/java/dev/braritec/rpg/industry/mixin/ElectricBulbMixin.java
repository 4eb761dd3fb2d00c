/*
 * Hands copper bulb behaviour over to ElectricGates on enforced server levels. A redstone flip
 * check becomes a call with true, and a scheduled block tick becomes a call with false.
 * Comparators read the latched state from ElectricService instead of the vanilla value.
 */
package dev.braritec.rpg.industry.mixin;

import dev.braritec.rpg.industry.electric.ElectricGates;
import dev.braritec.rpg.industry.electric.ElectricService;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.CopperBulbBlock;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(CopperBulbBlock.class)
abstract class ElectricBulbMixin extends Block {

	protected ElectricBulbMixin(BlockBehaviour.Properties settings) {
		super(settings);
	}

	@Inject(method = "checkAndFlip", at = @At("HEAD"), cancellable = true)
	private void forest$memoryAndSupply(BlockState state, ServerLevel world, BlockPos pos, CallbackInfo
			info) {
		if (!ElectricService.enforced(world)) return;
		ElectricGates.bulb(world, pos, true);
		// Cancelling skips the vanilla flip, so on enforced levels the bulb changes only through
		// ElectricGates.
		info.cancel();
	}

	@Override
	protected void tick(BlockState state, ServerLevel world, BlockPos pos, RandomSource random) {
		// On other levels this tick does nothing.
		if (ElectricService.enforced(world))
			ElectricGates.bulb(world, pos, false);
	}

	@Inject(method = "getAnalogOutputSignal", at = @At("HEAD"), cancellable = true)
	private void forest$readOrder(BlockState state, Level world, BlockPos pos, Direction side,
			CallbackInfoReturnable<Integer> result) {
		if (world instanceof ServerLevel server && ElectricService.enforced(server))
			result.setReturnValue(ElectricService.bulbLatched(server, pos) ? 15 : 0);
	}
}
