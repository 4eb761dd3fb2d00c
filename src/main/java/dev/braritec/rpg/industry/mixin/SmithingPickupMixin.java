/*
 * Blocks taking a smithing result when the recipe needs a higher station tier than the blocks next
 * to the table provide. The hook sits on the shared combiner menu, so it first returns early for
 * every menu that is not a smithing menu.
 */
package dev.braritec.rpg.industry.mixin;

import dev.braritec.rpg.industry.RecipeBalance;

import net.minecraft.world.Container;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.ContainerLevelAccess;
import net.minecraft.world.inventory.ItemCombinerMenu;
import net.minecraft.world.inventory.ResultContainer;
import net.minecraft.world.inventory.SmithingMenu;

import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(ItemCombinerMenu.class) abstract class SmithingPickupMixin {
    /**
     * The shadowed fields give access to the menu's world position, its input slots and its result
     * slot.
     */
    @Shadow @Final protected ContainerLevelAccess access; @Shadow @Final protected Container inputSlots; @Shadow @Final protected ResultContainer resultSlots;
    @Inject(method = "mayPickup", at = @At("HEAD"), cancellable = true) private void forest$station(Player player, boolean hasItem, CallbackInfoReturnable<Boolean> ci) {
        if (!((Object) this instanceof SmithingMenu)) return;
        // Input slots 1 and 2 and result slot 0 feed smithingRequired. evaluate falls back to tier
        // 0 when the menu has no world position. For example, a required tier of 2 beside a tier-1
        // station forces false. Otherwise the vanilla check decides.
        if (RecipeBalance.smithingRequired(inputSlots.getItem(1), inputSlots.getItem(2), resultSlots.getItem(0)) > access.evaluate(RecipeBalance::adjacentTier, 0)) ci.setReturnValue(false);
    }
}
