/*
 * Shows the slots of a ChestMenu as a searchable, paged catalogue on the left and a detail pane
 * for the chosen slot's item name and lore on the right. init lays out every widget from the
 * canvas size and ends by calling refreshRows, which rebuilds the filtered slot list, clamps the
 * page and rebinds the row and action buttons. containerTick calls refreshRows again whenever a
 * hash over all catalogue slots changes, and closes the screen once the menu is no longer open.
 * Choosing a row or pressing an action button sends a container click for that slot with button 0
 * or 1. Subclasses extend it through configure, drawWorkspace, drawAnnotations, extraTop,
 * extraBottom and footerCaption.
 */
package dev.braritec.rpg.client.ui;

import dev.braritec.rpg.industry.ui.FunctionMenus;
import dev.braritec.rpg.inventory.InventorySearchText;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.components.Tooltip;
import net.minecraft.client.input.KeyEvent;
import net.minecraft.client.renderer.RenderPipelines;
import net.minecraft.core.component.DataComponents;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.network.chat.TextColor;
import net.minecraft.resources.Identifier;
import net.minecraft.util.FormattedCharSequence;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.inventory.ChestMenu;
import net.minecraft.world.inventory.Slot;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.component.CustomData;
import net.minecraft.world.item.component.ItemLore;

/**
 * Shared screen for the catalogued field-work functions.
 */
public class FieldworkScreen extends FittedFunctionScreen
{
  /**
   * Describes the catalogue: its slot count, which slots are inputs, entries and actions, its
   * family, its header slot and whether the player inventory is shown.
   */
  protected final FunctionMenus.Definition definition;
  /**
   * Row buttons created in init, one per visible row; each one maps to the slot at page * rowCount
   * + its index in shown.
   */
  protected final List<FunctionEntryButton> rows = new ArrayList<>();
  protected EditBox search;
  protected Button primary;
  protected Button secondary;
  protected Button previous;
  protected Button next;
  protected Button detailsPrevious;
  protected Button detailsNext;
  /**
   * Slot number of the current selection, or -1 for none; descriptor(-1) yields an empty stack, so
   * the unselected state draws as empty.
   */
  protected int selected = -1;
  /**
   * Zero-based page of the catalogue; refreshRows clamps it, so the pager buttons can step it
   * without checking bounds.
   */
  protected int page;
  /**
   * Page of the detail pane; drawDetails clamps it every frame, because detailsNext raises it
   * without an upper limit.
   */
  protected int detailPage;
  /**
   * 0 lists records (non-action slots and entries), 1 lists action slots that are not entries.
   */
  protected int section;
  protected int leftWidth;
  protected int bodyTop;
  protected int bodyBottom;
  protected int rowCount;
  /**
   * Hash of the slot contents last seen by containerTick; its start value only serves as the first
   * value the computed hash is compared against.
   */
  private long fingerprint = Long.MIN_VALUE;
  /**
   * Slot numbers that passed the current section and search filter, in slot order; refreshRows
   * replaces it with an immutable copy.
   */
  private List<Integer> shown = List.of();
  /**
   * Kept outside the edit box so the search text survives a re-init, such as after a window
   * resize.
   */
  private String query = "";

  public FieldworkScreen(final ChestMenu menu, final Inventory inventory, final Component title,
      final FunctionMenus.Definition definition)
  {
    super(menu, inventory, title);
    this.definition = definition;
  }

  /**
   * Prefixes the key with the function namespace, so text("search") looks up
   * "function.braritec_rpg.search".
   */
  public static Component text(final String key, final Object ... arguments)
  {
    return Component.translatable("function.braritec_rpg." + key, arguments);
  }

  /**
   * Returns the item in a catalogue slot, or an empty stack for any slot outside 0 to size - 1,
   * including the -1 "no selection" value.
   */
  protected ItemStack descriptor(final int slot)
  {
    return slot >= 0 && slot < this.definition.size() ? this.menu.getSlot(slot).getItem() : ItemStack.EMPTY;
  }

