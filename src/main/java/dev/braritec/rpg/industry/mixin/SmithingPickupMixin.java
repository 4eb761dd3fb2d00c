/*
 * Blocks taking a smithing result when the recipe needs a higher station tier than the blocks next
 * to the table provide. The hook sits on the smithing menu's own mayPickup, which replaces the
 * combiner menu's.
 */
package dev.braritec.rpg.industry.mixin;

import dev.braritec.rpg.industry.RecipeBalance;

import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.ContainerLevelAccess;
import net.minecraft.world.inventory.ItemCombinerMenu;
import net.minecraft.world.inventory.ItemCombinerMenuSlotDefinition;
import net.minecraft.world.inventory.MenuType;
import net.minecraft.world.inventory.SmithingMenu;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(SmithingMenu.class) abstract class SmithingPickupMixin extends ItemCombinerMenu {
    /**
     * This constructor only lets the class compile as a subclass of ItemCombinerMenu, which gives
     * access to the menu's world position, its input slots and its result slot.
     */
    protected SmithingPickupMixin(MenuType<?> type, int id, Inventory inventory, ContainerLevelAccess access, ItemCombinerMenuSlotDefinition slots) { super(type, id, inventory, access, slots); }
    @Inject(method = "mayPickup", at = @At("HEAD"), cancellable = true) private void forest$station(Player player, boolean hasItem, CallbackInfoReturnable<Boolean> ci) {
        // Input slots 1 and 2 and result slot 0 feed smithingRequired. evaluate falls back to tier
        // 0 when the menu has no world position. For example, a required tier of 2 beside a tier-1
        // station forces false. Otherwise the vanilla check decides.
        if (RecipeBalance.smithingRequired(inputSlots.getItem(1), inputSlots.getItem(2), resultSlots.getItem(0)) > access.evaluate(RecipeBalance::adjacentTier, 0)) ci.setReturnValue(false);
    }
}
