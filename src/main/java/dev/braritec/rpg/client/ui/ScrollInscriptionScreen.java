/*
 * Shows the spell formula held in menu slot 9 and lets the player confirm inscribing it. Narration
 * and the drawn lines read the formula, costs and state from that item's custom data every time.
 * containerTick enables confirm only while a transport is installed and a formula can be read.
 * Confirm parses the "quote" string from slot 9 as a UUID and hands it, with the container id, to
 * ScrollClient.
 */
package dev.braritec.rpg.client.ui;

import dev.braritec.rpg.industry.spell.ScrollAction;
import dev.braritec.rpg.industry.spell.ScrollInscription;
import dev.braritec.rpg.industry.spell.SpellFormula;
import dev.braritec.rpg.industry.ui.ActionStatus;

import java.util.UUID;

import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.Tooltip;
import net.minecraft.core.component.DataComponents;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.inventory.ChestMenu;
import net.minecraft.world.inventory.Slot;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.component.CustomData;

public final class ScrollInscriptionScreen extends FittedFunctionScreen {
   private Button confirm;
   private int pointerX;
   private int pointerY;

   public ScrollInscriptionScreen(ChestMenu menu, Inventory inventory, Component title) {
      super(menu, inventory, title);
   }

   @Override
   protected int preferredWidth() {
      return 400;
   }

   @Override
   protected int preferredHeight() {
      return 330;
   }

   @Override
   protected int minimumCanvasWidth() {
      return 420;
   }

   @Override
   protected int minimumCanvasHeight() {
      return 356;
   }

   @Override
   protected void init() {
      super.init();
      this.inventory();
      // Three equal buttons with 6-pixel gaps after a 12-pixel left margin. With imageWidth 400,
      // width is 121 and the buttons start at leftPos + 12, 139 and 266.
      int width = (this.imageWidth - 36) / 3;
      this.confirm = this.addRenderableWidget(
         Button.builder(
               ScrollInscription.text("confirm"),
               b -> {
                  // Read at click time, so the current quote is used; missing data gives an empty
                  // string.
                  String id = this.menu.getSlot(9).getItem().getOrDefault(DataComponents.CUSTOM_DATA, CustomData.EMPTY)
                     .copyTag()
                     .getStringOr("quote", "");

                  // An empty or malformed quote makes UUID.fromString throw. The button is then
                  // disabled, but containerTick sets it again on the next tick.
                  try {
                     ScrollClient.confirm(new ScrollAction(this.menu.containerId, UUID.fromString(id)));
                  } catch (IllegalArgumentException stale) {
                     this.confirm.active = false;
                  }
               }
            )
            .bounds(this.leftPos + 12, this.topPos + this.imageHeight - 26, width, 20)
            .tooltip(Tooltip.create(ScrollInscription.text("cost_help")))
            .build()
      );
      // Starts disabled until the first containerTick finds a transport and a readable formula.
      this.confirm.active = false;
      // Opens a details screen with this screen as parent, showing the current narration followed
      // by the guide text.
      this.addRenderableWidget(
         Button.builder(
               ScrollInscription.text("help"),
               b -> this.minecraft
                  .setScreenAndShow(
                     new ContextDetailsScreen(
                        this,
                        ScrollInscription.text("help"),
                        this.getNarrationMessage().copy().append("\n\n").append(ScrollInscription.text("guide")),
                        true
                     )
                  )
            )
            .bounds(this.leftPos + 18 + width, this.topPos + this.imageHeight - 26, width, 20)
            .build()
      );
      this.addRenderableWidget(
         Button.builder(Component.translatable("gui.cancel"), b -> this.onClose()).bounds(this.leftPos + 24 + width * 2, this.topPos + this.imageHeight - 26, width, 20).build()
      );
   }

   @Override
   protected void containerTick() {
      // Recomputed every tick, so it overrides any disabling done by the confirm handler.
      this.confirm.active = ScrollClient.available() && SpellFormula.read(this.menu.getSlot(9).getItem()) != null;
   }

