/*
 * Turns a chest menu into a clickable view of an exchange. Each menu slot below definition.size()
 * gets a 24-pixel button, and update() moves and reveals only the slots that belong to the current
 * mode, both at init and on every container tick. The layout is chosen from definition.id() and
 * slot 49's custom data: a paged 45-slot grid while inspecting, two 3x3 offer grids for
 * "exchange", or two single slots otherwise. Clicks are passed to send with the slot index. Item
 * names, lore and icons are read straight from the menu slots each frame.
 */
package dev.braritec.rpg.client.ui;

import dev.braritec.rpg.industry.ui.ActionStatus;
import dev.braritec.rpg.industry.ui.FunctionMenus;
import dev.braritec.rpg.settlement.exchange.PlayerExchange;

import java.util.LinkedHashMap;
import java.util.Map;

import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.Tooltip;
import net.minecraft.client.input.MouseButtonEvent;
import net.minecraft.core.component.DataComponents;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.util.FormattedCharSequence;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.inventory.ChestMenu;
import net.minecraft.world.inventory.Slot;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.component.CustomData;
import net.minecraft.world.item.component.ItemLore;

/** Vanilla-styled player exchange inspector and practice offer selector. */
public final class SafeExchangeScreen extends FittedFunctionScreen {
   /**
    * Gives the id that picks slot numbers and layout, and the size that bounds how many offer
    * buttons exist.
    */
   private final FunctionMenus.Definition definition;
   /**
    * Offer buttons keyed by menu slot index. Insertion follows slot order, so the right-click
    * search in mouseClicked meets lower slots first. show() assumes the requested slot is a key
    * here.
    */
   private final Map<Integer, Button> offers = new LinkedHashMap<>();
   private Button accept;
   private Button cancel;
   private Button secondary;
   /**
    * Menu slots of the two 3x3 offer grids in exchange mode, listed row by row so that index i
    * maps to column i % 3 and row i / 3.
    */
   private static final int[] LEFT = {9, 10, 11, 18, 19, 20, 27, 28, 29};
   private static final int[] RIGHT = {13, 14, 15, 22, 23, 24, 31, 32, 33};

   public SafeExchangeScreen(ChestMenu menu, Inventory inventory, Component title, FunctionMenus.Definition definition) {
      super(menu, inventory, title);
      this.definition = definition;
   }

   /**
    * True only when both the confirm slot and the cancel slot hold an item: 45 and 49 for
    * exchange, 18 and 26 otherwise. If either is empty, the offer controls are disabled and the
    * unobserved message is shown.
    */
   private boolean observed() {
      return !this.menu.getSlot(this.definition.id().equals("exchange") ? 45 : 18).getItem().isEmpty() && !this.menu.getSlot(this.definition.id().equals("exchange") ? 49 : 26).getItem().isEmpty();
   }

   /**
    * An empty slot gives the unobserved text rather than the empty stack's name.
    */
   private Component caption(int slot) {
      ItemStack stack = this.menu.getSlot(slot).getItem();
      return stack.isEmpty() ? ActionStatus.text("reason.unobserved") : stack.getHoverName();
   }

   /**
    * Inspection is flagged by a boolean in slot 49's custom data, and only for the exchange id. A
    * missing component or key counts as false.
    */
   private boolean inspecting() {
      return this.definition.id().equals("exchange")
         && this.menu.getSlot(49).getItem().getOrDefault(DataComponents.CUSTOM_DATA, CustomData.EMPTY)
            .copyTag()
            .getBooleanOr("forest_exchange_inspecting", false);
   }