  protected boolean realInput(final int slot)
  {
    return this.definition.inputs().contains(slot);
  }

  /**
   * An action slot counts only if it is listed in actions; in the CONTEXT family it is also
   * dropped when its custom data sets "forest_context_read_only" to true.
   */
  protected boolean action(final int slot)
  {
    return this.definition.actions().contains(slot) && (this.definition.family() != FunctionMenus.Family.CONTEXT ||
        !descriptor(slot).getOrDefault(DataComponents.CUSTOM_DATA, CustomData.EMPTY).copyTag()
            .getBooleanOr("forest_context_read_only", false));
  }

  /**
   * The "study" definition lists only entry and action slots; every other definition lists all
   * slots.
   */
  protected boolean visibleDescriptor(final int slot)
  {
    return !this.definition.id().equals("study") || this.definition.entries().contains(slot) ||
        this.definition.actions().contains(slot);
  }

  protected int header()
  {
    return this.definition.header();
  }

  protected int extraTop()
  {
    return 0;
  }

  protected int extraBottom()
  {
    return 0;
  }

  protected boolean footerCaption()
  {
    return true;
  }

  protected String familyKey()
  {
    return this.definition.family().name().toLowerCase(Locale.ROOT);
  }

  /**
   * NAVIGATION and PROFESSION show lore as paged observation cards; other families show wrapped
   * lore text.
   */
  protected boolean cardDetails()
  {
    return this.definition.family() == FunctionMenus.Family.NAVIGATION ||
        this.definition.family() == FunctionMenus.Family.PROFESSION;
  }

