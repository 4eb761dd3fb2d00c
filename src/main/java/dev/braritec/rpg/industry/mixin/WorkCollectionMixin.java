/*
 * Routes block drops caused by a server player through CollectionRune. While the block's drops are
 * produced, a scope opened by enter is active, and each popped item stack is first offered to
 * collect, which can take it instead of letting it spawn in the world.
 */
package dev.braritec.rpg.industry.mixin;

import com.llamalad7.mixinextras.injector.wrapmethod.WrapMethod;
import com.llamalad7.mixinextras.injector.wrapoperation.Operation;

import dev.braritec.rpg.industry.mastery.CollectionRune;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(Block.class)
abstract class WorkCollectionMixin {
	@WrapMethod(method = "dropResources(Lnet/minecraft/world/level/block/state/BlockState;Lnet/minecraft/world/level/Level;Lnet/minecraft/core/BlockPos;Lnet/minecraft/world/level/block/entity/BlockEntity;Lnet/minecraft/world/entity/Entity;Lnet/minecraft/world/item/ItemStack;)V")
	private static void forest$manualDrops(BlockState state, Level level, BlockPos pos, BlockEntity blockEntity,
			Entity breaker, ItemStack tool, Operation<Void> original) {
		if (breaker instanceof ServerPlayer player) {
			// enter returns the prior state so restore can put it back. The finally block keeps
			// that scope from leaking into later drops even if dropping throws.
			var before = CollectionRune.enter(player, pos, state);
			try {
				original.call(state, level, pos, blockEntity, breaker, tool);
			} finally {
				CollectionRune.restore(before);
			}
			return;
		}
		// Breaks by non-players or null breakers skip the scope entirely.
		original.call(state, level, pos, blockEntity, breaker, tool);
	}

	@Inject(method = "popResource", at = @At("HEAD"), cancellable = true)
	private static void forest$collectedDrops(Level level, BlockPos pos, ItemStack stack, CallbackInfo ci) {
		// Cancelling at HEAD means no item entity is spawned for a stack that collect accepted.
		if (CollectionRune.collect(level, pos, stack)) ci.cancel();
	}
}