   @Override
   protected void init() {
      // super.init() runs first so that leftPos, topPos and the image size are set before the
      // bounds below use them.
      super.init();
      this.inventory();
      // Clearing drops buttons from an earlier init, for example after a resize, so the map holds
      // only the fresh widgets.
      this.offers.clear();

      // One button per slot index from 0 to size - 1, created at the origin; update() places them.
      // The narration reads the slot's item name at the moment it is narrated.
      for (int i = 0; i < this.definition.size(); i++) {
         int slot = i;
         Button button = this.addRenderableWidget(
            Button.builder(Component.empty(), value -> this.send(slot, 0))
               .createNarration(value -> this.menu.getSlot(slot).getItem().getHoverName().copy().append(". ").append(PlayerExchange.text("inspect_help")))
               .bounds(0, 0, 24, 24)
               .build()
         );
         this.offers.put(i, button);
      }

      // Confirm clicks slot 45 for exchange or 18 otherwise. Once observed, update() replaces its
      // label with that slot's item name.
      this.accept = this.addRenderableWidget(
         Button.builder(FieldworkScreen.text("confirm_offer"), value -> this.send(this.definition.id().equals("exchange") ? 45 : 18, 0))
            .bounds(this.leftPos + 12, this.topPos + this.imageHeight - 27, 160, 20)
            .build()
      );
      // Before anything is observed, cancel just closes the screen. Afterwards it becomes a click
      // on slot 49 or 26, so the menu decides what cancelling does.
      this.cancel = this.addRenderableWidget(Button.builder(Component.translatable("gui.cancel"), value -> {
         if (!this.observed()) {
            this.onClose();
         } else {
            this.send(this.definition.id().equals("exchange") ? 49 : 26, 0);
         }
      }).bounds(this.leftPos + this.imageWidth - 144, this.topPos + this.imageHeight - 27, 132, 20).build());
      // Clicks slot 53 for exchange, where it is visible only while inspecting. In practice mode
      // it clicks slot 22 to change the offer.
      this.secondary = this.addRenderableWidget(Button.builder(
            this.definition.id().equals("exchange") ? PlayerExchange.text("next") : FieldworkScreen.text("change_offer"),
            value -> this.send(this.definition.id().equals("exchange") ? 53 : 22, 0)
         )
         .bounds(this.leftPos + 178, this.topPos + this.imageHeight - 27, 148, 20)
         .build());
      this.update();
   }

   /**
    * Rebuilds visibility, activity and labels from the menu. Every offer button starts hidden, so
    * only the branch taken decides which slots appear.
    */
   private void update() {
      for (Button button : this.offers.values()) {
         button.visible = false;
      }

      this.secondary.visible = this.definition.id().equals("practice_exchange") || this.inspecting();
      this.secondary.active = true;
      this.accept.active = true;
      // Unobserved: confirm and the secondary button are disabled, their fixed labels are
      // restored, and no offer slot is shown.
      if (!this.observed()) {
         this.secondary.active = false;
         this.accept.active = false;
         this.accept.setMessage(FieldworkScreen.text("confirm_offer"));
         this.cancel.setMessage(Component.translatable("gui.cancel"));
      } else if (this.inspecting()) {
         CompoundTag state = this.menu.getSlot(49).getItem().getOrDefault(DataComponents.CUSTOM_DATA, CustomData.EMPTY).copyTag();
         // Confirm acts as the previous-page button and secondary as next. On page 0 of 3, confirm
         // is off and next is on; on page 2 of 3 it is the reverse. With the defaults, page 0 of
         // 1, both are off.
         this.accept.active = state.getIntOr("forest_exchange_page", 0) > 0;
         this.secondary.active = state.getIntOr("forest_exchange_page", 0) + 1 < state.getIntOr("forest_exchange_pages", 1);

         // 15 columns by 3 rows, 25 pixels apart. Slot 16 lands at column 1, row 1, which is
         // leftPos + 45, topPos + 81. This needs definition.size() to be above 44.
         for (int i = 0; i < 45; i++) {
            this.show(i, this.leftPos + 20 + i % 15 * 25, this.topPos + 56 + i / 15 * 25);
         }

         this.accept.setMessage(this.menu.getSlot(45).getItem().getHoverName());
         this.cancel.setMessage(this.menu.getSlot(49).getItem().getHoverName());
      } else if (this.definition.id().equals("exchange")) {
         int leftX = this.leftPos + 20;
         int rightX = this.leftPos + this.imageWidth / 2 + 28;

         // Both grids share rows 28 pixels apart. With i = 4, LEFT[4] = 19 goes to leftX + 28,
         // topPos + 86, and RIGHT[4] = 23 goes to the same spot in the right half.
         for (int i = 0; i < 9; i++) {
            this.show(LEFT[i], leftX + i % 3 * 28, this.topPos + 58 + i / 3 * 28);
            this.show(RIGHT[i], rightX + i % 3 * 28, this.topPos + 58 + i / 3 * 28);
         }

         this.accept.setMessage(this.menu.getSlot(45).getItem().getHoverName());
         this.cancel.setMessage(this.menu.getSlot(49).getItem().getHoverName());
      } else {
         // Practice mode shows only slots 0 and 8, one in each half.
         this.show(0, this.leftPos + 26, this.topPos + 65);
         this.show(8, this.leftPos + this.imageWidth / 2 + 30, this.topPos + 65);
         this.accept.setMessage(this.menu.getSlot(18).getItem().getHoverName());
      }
   }