  @Override
  protected void init()
  {
    super.init();
    this.rows.clear();
    // Left column is two fifths of the canvas, held between 170 and 224: a 580-wide canvas gives
    // 232, clamped to 224, and a 440-wide one gives 176.
    this.leftWidth = Math.clamp(this.imageWidth * 2 / 5, 170, 224);
    this.bodyTop = this.topPos + 64 + extraTop();
    // The body ends 20 above the player inventory when it is shown, otherwise 50 above the canvas
    // bottom, and subclasses can shrink it further.
    this.bodyBottom = this.topPos + (this.definition.playerInventory()
        ? inventoryTop() - 20
        : this.imageHeight - 50) - extraBottom();
    // The 28 pixels left at the bottom hold the page buttons; rows are 26 apart. For a 402-high
    // canvas with no inventory the body spans 288, giving (288 - 28) / 26 = 10 rows, with a floor
    // of one.
    this.rowCount = Math.max(1, (this.bodyBottom - this.bodyTop - 28) / 26);
    this.search = addRenderableWidget(new EditBox(this.font, this.leftPos + 12, this.topPos + 39, this.leftWidth - 24, 18,
        text("search")));
    this.search.setMaxLength(80);
    this.search.setHint(text("search"));
    this.search.setValue(this.query);
    // Any edit resets to the first page, since the old page may be beyond the new match count.
    this.search.setResponder(value -> {
      this.query = value;
      this.page = 0;
      refreshRows();
    });
    addRenderableWidget(Button.builder(text("records"), press -> {
      this.section = 0;
      this.page = 0;
      refreshRows();
    }).bounds(this.leftPos + this.leftWidth + 10, this.topPos + 38, 108, 20).build());
    addRenderableWidget(Button.builder(text("actions"), press -> {
      this.section = 1;
      this.page = 0;
      refreshRows();
    }).bounds(this.leftPos + this.leftWidth + 122, this.topPos + 38, 108, 20).build());

    for (int index = 0; index < this.rowCount; index++)
    {
      final int row = index;
      final FunctionEntryButton button = addRenderableWidget(new FunctionEntryButton(press -> {
        // Rows past the end of shown are hidden by refreshRows, but the check also guards a press
        // that comes before the list is rebuilt.
        final int visible = this.page * this.rowCount + row;

        if (visible < this.shown.size())
        {
          select(this.shown.get(visible));
        }
      }));
      button.setPosition(this.leftPos + 12, this.bodyTop + index * 26);
      button.setWidth(this.leftWidth - 24);
      this.rows.add(button);
    }

    this.previous = addRenderableWidget(Button.builder(Component.literal("‹"), press -> {
      // No lower bound here; the button is inactive on page 0 and refreshRows clamps the page
      // anyway.
      this.page--;
      refreshRows();
      triggerImmediateNarration(true);
    }).tooltip(Tooltip.create(text("catalogue_previous")))
        .createNarration(supplier -> text("catalogue_previous").copy()).bounds(this.leftPos + 12, this.bodyBottom - 21, 22, 18)
        .build());
    this.next = addRenderableWidget(Button.builder(Component.literal("›"), press -> {
      this.page++;
      refreshRows();
      triggerImmediateNarration(true);
    }).tooltip(Tooltip.create(text("catalogue_next")))
        .createNarration(supplier -> text("catalogue_next").copy())
        .bounds(this.leftPos + this.leftWidth - 34, this.bodyBottom - 21, 22, 18).build());

    final int actionsX = this.leftPos + this.leftWidth + 12;
    final int actionsWidth = this.imageWidth - this.leftWidth - 24;
    // Both buttons start at half width; refreshRows then resizes primary to full width whenever
    // secondary is hidden.
    this.primary = addRenderableWidget(Button.builder(text("apply"), press -> perform(0)).bounds(actionsX,
        this.bodyBottom - 22, (actionsWidth - 4) / 2, 20).build());
    this.secondary = addRenderableWidget(Button.builder(text("alternate"), press -> perform(1)).bounds(
        actionsX + (actionsWidth + 4) / 2, this.bodyBottom - 22, (actionsWidth - 4) / 2, 20).build());
    this.detailsPrevious = addRenderableWidget(Button.builder(Component.literal("‹"), press -> {
      this.detailPage = Math.max(0, this.detailPage - 1);
      triggerImmediateNarration(true);
    }).tooltip(Tooltip.create(text("detail_previous")))
        .createNarration(supplier -> text("detail_previous").copy())
        .bounds(actionsX, this.bodyBottom - 43, 18, 16).build());
    this.detailsNext = addRenderableWidget(Button.builder(Component.literal("›"), press -> {
      this.detailPage++;
      triggerImmediateNarration(true);
    }).tooltip(Tooltip.create(text("detail_next")))
        .createNarration(supplier -> text("detail_next").copy())
        .bounds(actionsX + 22, this.bodyBottom - 43, 18, 16).build());
    addRenderableWidget(Button.builder(Component.translatable("gui.done"), press -> onClose())
        .bounds(this.leftPos + this.imageWidth - 92, this.topPos + this.imageHeight - 27, 80, 20).build());
    addRenderableWidget(Button.builder(Component.translatable("forging.braritec_rpg.details"), press -> {
      // Opens the full item document for the selection, or for the header slot when nothing is
      // selected, with this screen passed in.
      final ItemStack item = descriptor(this.selected >= 0 ? this.selected : header());
      final Component body = VanillaPanels.document(item);
      this.minecraft.setScreenAndShow(new ContextDetailsScreen(this, this.title, body, true));
    }).bounds(this.leftPos + this.imageWidth - 94, this.topPos + 6, 82, 20).build());

    // Must run before refreshRows so that inventory slots are placed before anything is drawn;
    // FittedFunctionScreen.init has parked every slot off the screen.
    if (this.definition.playerInventory())
    {
      inventory();
    }

    // Subclass hook that runs after every widget exists and before the first row pass, so its
    // changes show on the first refresh.
    configure();
    refreshRows();
  }

  protected void configure()
  {
  }

