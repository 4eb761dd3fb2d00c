/*
 * After vanilla finishes laying out an advancement tree, hands the root node to
 * RpgAdvancementLayout.apply so the positions can be rearranged.
 */
package dev.braritec.rpg.mixin;

import dev.braritec.rpg.advancement.RpgAdvancementLayout;

import net.minecraft.advancements.AdvancementNode;
import net.minecraft.advancements.TreeNodePosition;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(TreeNodePosition.class)
abstract class TreeNodePositionMixin {
	/**
	 * Injected at RETURN so the custom layout runs last and the vanilla pass cannot replace its
	 * positions.
	 */
	@Inject(method = "run", at = @At("RETURN"))
	private static void braritecRpg$makeJourneyVertical(AdvancementNode root, CallbackInfo callbackInfo) {
		RpgAdvancementLayout.apply(root);
	}
}