   /**
    * The button is clickable only while its slot holds an item. The tooltip is rebuilt from the
    * current name on every call.
    */
   private void show(int slot, int x, int y) {
      Button button = this.offers.get(slot);
      button.setPosition(x, y);
      button.visible = true;
      ItemStack stack = this.menu.getSlot(slot).getItem();
      button.active = !stack.isEmpty();
      button.setTooltip(Tooltip.create(stack.getHoverName()));
   }

   @Override
   protected void containerTick() {
      // The screen closes itself once currentContext() reports false; otherwise the layout follows
      // the latest slot contents.
      if (!this.currentContext()) {
         this.onClose();
      } else {
         this.update();
      }
   }

   @Override
   public Component getNarrationMessage() {
      // While unobserved, narration is the title plus the unobserved reason instead of the
      // inherited message.
      return this.observed() ? super.getNarrationMessage() : this.title.copy().append(". ").append(ActionStatus.text("reason.unobserved"));
   }

   @Override
   public boolean mouseClicked(MouseButtonEvent event, boolean doubleClick) {
      // For this mouse button id, the first visible offer under the pointer is sent with 1 instead
      // of 0 and the event is consumed. Any other click falls through to the default handling.
      if (event.button() == 1) {
         for (Map.Entry<Integer, Button> entry : this.offers.entrySet()) {
            if (entry.getValue().visible && entry.getValue().isMouseOver(event.x(), event.y())) {
               this.send(entry.getKey(), 1);
               return true;
            }
         }
      }

      return super.mouseClicked(event, doubleClick);
   }

   @Override
   public void extractBackground(GuiGraphicsExtractor graphics, int mouseX, int mouseY, float partialTick) {
      super.extractBackground(graphics, mouseX, mouseY, partialTick);
      // Draws the panel, then two filled halves behind the offer areas, then the slot frames.
      VanillaPanels.panel(graphics, this.leftPos, this.topPos, this.imageWidth, this.imageHeight);
      graphics.fill(this.leftPos + 12, this.topPos + 45, this.leftPos + this.imageWidth / 2 - 8, this.topPos + 148, -1516107);
      graphics.fill(this.leftPos + this.imageWidth / 2 + 8, this.topPos + 45, this.leftPos + this.imageWidth - 12, this.topPos + 148, -1516107);

      for (Slot slot : this.menu.slots) {
         // Slots with a negative x get no frame.
         if (slot.x >= 0) {
            VanillaPanels.slot(graphics, this.leftPos + slot.x - 1, this.topPos + slot.y - 1);
         }
      }
   }