  protected void select(final int slot)
  {
    this.selected = slot;
    this.detailPage = 0;

    // Some entries are chosen on the server by the click itself, so the selection sends a button-0
    // click at once instead of waiting for the primary button.
    if (this.definition.selectsEntry(slot))
    {
      send(slot, 0);
    }

    refreshRows();
    triggerImmediateNarration(true);
  }

  protected void perform(final int button)
  {
    // Sends nothing unless the selection is an action slot that currently holds an item.
    if (this.selected >= 0 && action(this.selected) && !descriptor(this.selected).isEmpty())
    {
      send(this.selected, button);
    }
  }

  protected void refreshRows()
  {
    // Nothing to bind before init has created the widgets.
    if (this.search == null)
    {
      return;
    }

    final InventorySearchText match = InventorySearchText.query(this.query);

    // The CONTEXT family selects slot 0 by default whenever it holds an item and nothing is
    // selected.
    if (this.selected < 0 && this.definition.family() == FunctionMenus.Family.CONTEXT &&
        !descriptor(0).isEmpty())
    {
      this.selected = 0;
      this.detailPage = 0;
    }

    final List<Integer> matches = new ArrayList<>();
    for (int slot = 0; slot < this.definition.size(); slot++)
    {
      // Input slots and empty slots never appear as rows.
      if (!visibleDescriptor(slot) || realInput(slot) || descriptor(slot).isEmpty())
      {
        continue;
      }

      // A slot that is both an action and an entry counts as a record, so it appears under section
      // 0.
      final boolean control = action(slot) && !this.definition.entries().contains(slot);

      if ((this.section == 0 && control) || (this.section == 1 && !control))
      {
        continue;
      }

      ItemStack descriptor = descriptor(slot);
      // The searchable text is the hover name followed by every lore line, joined with spaces and
      // normalised before matching.
      String searchable = descriptor.getHoverName().getString();

      for (Component line : descriptor.getOrDefault(DataComponents.LORE, ItemLore.EMPTY).lines())
      {
        searchable += " " + line.getString();
      }

      if (!match.active() || match.matches(InventorySearchText.normalize(searchable)))
      {
        matches.add(slot);
      }
    }

    this.shown = List.copyOf(matches);
    // The last page is (size - 1) / rowCount: 23 matches at 10 rows give page 2, and 0 matches
    // give -1 / 10 = 0 by integer division.
    this.page = Math.clamp(this.page, 0, Math.max(0, (this.shown.size() - 1) / this.rowCount));

    for (int index = 0; index < this.rows.size(); index++)
    {
      final FunctionEntryButton button = this.rows.get(index);
      final int visible = this.page * this.rowCount + index;
      button.visible = visible < this.shown.size();

      if (button.visible)
      {
        final int slot = this.shown.get(visible);
        button.bind(descriptor(slot), slot == this.selected);
      }
    }

    this.previous.active = this.page > 0;
    this.next.active = (this.page + 1) * this.rowCount < this.shown.size();
    // An entry selected by its click has no separate apply step, so primary is hidden for it,
    // except in the PROFESSION family.
    final boolean selectionOnly = this.definition.selectsEntry(this.selected) &&
        this.definition.family() != FunctionMenus.Family.PROFESSION;
    this.primary.visible = this.selected >= 0 && action(this.selected) && !selectionOnly;
    this.primary.active = this.primary.visible && !descriptor(this.selected).isEmpty();

    if (this.primary.visible)
    {
      // LIBRARY entries get a "read_selection" label; every other action is labelled with its item
      // name, and its tooltip lists the name and lore.
      final Component label = this.definition.family() == FunctionMenus.Family.LIBRARY && this.definition
              .entries().contains(this.selected) ? text("read_selection") : descriptor(this.selected).getHoverName();
      this.primary.setMessage(label);
      final MutableComponent tooltip = descriptor(this.selected).getHoverName().copy();

      for (Component line : descriptor(this.selected).getOrDefault(DataComponents.LORE, ItemLore.EMPTY).lines())
      {
        tooltip.append("\n").append(line);
      }

      this.primary.setTooltip(Tooltip.create(tooltip));
    }
    // The second button appears only for WARDROBE entries, as a preview beside the primary action.
    this.secondary.visible = this.primary.visible &&
        this.definition.family() == FunctionMenus.Family.WARDROBE && this.definition.entries().contains(this.selected);
    // With both buttons shown, each takes half the column minus a 4-pixel gap; otherwise primary
    // spans the full imageWidth - leftWidth - 24.
    this.primary.setWidth(
        this.secondary.visible ? (this.imageWidth - this.leftWidth - 28) / 2 : this.imageWidth - this.leftWidth - 24);

    if (this.secondary.visible)
    {
      this.secondary.setMessage(text("preview_selection"));
      this.secondary.setTooltip(Tooltip.create(text("preview_selection_help")));
    }

    // Falls back to the header slot after the rows and buttons are bound, so the row highlight and
    // action buttons reflect it from the next refresh on.
    if (this.selected < 0 && !descriptor(header()).isEmpty())
    {
      this.selected = header();
    }
  }

