/*
 * Gates the smithing result when a recipe needs a higher station tier than the table's neighbours
 * supply. After vanilla builds the result, the same required-versus-adjacent comparison used by
 * the pickup check runs again. On failure the result slot is cleared, the change is synced to the
 * client, and the player is told which bench is needed.
 */
package dev.braritec.rpg.industry.mixin;

import dev.braritec.rpg.industry.IndustryCatalog;
import dev.braritec.rpg.industry.RecipeBalance;

import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.inventory.ContainerLevelAccess;
import net.minecraft.world.inventory.ItemCombinerMenu;
import net.minecraft.world.inventory.ItemCombinerMenuSlotDefinition;
import net.minecraft.world.inventory.MenuType;
import net.minecraft.world.inventory.SmithingMenu;
import net.minecraft.world.item.ItemStack;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(SmithingMenu.class) abstract class SmithingStationMixin extends ItemCombinerMenu {
    /**
     * This constructor only lets the class compile as a subclass of ItemCombinerMenu, which gives
     * direct use of inherited members such as inputSlots, access, resultSlots and player.
     */
    protected SmithingStationMixin(MenuType<?> type, int id, Inventory inventory, ContainerLevelAccess access, ItemCombinerMenuSlotDefinition slots) { super((MenuType) type, id, inventory, access, slots); }
    @Inject(method = "createResult", at = @At("TAIL")) private void forest$gate(CallbackInfo ci) {
        int required = RecipeBalance.smithingRequired(inputSlots.getItem(1), inputSlots.getItem(2), resultSlots.getItem(0));
        if (required <= access.evaluate(RecipeBalance::adjacentTier, 0)) return;
        // broadcastChanges sends the emptied slot to the client straight away, so the client does
        // not keep showing a result that cannot be taken.
        resultSlots.setItem(0, ItemStack.EMPTY); broadcastChanges();
        // The bench is looked up by index required - 1, so tier 1 maps to the first entry. For
        // example, required 3 names the block of BENCHES.get(2).
        player.sendOverlayMessage(Component.translatable("industry.braritec_rpg.smithing_requires", Component.translatable("block.braritec_rpg." + IndustryCatalog.BENCHES.get(required - 1).id())));
    }
}
