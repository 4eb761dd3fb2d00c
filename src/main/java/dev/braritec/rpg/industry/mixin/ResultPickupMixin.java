/*
 * Rechecks a crafting result whenever a player clicks a result slot in any container menu, before
 * vanilla handles the click. If the recipe behind the result is not permitted for the player, or
 * BenchRules refuses the stack in this menu, the slot is emptied and the change is broadcast. The
 * click is then cancelled so nothing can be taken.
 */
package dev.braritec.rpg.industry.mixin;

import dev.braritec.rpg.industry.BenchRules;
import dev.braritec.rpg.profession.ProfessionRecipes;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.ContainerInput;
import net.minecraft.world.inventory.ResultContainer;
import net.minecraft.world.inventory.ResultSlot;
import net.minecraft.world.inventory.Slot;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.crafting.RecipeHolder;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(AbstractContainerMenu.class)
abstract class ResultPickupMixin {
    @Inject(method = "clicked", at = @At("HEAD"), cancellable = true)
    private void forest$revalidate(int slotId, int button, ContainerInput input, Player player, CallbackInfo ci) {
        AbstractContainerMenu menu = (AbstractContainerMenu) (Object) this;
        // Out-of-range ids, such as the -999 used for clicks outside the window, are ignored
        // before getSlot could throw.
        if (slotId < 0 || slotId >= menu.slots.size()) return;
        Slot target = menu.getSlot(slotId);
        if (!(target instanceof ResultSlot)) return;
        RecipeHolder<?> holder = target.container instanceof ResultContainer results ? results.getRecipeUsed() : null;
        // With no recorded recipe the profession check passes; for a player that is not a
        // ServerPlayer the player argument is null.
        boolean craft = holder == null || ProfessionRecipes.permits(player instanceof ServerPlayer server ? server : null, holder.value());
        if (!craft || !BenchRules.permits(menu, target.getItem())) {
            target.set(ItemStack.EMPTY);
            menu.broadcastChanges();
            ci.cancel();
        }
    }
}