   @Override
   public Component getNarrationMessage() {
      ItemStack source = this.menu.getSlot(9).getItem();
      CompoundTag tag = source.getOrDefault(DataComponents.CUSTOM_DATA, CustomData.EMPTY).copyTag();
      SpellFormula formula = SpellFormula.read(source);
      // Without a readable formula, narration falls back to the unobserved reason. Missing numbers
      // default to 0, and draw is divided by 20.0, so 18 reads as 0.9.
      if (formula == null) {
         return this.title.copy().append(". ").append(ActionStatus.text("reason.unobserved"));
      } else {
         return this.title
            .copy()
            .append(". ")
            .append(ScrollInscription.formulaName(formula))
            .append(". ")
            .append(ScrollInscription.text("grade", formula.grade(), tag.getIntOr("draw", 0) / 20.0))
            .append(". ")
            .append(ScrollInscription.text("cost_base", tag.getIntOr("paper", 0), tag.getIntOr("ink", 0)))
            .append(". ")
            .append(ScrollInscription.text("cost_magic", tag.getIntOr("stones", 0), tag.getIntOr("lapis", 0)))
            .append(". ")
            .append(ScrollInscription.text(tag.getStringOr("state", "cancel_help")));
      }
   }

   @Override
   public void extractBackground(GuiGraphicsExtractor graphics, int mouseX, int mouseY, float partialTick) {
      super.extractBackground(graphics, mouseX, mouseY, partialTick);
      VanillaPanels.panel(graphics, this.leftPos, this.topPos, this.imageWidth, this.imageHeight);
      // One filled area from below the title to 16 pixels above the inventory, behind all the text
      // rows.
      graphics.fill(this.leftPos + 10, this.topPos + 32, this.leftPos + this.imageWidth - 10, this.topPos + this.inventoryTop() - 16, -1516107);

      for (Slot slot : this.menu.slots) {
         if (slot.x >= 0) {
            VanillaPanels.slot(graphics, this.leftPos + slot.x - 1, this.topPos + slot.y - 1);
         }
      }
   }

   @Override
   protected void extractLabels(GuiGraphicsExtractor graphics, int mouseX, int mouseY) {
      VanillaPanels.fitted(graphics, this.font, this.title, 12, 12, this.imageWidth - 24, -13619152, mouseX - this.leftPos, mouseY - this.topPos);
      graphics.text(this.font, this.playerInventoryTitle, this.inventoryLabelX, this.inventoryLabelY, -13619152, false);
   }

   /**
    * Draws one row in absolute coordinates, so it passes the absolute pointer cached by
    * extractRenderState.
    */
   private void line(GuiGraphicsExtractor graphics, Component text, int y) {
      VanillaPanels.fitted(graphics, this.font, text, this.leftPos + 16, this.topPos + y, this.imageWidth - 32, -13619152, this.pointerX, this.pointerY);
   }

   @Override
   public void extractRenderState(GuiGraphicsExtractor graphics, int mouseX, int mouseY, float partialTick) {
      // Cached before drawing so that line() can reach the pointer without taking it as a
      // parameter.
      this.pointerX = mouseX;
      this.pointerY = mouseY;
      super.extractRenderState(graphics, mouseX, mouseY, partialTick);
      ItemStack source = this.menu.getSlot(9).getItem();
      CompoundTag tag = source.getOrDefault(DataComponents.CUSTOM_DATA, CustomData.EMPTY).copyTag();
      SpellFormula formula = SpellFormula.read(source);
      if (formula == null) {
         this.line(graphics, ActionStatus.text("reason.unobserved"), 42);
      } else {
         this.line(graphics, ScrollInscription.formulaName(formula), 42);
         // Here missing tag values fall back to 18, 1, 1, 2 and 2, unlike narration, so an absent
         // draw shows as 0.9.
         this.line(graphics, ScrollInscription.text("grade", formula.grade(), tag.getIntOr("draw", 18) / 20.0), 62);
         this.line(graphics, ScrollInscription.text("cost_base", tag.getIntOr("paper", 1), tag.getIntOr("ink", 1)), 84);
         this.line(graphics, ScrollInscription.text("cost_magic", tag.getIntOr("stones", 2), tag.getIntOr("lapis", 2)), 104);
         this.line(graphics, ScrollInscription.text("retained"), 128);
         // Recovery is also divided by 20.0, so 30 would print as 1.5.
         this.line(graphics, ScrollInscription.text("single", formula.recovery() / 20.0), 148);
         // The state string is used as the text key itself, with cancel_help when absent.
         this.line(graphics, ScrollInscription.text(tag.getStringOr("state", "cancel_help")), 168);
      }
   }
}
