/*
 * Routes right-clicks on material-station furnaces by players that FunctionMenus reports as
 * bridged to MaterialThermalForms instead of the vanilla furnace screen. Other players, and blocks
 * that are not stations, keep the normal behaviour.
 */
package dev.braritec.rpg.industry.mixin;

import dev.braritec.rpg.industry.forging.MaterialStations;
import dev.braritec.rpg.industry.forging.MaterialThermalForms;
import dev.braritec.rpg.industry.ui.FunctionMenus;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.AbstractFurnaceBlock;
import net.minecraft.world.level.block.entity.AbstractFurnaceBlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.BlockHitResult;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/** Opens the thermal form instead of the furnace menu for bridged players at material stations. */
@Mixin(AbstractFurnaceBlock.class)
abstract class MaterialThermalUseMixin {
	@Inject(method = "useWithoutItem", at = @At("HEAD"), cancellable = true)
	private void forest$compatibleThermalView(BlockState state, Level level,
			BlockPos at, Player player, BlockHitResult hit,
			CallbackInfoReturnable<InteractionResult> ci) {
		if (player instanceof ServerPlayer p
			&& MaterialStations.of(state) != null
			&& FunctionMenus.bridged(p)) {
			if (level.hasChunkAt(at)
				&& level.getBlockEntity(at) instanceof AbstractFurnaceBlockEntity furnace) {
				MaterialThermalForms.open(p, furnace);
			}
			// SUCCESS is returned and the vanilla method is cancelled even when the chunk is
			// unloaded or no furnace entity exists, so a bridged player never reaches the vanilla
			// menu at a station.
			ci.setReturnValue(InteractionResult.SUCCESS);
		}
	}
}
