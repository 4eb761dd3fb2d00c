/*
 * Runs a three-row chest menu where the quote's player picks a turret rune and confirms its
 * inscription. Every slot is display-only. Slot 9 holds a paper whose custom data carries the
 * selected rune index, its grade, whether the player knows it, the last result message and the
 * four inscription costs from the quote's settings. Slots 18 and 19 cycle the selection, 20
 * confirms and 26 closes. After every other left click in the menu the descriptor is rebuilt and
 * the full state is broadcast again.
 */
package dev.braritec.rpg.industry.turret;

import dev.braritec.rpg.industry.living.LivingTools;
import dev.braritec.rpg.industry.ui.FunctionMenus;

import net.minecraft.core.component.DataComponents;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.SimpleContainer;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.ChestMenu;
import net.minecraft.world.inventory.ContainerInput;
import net.minecraft.world.inventory.Slot;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.component.CustomData;

public final class RuneMenu extends ChestMenu {
   private final RuneInscription.Quote quote;
   /**
    * Index into TurretRune.values(). The cycling clicks keep it within 0..2.
    */
   private int selected;
   /**
    * Result of the last confirm, shown as the descriptor's "state". It stays empty until the first
    * confirm.
    */
   private String message = "";

   public RuneMenu(int id, Inventory inventory, RuneInscription.Quote quote) {
      super(FunctionMenus.forPlayer("runic_inscription", inventory.player), id, inventory, new SimpleContainer(27), 3);
      this.quote = quote;

      // Menu slots are display-only: nothing can be placed or taken.
      for (int i = 0; i < 27; i++) {
         Slot slot = new Slot(this.getContainer(), i, 0, 0) {
            @Override
            public boolean mayPlace(ItemStack stack) {
               return false;
            }

            @Override
            public boolean mayPickup(Player player) {
               return false;
            }
         };
         // Each replacement slot keeps index i and takes over position i, so the slot numbers that
         // clicked() tests still match the container.
         slot.index = i;
         this.slots.set(i, slot);
      }

      // Builds the descriptor before the first sync, so the menu opens showing rune 0.
      this.refresh();
   }

   public RuneInscription.Quote quote() {
      return this.quote;
   }

   private void refresh() {
      TurretRune rune = TurretRune.values()[this.selected];
      CompoundTag data = new CompoundTag();
      data.putInt("rune", this.selected);
      data.putInt("grade", RuneInscription.grade(rune));
      data.putBoolean("known", RuneInscription.known(this.quote.player(), rune));
      data.putString("state", this.message);
      data.putInt("lapis", this.quote.settings().inscriptionLapis());
      data.putInt("amethyst", this.quote.settings().inscriptionAmethyst());
      data.putInt("quartz", this.quote.settings().inscriptionQuartz());
      data.putInt("stones", this.quote.settings().inscriptionStones());
      // The paper is only a carrier for the data tag. Every other menu slot stays empty.
      ItemStack descriptor = new ItemStack(Items.PAPER);
      descriptor.set(DataComponents.CUSTOM_DATA, CustomData.of(data));
      this.getContainer().setItem(9, descriptor);
   }

   public boolean stillValid(Player player) {
      // Only the quote's own player can use the menu, and only while RuneInscription.valid still
      // accepts the quote.
      return player == this.quote.player() && RuneInscription.valid(this.quote);
   }

   public void clicked(int slotIndex, int button, ContainerInput input, Player player) {
      if (this.stillValid(player)) {
         if (slotIndex >= 0 && slotIndex < 27) {
            if (input == ContainerInput.PICKUP && button == 0) {
               if (slotIndex == 18) {
                  // Adding 2 mod 3 steps back one place with wrap-around: 0 becomes 2 and 2
                  // becomes 1.
                  this.selected = (this.selected + 2) % 3;
               } else if (slotIndex == 19) {
                  // Steps forward with wrap-around: 2 becomes 0.
                  this.selected = (this.selected + 1) % 3;
               } else if (slotIndex == 20) {
                  this.message = RuneInscription.confirm(this.quote, TurretRune.values()[this.selected]);
                  this.quote.player().sendOverlayMessage(TurretRuntime.text(this.message));
                  // Only "inscribed" closes the menu. Any other result stays on screen through the
                  // refresh below.
                  if (this.message.equals("inscribed")) {
                     this.quote.player().closeContainer();
                     return;
                  }
               } else if (slotIndex == 26) {
                  this.quote.player().closeContainer();
                  return;
               }

               // Clicks on any other menu slot also land here and simply redraw.
               this.refresh();
               this.broadcastFullState();
            }
         } else {
            // Inventory slots reach vanilla click handling only when LivingTools.inventoryAccess
            // allows their container slot. Negative indices, such as clicks outside the window,
            // skip this check.
            if (slotIndex >= 27
               && slotIndex < this.slots.size()
               && !LivingTools.inventoryAccess(this.quote.player(), this.slots.get(slotIndex).getContainerSlot())) {
               return;
            }

            super.clicked(slotIndex, button, input, player);
         }
      }
   }

   public ItemStack quickMoveStack(Player player, int slot) {
      // Shift-clicking never moves anything.
      return ItemStack.EMPTY;
   }

   public void removed(Player player) {
      // RuneInscription.close runs on every exit path: the close button, a successful inscription,
      // or any other close of the container.
      RuneInscription.close(this.quote);
      super.removed(player);
   }
}