  @Override
  protected void containerTick()
  {
    // Closes once the player's open container is no longer this menu or the player is gone.
    if (!currentContext())
    {
      onClose();
      return;
    }

    long state = 1;

    for (int slot = 0; slot < this.definition.size(); slot++)
    {
      final ItemStack item = descriptor(slot);
      // Rolling 31-based hash over every catalogue slot in order; the count is folded in so that a
      // change in stack size alone also changes the fingerprint.
      state = 31 * state + ItemStack.hashItemAndComponents(item) + item.getCount();
    }

    if (state != this.fingerprint)
    {
      this.fingerprint = state;
      refreshRows();
    }
  }

  @Override
  public boolean keyPressed(final KeyEvent event)
  {
    // While the search box has focus it receives every key except escape and focus cycling, so
    // typed letters do not trigger the container screen's own keys, such as the inventory key that
    // closes it.
    if (this.search != null && this.search.isFocused() && !event.isEscape() && !event.isCycleFocus())
    {
      return this.search.keyPressed(event);
    }

    return super.keyPressed(event);
  }

  @Override
  public Component getNarrationMessage()
  {
    // The page count is the rounded-up quotient with a floor of one: 23 entries at 10 rows narrate
    // page n of 3, and an empty list gives 1.
    final MutableComponent narration = this.title.copy().append(". ").append(text(
        "page", this.page + 1, Math.max(1, (this.shown.size() + Math.max(1, this.rowCount) - 1) /
            Math.max(1, this.rowCount))));
    final ItemStack item = descriptor(this.selected >= 0 ? this.selected : header());

    if (item.isEmpty())
    {
      return narration.append(". ").append(text("choose"));
    }

    narration.append(". ").append(item.getHoverName());

    for (Component line : item.getOrDefault(DataComponents.LORE, ItemLore.EMPTY).lines())
    {
      narration.append(". ").append(line);
    }

    return narration;
  }

  /**
   * Draws the panel, the title strip and its underline, the divider between the columns and the
   * detail backdrop, which ends 48 above the body bottom to leave room for the detail pager and
   * action buttons.
   */
  protected void frame(final GuiGraphicsExtractor graphics)
  {
    VanillaPanels.panel(graphics, this.leftPos, this.topPos, this.imageWidth, this.imageHeight);
    graphics.fill(this.leftPos + 3, this.topPos + 3, this.leftPos + this.imageWidth - 3, this.topPos + 29,
        0xFFB5B5AD);
    graphics.fill(this.leftPos + 8, this.topPos + 29, this.leftPos + this.imageWidth - 8, this.topPos + 30,
        0xFF8D774D);
    graphics.fill(this.leftPos + this.leftWidth, this.bodyTop - 2, this.leftPos + this.leftWidth + 1,
        this.bodyBottom, 0xFF555555);
    graphics.fill(this.leftPos + this.leftWidth + 7, this.bodyTop - 2, this.leftPos + this.imageWidth - 8,
        this.bodyBottom - 48, 0xFFE8DDB5);
  }

