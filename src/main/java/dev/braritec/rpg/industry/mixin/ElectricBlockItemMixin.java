/*
 * Hooks both ends of block item placement. On server levels, stored block-state properties from
 * the item pass through ElectricGates.placement before the state is placed. Once place finishes
 * with a consumed action by a player, the placed electric block is bound to that player through
 * ElectricService.
 */
package dev.braritec.rpg.industry.mixin;

import com.llamalad7.mixinextras.injector.wrapoperation.Operation;
import com.llamalad7.mixinextras.injector.wrapoperation.WrapOperation;

import dev.braritec.rpg.industry.electric.ElectricGates;
import dev.braritec.rpg.industry.electric.ElectricPolicies;
import dev.braritec.rpg.industry.electric.ElectricService;
import dev.braritec.rpg.industry.electric.ElectricTopology;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.item.BlockItem;
import net.minecraft.world.item.component.BlockItemStateProperties;
import net.minecraft.world.item.context.BlockPlaceContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockState;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(BlockItem.class)
abstract class ElectricBlockItemMixin {
	@WrapOperation(method = "updateBlockStateFromTag", at = @At(value = "INVOKE",
			target = "Lnet/minecraft/world/item/component/BlockItemStateProperties;apply(Lnet/minecraft/world/level/block/state/BlockState;)Lnet/minecraft/world/level/block/state/BlockState;"))
	private static BlockState forest$storedPlacement(BlockItemStateProperties values, BlockState state,
			Operation<BlockState> original, BlockPos place, Level level) {
		BlockState stored = original.call(values, state);
		// Client levels get the stored state unchanged.
		return level instanceof ServerLevel world ? ElectricGates.placement(world, stored) : stored;
	}

	@Inject(method = "place", at = @At("RETURN"))
	private void forest$bindCompletedPlacement(BlockPlaceContext context,
			CallbackInfoReturnable<InteractionResult> result) {
		if (!result.getReturnValue().consumesAction() || context.getPlayer() == null
				|| !(context.getLevel() instanceof ServerLevel source)) return;
		Block placed = source.getBlockState(context.getClickedPos()).getBlock();
		// The block now at the clicked position must be this item's own block. Anything else means
		// the placement did not land there, and nothing is bound.
		if (placed != ((BlockItem) (Object) this).getBlock()) return;
		// Conductors, actuators and logic blocks are all bound to the placing player. Only when
		// binding succeeds and the block is an actuator does a neighbor update follow, for its own
		// position with a null orientation.
		if ((ElectricTopology.conductor(placed) || ElectricPolicies.actuator(placed)
						|| ElectricPolicies.logic(placed))
				&& ElectricService.bind(source, context.getClickedPos(), context.getPlayer().getUUID())
				&& ElectricPolicies.actuator(placed))
			source.neighborChanged(context.getClickedPos(), placed, null);
	}
}
