/*
 * Replaces the anvil's result with a tempering quote when the two inputs form a tempering pair, as
 * decided by TemperingService.operation. After vanilla builds its result, the hook in createResult
 * swaps in the quoted item and level cost, or clears both when no quote exists. mayPickup asks for
 * a fresh quote and refuses the take unless it still matches the shown cost and result. onTake
 * then reports the finished tempering before vanilla consumes the inputs. All three hooks act only
 * on server players, so client menus keep vanilla behaviour.
 */
package dev.braritec.rpg.industry.mixin;

import dev.braritec.rpg.industry.tempering.TemperingService;

import java.util.Optional;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AnvilMenu;
import net.minecraft.world.inventory.ContainerLevelAccess;
import net.minecraft.world.inventory.DataSlot;
import net.minecraft.world.inventory.ItemCombinerMenu;
import net.minecraft.world.inventory.ItemCombinerMenuSlotDefinition;
import net.minecraft.world.inventory.MenuType;
import net.minecraft.world.item.ItemStack;

import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(AnvilMenu.class)
abstract class TemperingAnvilMixin extends ItemCombinerMenu {
   @Shadow @Final private DataSlot cost;
   @Shadow private int repairItemCountCost;
   @Shadow private String itemName;

   protected TemperingAnvilMixin(MenuType<?> type, int id, Inventory inventory, ContainerLevelAccess access, ItemCombinerMenuSlotDefinition slots) {
      super(type, id, inventory, access, slots);
   }

   @Inject(method = "mayPickup", at = @At("HEAD"), cancellable = true)
   private void forest$temperPickup(Player player, boolean present, CallbackInfoReturnable<Boolean> callback) {
      // Both input slots are read on every check, so changing either input after the preview makes
      // the fresh quote differ.
      if (player instanceof ServerPlayer server && TemperingService.operation(this.inputSlots.getItem(0), this.inputSlots.getItem(1))) {
         // With no block position, evaluate returns the empty default, the quote is null and
         // pickup is refused. A player farther than the interaction range also gets a null quote.
         TemperingService.Quote quote = this.access.<Optional<TemperingService.Quote>>evaluate(
                 (level, position) -> Optional.ofNullable(server.isWithinBlockInteractionRange(position, 0.0)
                         ? TemperingService.quote(server, position, this.inputSlots.getItem(0), this.inputSlots.getItem(1), this.itemName, true)
                         : null),
                 Optional.empty()
         ).orElse(null);
         // A quote that costs 5 levels while the menu shows 4, or a different result item, blocks
         // the take. If every check passes, vanilla's own pickup check still runs.
         if (!present || quote == null || quote.levels() != this.cost.get() || !ItemStack.matches(quote.result(), this.resultSlots.getItem(0))) {
            callback.setReturnValue(false);
         }
      }
   }

   @Inject(method = "createResult", at = @At("RETURN"))
   private void forest$temperPreview(CallbackInfo callback) {
      // Runs at the return of createResult, so vanilla's result and cost are overwritten rather
      // than merged. No range check is made here, unlike in mayPickup.
      if (this.player instanceof ServerPlayer server && TemperingService.operation(this.inputSlots.getItem(0), this.inputSlots.getItem(1))) {
         TemperingService.Quote quote = this.access.<Optional<TemperingService.Quote>>evaluate(
                 (level, position) -> Optional.ofNullable(TemperingService.quote(server, position, this.inputSlots.getItem(0), this.inputSlots.getItem(1), this.itemName, true)),
                 Optional.empty()
         ).orElse(null);
         if (quote == null) {
            // Clearing both the slot and the cost leaves nothing to take and nothing to pay when
            // the pair has no quote.
            this.resultSlots.setItem(0, ItemStack.EMPTY);
            this.cost.set(0);
         } else {
            this.resultSlots.setItem(0, quote.result());
            // A count of 1 makes vanilla's take step shrink the second input by one item rather
            // than empty the slot.
            this.repairItemCountCost = 1;
            this.cost.set(quote.levels());
            // Pushes the new result and cost to the client at once.
            this.broadcastChanges();
         }
      }
   }

   @Inject(method = "onTake", at = @At("HEAD"))
   private void forest$temperFeedback(Player player, ItemStack result, CallbackInfo callback) {
      if (player instanceof ServerPlayer server && TemperingService.operation(this.inputSlots.getItem(0), this.inputSlots.getItem(1))) {
         // At the head of onTake the input slots still hold the original items, so getItem(0) is
         // the item before tempering.
         this.access.execute((level, position) -> TemperingService.completed(server, position, this.inputSlots.getItem(0), result));
      }
   }
}
