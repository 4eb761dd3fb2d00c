/*
 * Base for function screens whose canvas follows the GUI-scaled window size. init first has the
 * scale lease pick a GUI scale at which the scaled window meets the minimum canvas, then caps the
 * preferred canvas to the window with margins, and finally parks every slot off the screen.
 * Subclasses must then place the slots they want through slot or inventory. send and onClose check
 * that the player's open container is still this menu, and removed releases the scale lease.
 */
package dev.braritec.rpg.client.ui;

import dev.braritec.rpg.client.mixin.storage.StorageScreenSize;
import dev.braritec.rpg.client.storage.StorageSlotPosition;
import dev.braritec.rpg.industry.ui.FunctionMenus;

import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.screens.inventory.AbstractContainerScreen;
import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.inventory.ChestMenu;
import net.minecraft.world.inventory.ContainerInput;
import net.minecraft.world.inventory.Slot;

/**
 * Function screen that sizes its canvas to the scaled window, adjusting the GUI scale so that the
 * minimum canvas fits.
 */
public abstract class FittedFunctionScreen extends AbstractContainerScreen<ChestMenu>
{
  protected final GuiScaleLease scale = new GuiScaleLease();

  protected FittedFunctionScreen(final ChestMenu menu, final Inventory inventory, final Component title)
  {
    super(menu, inventory, title, 440, 310);
  }

  protected int preferredWidth()
  {
    return 580;
  }

  protected int preferredHeight()
  {
    return 402;
  }

  protected int minimumCanvasWidth()
  {
    return 480;
  }

  protected int minimumCanvasHeight()
  {
    return 350;
  }

  @Override
  protected void init()
  {
    // Has to run first; the window's scaled size is read afterwards because the chosen scale can
    // change it.
    this.scale.fit((scaledWidth, scaledHeight) ->
        scaledWidth >= minimumCanvasWidth() && scaledHeight >= minimumCanvasHeight());
    this.width = this.minecraft.getWindow().getGuiScaledWidth();
    this.height = this.minecraft.getWindow().getGuiScaledHeight();
    // The canvas keeps a margin of 10 per side across and 13 per side down: a 600 by 400 scaled
    // window gives a 580 by 374 canvas.
    final int canvasWidth = Math.min(preferredWidth(), this.width - 20);
    final int canvasHeight = Math.min(preferredHeight(), this.height - 26);
    ((StorageScreenSize) this).forest$setImageWidth(canvasWidth);
    ((StorageScreenSize) this).forest$setImageHeight(canvasHeight);
    super.init();

    for (final Slot slot : this.menu.slots)
    {
      StorageSlotPosition position = (StorageSlotPosition) slot;
      // Moves every slot far off the screen, so only slots later given a position are drawn and
      // hit-tested.
      position.forest$setX(-10000);
      position.forest$setY(-10000);
    }
  }

  protected void slot(final int slot, final int x, final int y)
  {
    StorageSlotPosition position = (StorageSlotPosition) this.menu.getSlot(slot);
    position.forest$setX(x);
    position.forest$setY(y);
  }

  protected int inventoryTop()
  {
    // The player inventory block takes the bottom 120 pixels of the canvas.
    return this.imageHeight - 120;
  }

  public boolean showsInventory()
  {
    final FunctionMenus.Definition definition = FunctionMenus.definition(this.menu);
    return definition != null && definition.playerInventory();
  }

  public int searchX()
  {
    return this.leftPos + this.imageWidth - 166;
  }

  public int searchY()
  {
    return this.topPos + inventoryTop() - 14;
  }

  protected void inventory()
  {
    // Player slots follow the container rows. The 162-wide grid (9 slots of 18) is centred, and
    // the hotbar sits at 58, leaving a 4-pixel gap below the three main rows.
    final int first = this.menu.getRowCount() * 9;
    final int left = (this.imageWidth - 162) / 2;
    final int top = inventoryTop();
    this.inventoryLabelX = left;
    this.inventoryLabelY = top - 11;

    for (int index = 0; index < 36; index++)
    {
      slot(first + index, left + index % 9 * 18, top + (index < 27 ? index / 9 * 18 : 58));
    }
  }

  protected boolean currentContext()
  {
    return this.minecraft.player != null && this.minecraft.player.isAlive() &&
        this.minecraft.player.containerMenu == this.menu;
  }

  public void send(final int slot, final int button)
  {
    if (this.minecraft.gameMode != null && currentContext())
    {
      this.minecraft.gameMode.handleContainerInput(this.menu.containerId, slot, button, ContainerInput.PICKUP,
          this.minecraft.player);
    }
  }

  @Override
  public void onClose()
  {
    // Ignores calls once another screen has replaced this one.
    if (this.minecraft.gui.screen() != this)
    {
      return;
    }

    // Closes through the container path only while this menu is still open; otherwise it just
    // clears the screen.
    if (currentContext())
    {
      super.onClose();
    }
    else
    {
      this.minecraft.setScreenAndShow(null);
    }
  }

  protected void extractSlots(final GuiGraphicsExtractor graphics, final int mouseX, final int mouseY)
  {
    for (final Slot slot : this.menu.slots)
    {
      // Skips the slots that were parked at negative coordinates.
      if (slot.x >= 0 && slot.y >= 0 && slot.isActive())
      {
        extractSlot(graphics, slot, mouseX, mouseY);
      }
    }
  }

  @Override
  public void removed()
  {
    this.scale.release();
    super.removed();
  }
}