  @Override
  public void extractBackground(final GuiGraphicsExtractor graphics, final int mouseX, final int mouseY,
      final float partialTick)
  {
    super.extractBackground(graphics, mouseX, mouseY, partialTick);
    frame(graphics);

    for (final Slot slot : this.menu.slots)
    {
      // Only slots that were given a position get a slot background; the rest stay at the negative
      // off-screen position.
      if (slot.x >= 0)
      {
        VanillaPanels.slot(graphics, this.leftPos + slot.x - 1, this.topPos + slot.y - 1);
      }
    }

    drawWorkspace(graphics, mouseX, mouseY);
  }

  protected void drawWorkspace(final GuiGraphicsExtractor graphics, final int mouseX, final int mouseY)
  {
  }

  protected void fitted(final GuiGraphicsExtractor graphics, final Component value, final int x, final int y,
      final int limit, final int color, final int mouseX, final int mouseY)
  {
    VanillaPanels.fitted(graphics, this.font, value, x, y, limit, color, mouseX, mouseY);
  }

  protected void extractLabels(final GuiGraphicsExtractor graphics, final int mouseX, final int mouseY)
  {
    // The family icon sprite is chosen by the lower-case family name.
    graphics.blitSprite(RenderPipelines.GUI_TEXTURED, Identifier.fromNamespaceAndPath("braritec_rpg",
        "function/" + familyKey()), 10, 5, 22, 22);
    // Labels are drawn relative to the panel, so the mouse position is made relative too
    fitted(graphics, this.title, 40, 10, this.imageWidth - 142, 0xFF303030, mouseX - this.leftPos,
        mouseY - this.topPos);
    // Drawn beside the details button, which sits at imageWidth - 94 with a width of 82.
    graphics.blitSprite(RenderPipelines.GUI_TEXTURED, Identifier.fromNamespaceAndPath("braritec_rpg", "button_icon"),
        this.imageWidth - 114, 8, 16, 16);

    if (this.definition.playerInventory())
    {
      graphics.text(this.font, this.playerInventoryTitle, this.inventoryLabelX, this.inventoryLabelY,
          0xFF303030, false);
    }
  }

  @Override
  public void extractRenderState(final GuiGraphicsExtractor graphics, final int mouseX, final int mouseY,
      final float partialTick)
  {
    super.extractRenderState(graphics, mouseX, mouseY, partialTick);

    if (footerCaption())
    {
      graphics.text(this.font, text("family." + familyKey()), this.leftPos + 12,
          this.topPos + this.imageHeight - 22, 0xFF505050, false);
    }

    // Uses the same rounded-up page count as the narration, centred under the left column.
    VanillaPanels.centered(graphics, this.font, text("page", this.page + 1,
            Math.max(1, (this.shown.size() + this.rowCount - 1) / this.rowCount)), this.leftPos + this.leftWidth / 2,
        this.bodyBottom - 16, 0xFF505050);
    drawDetails(graphics, mouseX, mouseY);
    drawAnnotations(graphics, mouseX, mouseY);
  }

  protected void drawAnnotations(final GuiGraphicsExtractor graphics, final int mouseX, final int mouseY)
  {
  }

