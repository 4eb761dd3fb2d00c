/*
 * Hooks brushable blocks so ExcavationService can gate and record brushing by players, and exposes
 * the block's pending loot table key through ExcavationBrushAccess. Before each stroke,
 * beforeBrush may veto it. When brushing finishes, completed is notified before the completion
 * logic runs. Non-player actors pass through both hooks unchanged.
 */
package dev.braritec.rpg.industry.mixin;

import dev.braritec.rpg.industry.archaeology.ExcavationBrushAccess;
import dev.braritec.rpg.industry.archaeology.ExcavationService;

import net.minecraft.core.Direction;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.entity.BrushableBlockEntity;
import net.minecraft.world.level.storage.loot.LootTable;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(BrushableBlockEntity.class)
abstract class ExcavationBrushMixin implements ExcavationBrushAccess {

	/**
	 * Shadowed vanilla field holding the pending loot table key, read directly by the accessor
	 * below.
	 */
	@Shadow
	private ResourceKey<LootTable> lootTable;

	@Override
	public ResourceKey<LootTable> forest$archaeologyLoot() {
		return lootTable;
	}

	/**
	 * Cancelling at the head with false stops the stroke before any vanilla brushing state
	 * changes, so a denied player makes no progress.
	 */
	@Inject(method = "brush", at = @At("HEAD"), cancellable = true)
	private void forest$order(long time, ServerLevel level, LivingEntity actor, Direction side, ItemStack tool, CallbackInfoReturnable<Boolean> ci) {
		if (actor instanceof ServerPlayer player && !ExcavationService.beforeBrush(player, (BrushableBlockEntity) (Object) this))
			ci.setReturnValue(false);
	}

	/**
	 * Not cancellable, so vanilla completion always proceeds afterwards, and completed sees the
	 * block entity before that logic runs.
	 */
	@Inject(method = "brushingCompleted", at = @At("HEAD"))
	private void forest$record(ServerLevel level, LivingEntity actor, ItemStack tool, CallbackInfo ci) {
		if (actor instanceof ServerPlayer player) ExcavationService.completed(player, (BrushableBlockEntity) (Object) this);
	}
}