   @Override
   protected void extractLabels(GuiGraphicsExtractor graphics, int mouseX, int mouseY) {
      // The pointer is passed relative to leftPos and topPos, matching the relative label
      // coordinates.
      VanillaPanels.fitted(graphics, this.font, this.title, 12, 12, this.imageWidth - 24, -13619152, mouseX - this.leftPos, mouseY - this.topPos);
      if (!this.inspecting()) {
         VanillaPanels.fitted(graphics, this.font, this.caption(0), 20, 33, this.imageWidth / 2 - 30, -13619152, mouseX - this.leftPos, mouseY - this.topPos);
         // Clamping to size - 1 keeps the right caption's index inside menus with fewer than 9
         // slots. Both captions are skipped while inspecting.
         VanillaPanels.fitted(graphics, this.font, this.caption(Math.min(8, this.definition.size() - 1)), this.imageWidth / 2 + 20, 33, this.imageWidth / 2 - 32, -13619152, mouseX - this.leftPos, mouseY - this.topPos);
      }

      graphics.text(this.font, this.playerInventoryTitle, this.inventoryLabelX, this.inventoryLabelY, -13619152, false);
   }

   @Override
   public void extractRenderState(GuiGraphicsExtractor graphics, int mouseX, int mouseY, float partialTick) {
      super.extractRenderState(graphics, mouseX, mouseY, partialTick);
      // When unobserved, only the reason is drawn, word-wrapped below the panels.
      if (!this.observed()) {
         graphics.textWithWordWrap(this.font, ActionStatus.text("reason.unobserved"), this.leftPos + 14, this.topPos + 154, this.imageWidth - 28, -11513776);
      } else {
         for (Map.Entry<Integer, Button> entry : this.offers.entrySet()) {
            if (entry.getValue().visible) {
               Button button = entry.getValue();
               ItemStack stack = this.menu.getSlot(entry.getKey()).getItem();
               // Icons sit 4 pixels inside each 24-pixel button, which centres a 16-pixel item.
               // Hovering a non-empty slot shows the full item tooltip.
               graphics.fakeItem(stack, button.getX() + 4, button.getY() + 4);
               graphics.itemDecorations(this.font, stack, button.getX() + 4, button.getY() + 4);
               if (button.isMouseOver(mouseX, mouseY) && !stack.isEmpty()) {
                  graphics.setTooltipForNextFrame(this.font, stack, mouseX, mouseY);
               }
            }
         }

         // The lore of slot 4, or of the last slot in smaller menus, is wrapped to imageWidth - 24
         // and printed 10 pixels per line from topPos + 154. Printing stops 16 pixels above the
         // inventory. y also grows for parts that are not drawn, so the outer check ends the loop
         // at the next lore line.
         ItemStack peer = this.menu.getSlot(Math.min(4, this.definition.size() - 1)).getItem();
         int y = this.topPos + 154;
         ItemLore lore = peer.getOrDefault(DataComponents.LORE, ItemLore.EMPTY);

         for (Component line : lore.lines()) {
            if (y >= this.topPos + this.inventoryTop() - 16) {
               break;
            }

            for (FormattedCharSequence part : this.font.split(line, this.imageWidth - 24)) {
               if (y < this.topPos + this.inventoryTop() - 16) {
                  graphics.text(this.font, part, this.leftPos + 12, y, -11513776, false);
               }

               y += 10;
            }
         }

         if (this.definition.id().equals("exchange") && !this.inspecting()) {
            ItemStack compatibility = this.menu.getSlot(53).getItem();
            // Slot 53's name is shown in the right half only outside inspection. A lime dye there
            // picks the first colour.
            graphics.text(this.font, compatibility.getHoverName(), this.leftPos + this.imageWidth / 2 + 20, this.topPos + 138, compatibility.is(Items.DYE.lime()) ? -14658270 : -11513776, false);
         }
      }
   }
}