  protected void drawDetails(final GuiGraphicsExtractor graphics, final int mouseX, final int mouseY)
  {
    // For "study" entries the detail pane keeps showing the header slot; otherwise it shows the
    // selection, or the header when nothing is selected.
    final int contextual = this.definition.id().equals("study") && this.definition.entries().contains(this.selected)
        ? header() : (this.selected >= 0 ? this.selected : header());
    final ItemStack item = descriptor(contextual);
    final int x = this.leftPos + this.leftWidth + 15;
    final int y = this.bodyTop + 5;
    final int width = this.imageWidth - this.leftWidth - 36;

    if (item.isEmpty())
    {
      graphics.text(this.font, text("choose"), x, y, 0xFF505050, false);
      // With nothing to show, the detail pager is hidden so that stale buttons from an earlier
      // item do not stay on screen.
      this.detailsNext.visible = false;
      this.detailsPrevious.visible = false;
      return;
    }

    graphics.fakeItem(item, x, y);
    fitted(graphics, item.getHoverName(), x + 22, y + 4, width - 22, 0xFF303030, mouseX, mouseY);

    if (cardDetails())
    {
      final List<Component> observations = item.getOrDefault(DataComponents.LORE, ItemLore.EMPTY).lines();
      final int contentTop = y + 26;
      final int contentBottom = this.bodyBottom - 49;
      // Each card is 32 high with a 4-pixel gap, so a page holds (contentBottom - contentTop) / 36
      // cards, with a floor of one.
      final int perPage = Math.max(1, (contentBottom - contentTop) / 36);
      final int pageCount = Math.max(1, (observations.size() + perPage - 1) / perPage);
      // Clamped here because detailsNext steps the page without a limit and a new item can have
      // fewer pages.
      this.detailPage = Math.clamp(this.detailPage, 0, pageCount - 1);
      this.detailsPrevious.visible = this.detailsNext.visible = pageCount > 1;
      this.detailsPrevious.active = this.detailPage > 0;
      this.detailsNext.active = this.detailPage + 1 < pageCount;

      for (int index = 0; index < perPage && this.detailPage * perPage + index < observations.size(); index++)
      {
        VanillaPanels.observationCard(graphics, this.font, observations.get(this.detailPage * perPage + index),
            index == 0 && this.detailPage == 0 ? ">" : "·", x, contentTop + index * 36, width, 32, mouseX, mouseY);
      }

      if (pageCount > 1)
      {
        graphics.text(this.font, text("page", this.detailPage + 1, pageCount), x + 48, this.bodyBottom - 39,
            0xFF505050, false);
      }

      return;
    }

    final List<FormattedCharSequence> lines = new ArrayList<>();

    // Light grey lore lines are recoloured so they stay readable on the light panel
    for (Component line : item.getOrDefault(DataComponents.LORE, ItemLore.EMPTY).lines())
    {
      final TextColor color = line.getStyle().getColor();
      lines.addAll(this.font.split(color != null && color.getValue() == 0xAAAAAA ? line.copy()
          .withStyle(style -> style.withColor(0xFF303030)) : line, width));
    }

    final int firstLine = y + 25;
    final int lastLine = this.bodyBottom - 50;
    // Lines are 11 apart, and the last one must fit its full height above lastLine: a span of 100
    // with a line height of 9 gives 1 + 91 / 11 = 9 lines, the last starting 88 down. floorDiv
    // keeps small or negative spans at one line.
    final int perPage = Math.max(1, 1 + Math.floorDiv(lastLine - firstLine - this.font.lineHeight, 11));
    final int pageCount = Math.max(1, (lines.size() + perPage - 1) / perPage);
    this.detailPage = Math.clamp(this.detailPage, 0, pageCount - 1);
    this.detailsPrevious.visible = this.detailsNext.visible = pageCount > 1;
    this.detailsPrevious.active = this.detailPage > 0;
    this.detailsNext.active = this.detailPage + 1 < pageCount;

    for (int index = 0; index < perPage && this.detailPage * perPage + index < lines.size(); index++)
    {
      // Matches firstLine, so the text starts 25 below the item icon row.
      graphics.text(this.font, lines.get(this.detailPage * perPage + index), x, y + 25 + index * 11,
          0xFF303030, false);
    }

    if (pageCount > 1)
    {
      graphics.text(this.font, text("page", this.detailPage + 1, pageCount), x + 48, this.bodyBottom - 39,
          0xFF505050, false);
    }
  }
}
