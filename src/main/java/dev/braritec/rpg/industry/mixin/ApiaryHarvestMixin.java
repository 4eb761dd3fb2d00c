/*
 * Hooks the beehive block so harvested items and harvest bookkeeping go through ApiaryService.
 * Honey bottles and honeycomb drops are rewritten with the hive position. Resetting honey clears
 * the hive's batch. A wrapper around useItemOn credits beekeeping work only when a full hive is
 * actually emptied by a server player allowed to work it.
 */
package dev.braritec.rpg.industry.mixin;

import com.llamalad7.mixinextras.injector.ModifyExpressionValue;
import com.llamalad7.mixinextras.injector.wrapmethod.WrapMethod;
import com.llamalad7.mixinextras.injector.wrapoperation.Operation;

import dev.braritec.rpg.industry.botany.ApiaryHiveAccess;
import dev.braritec.rpg.industry.botany.ApiaryService;
import dev.braritec.rpg.industry.botany.BotanyInteractions;
import dev.braritec.rpg.profession.Profession;
import dev.braritec.rpg.profession.ProfessionEvidence;
import dev.braritec.rpg.profession.ProfessionWork;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.BeehiveBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.BlockHitResult;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.ModifyVariable;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Passes harvested honey bottles and honeycomb through the apiary presentation,
 * and credits beekeeping work when a full hive is emptied.
 */
@Mixin(BeehiveBlock.class)
abstract class ApiaryHarvestMixin {
	/**
	 * Every ItemStack built from an ItemLike inside useItemOn is passed through the presentation
	 * with the hive's level and position.
	 */
	@ModifyExpressionValue(
		method = "useItemOn",
		at = @At(value = "NEW", target = "(Lnet/minecraft/world/level/ItemLike;)Lnet/minecraft/world/item/ItemStack;")
	)
	private ItemStack forest$honey(
		ItemStack result,
		ItemStack held,
		BlockState state,
		Level level,
		BlockPos pos,
		Player player,
		InteractionHand hand,
		BlockHitResult hit
	) {
		return ApiaryService.harvestPresentation(result, level, pos);
	}

	/**
	 * Rewrites the stack parameter of the honeycomb drop lambda before it spawns the item.
	 */
	@ModifyVariable(
		method = "lambda$dropHoneycomb$0",
		at = @At("HEAD"),
		argsOnly = true
	)
	private static ItemStack forest$wax(ItemStack original, BlockPos pos, ServerLevel level, ItemStack stack) {
		return ApiaryService.harvestPresentation(original, level, pos);
	}

	@Inject(method = "resetHoneyLevel", at = @At("TAIL"))
	private void forest$reset(Level level, BlockState state, BlockPos pos, CallbackInfo ci) {
		// Clears the batch on the hive block entity whenever vanilla resets the honey level.
		if (level.getBlockEntity(pos) instanceof ApiaryHiveAccess hive) hive.forest$clearBatch();
	}

	@WrapMethod(method = "useItemOn")
	private InteractionResult forest$record(
		ItemStack held,
		BlockState state,
		Level level,
		BlockPos pos,
		Player player,
		InteractionHand hand,
		BlockHitResult hit,
		Operation<InteractionResult> original
	) {
		// Read before the original call, because harvesting resets the honey level and clears the
		// batch.
		int age = level.getBlockEntity(pos) instanceof ApiaryHiveAccess hive ? hive.forest$visited() : 0;
		// Decided from the state before the call: the hive must be at honey level 5 and the item
		// must be a bottle or shears.
		boolean harvest = state.getValue(BeehiveBlock.HONEY_LEVEL) == 5
			&& (held.is(Items.GLASS_BOTTLE) || held.is(Items.SHEARS));
		InteractionResult result = original.call(held, state, level, pos, player, hand, hit);
		// After the call, the hive must read honey level 0 and the action must have been consumed.
		// This confirms the harvest really happened rather than just being attempted.
		if (harvest && result.consumesAction() && level.getBlockState(pos).getValueOrElse(
			BeehiveBlock.HONEY_LEVEL, 0) == 0 && player instanceof ServerPlayer worker
			&& ApiaryService.allowed(worker, pos)) {
			ApiaryService.register(worker, age);
			ProfessionEvidence.event(worker, Profession.BEEKEEPING, "hive_harvest", 6, 1);
			boolean invalidTool = held.is(Items.SHEARS) && ProfessionWork.invalid(worker);
			// The bonus is compared against a roll of 0 to 9999, so it acts in hundredths of a
			// percent. For example, a bonus of 250 gives a 2.5 percent chance of an extra
			// honeycomb with valid shears.
			if (held.is(Items.SHEARS) && !invalidTool && worker.getRandom().nextInt(10000)
					< ProfessionWork.bonus(worker, Profession.BEEKEEPING)) {
				BotanyInteractions.give(worker, new ItemStack(Items.HONEYCOMB));
			}
		}
		return result;
	}
}
