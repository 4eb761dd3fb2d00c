/*
 * Intercepts server-side item use on a block before vanilla handles it. Only when every condition
 * holds does it open the inscription and return SUCCESS, which cancels vanilla's handling.
 * Otherwise vanilla proceeds normally.
 */
package dev.braritec.rpg.industry.mixin;

import dev.braritec.rpg.industry.spell.ScrollInscription;
import dev.braritec.rpg.industry.spell.SpellFormula;
import dev.braritec.rpg.resonance.ResonanceWeapon;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.level.ServerPlayerGameMode;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.phys.BlockHitResult;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/**
 * Sneak-using a formula-bearing resonance weapon on a cartography table opens the scroll
 * inscription instead of the normal block interaction.
 */
@Mixin(ServerPlayerGameMode.class)
abstract class ScrollCartographyMixin {
	@Inject(method = "useItemOn", at = @At("HEAD"), cancellable = true)
	private void forest$knownFormulaScroll(ServerPlayer player, Level level, ItemStack stack, InteractionHand hand,
			BlockHitResult hit, CallbackInfoReturnable<InteractionResult> cir) {
		// The cheap checks on the player and stack come first. hasChunkAt is tested before
		// getBlockState, so the block is read only where its chunk is loaded.
		if (player.isShiftKeyDown() && stack.getItem() instanceof ResonanceWeapon
				&& SpellFormula.read(stack) != null && level.hasChunkAt(hit.getBlockPos())
				&& level.getBlockState(hit.getBlockPos()).is(Blocks.CARTOGRAPHY_TABLE)) {
			ScrollInscription.open(player, hit.getBlockPos(), hand);
			// Setting the return value cancels useItemOn, so neither the table's own interaction
			// nor the item's block use runs.
			cir.setReturnValue(InteractionResult.SUCCESS);
		}
	}
}
