/*
 * Builds a three-row chest panel for a linked machine, where the top nine slots open onto the
 * machine's own inventory and every other panel slot holds a display-only icon rebuilt from the
 * machine's state. The machine kind decides the icons: copper retorts page through retort recipes
 * and report why a batch can or cannot run, affinity switches turn the top row into filter
 * selectors and add channel buttons, and dew filters show their water. Icon clicks change machine
 * state and then rebuild and resend the whole panel. All other clicks go to vanilla handling after
 * the inventory-lock check, and icons also refresh on every twentieth broadcast.
 */
package dev.braritec.rpg.industry.linked;

import dev.braritec.rpg.industry.electric.ElectricService;
import dev.braritec.rpg.industry.library.LibraryDocuments;
import dev.braritec.rpg.industry.living.LivingTools;
import dev.braritec.rpg.industry.ui.FunctionMenus;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.core.component.DataComponents;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.SimpleContainer;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.ChestMenu;
import net.minecraft.world.inventory.ContainerInput;
import net.minecraft.world.inventory.Slot;
import net.minecraft.world.item.DyeColor;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.component.CustomData;
import net.minecraft.world.item.component.ItemLore;
import net.minecraft.world.level.block.Block;

/** Small industrial panel for batch equipment while keeping every item in the real inventory. */
public final class LinkedMachineMenu extends ChestMenu {
  private final LinkedMachineEntity machine;
  private final ServerPlayer owner;
  /**
   * Zero-based recipe page; page p shows recipes 6p to 6p+5 in slots 10 to 15.
   */
  private int page;
  /**
   * Counts broadcastChanges calls so the icons are rebuilt on every twentieth one.
   */
  private int ticks;

  public LinkedMachineMenu(int id, Inventory inventory, LinkedMachineEntity entity) {
    // The 27-slot SimpleContainer only ever holds icons, never machine items. With three rows,
    // menu slots 0-26 are the panel and 27-62 are the player's inventory and hotbar.
    super(FunctionMenus.forPlayer("linked_machine", inventory.player), id, inventory, new SimpleContainer(27), 3);
    machine = entity;
    owner = (ServerPlayer) inventory.player;
    for (int slot = 0; slot < 27; slot++) {
      int current = slot;
      // Each chest slot is replaced: slots 0-8 map onto machine slots 0-8 in one row, except for
      // affinity switches, whose whole panel is display-only.
      slots.set(slot, slot < 9 && !entity.kind().equals("affinity_switch")
        ? new Slot(entity, slot, 8 + slot * 18, 18) {
          @Override public boolean mayPlace(ItemStack stack) {
            return entity.canPlaceItem(current, stack);
          }

          @Override public void onTake(Player player, ItemStack stack) {
            super.onTake(player, stack);
            // Taking from the output slots counts as workshop fieldwork.
            if (current >= 4 && !stack.isEmpty() && player instanceof ServerPlayer serverPlayer) {
              LinkedFieldwork.record(serverPlayer, "workshop");
            }
          }
        }
        : new Slot(getContainer(), slot, 8 + slot % 9 * 18, 18 + slot / 9 * 18) {
          // Display slots refuse both placing and taking, so icons can only be acted on through
          // clicked.
          @Override public boolean mayPlace(ItemStack stack) { return false; }
          @Override public boolean mayPickup(Player player) { return false; }
        });
      // Replacing through List.set skips addSlot, which normally assigns the index, so it is set
      // here to match the position.
      slots.get(slot).index = slot;
    }
    // Icons are filled once at open; afterwards broadcastChanges and clicks keep them current.
    refresh();
  }

  /**
   * Puts a named item into a display slot, turning each detail into lore lines after flattening it
   * to plain text for the owning player.
   */
  private void icon(int slot, Item item, Component name, Component... details) {
    ItemStack stack = new ItemStack(item);
    stack.set(DataComponents.CUSTOM_NAME, name);
    ArrayList<Component> lore = new ArrayList<>();
    // Wrap lore at 40 characters, preferring to break at a space.
    for (Component detail : details) {
      String text = LibraryDocuments.plain(owner, detail);
      while (text.length() > 40) {
        // A break only counts at a space past index 7, otherwise the line is cut hard at 40. For a
        // 60-character detail whose last space before 40 is at 35, the first line is 35 characters
        // and the next starts after that space; with no early space it splits 40 and 20.
        int cut = text.lastIndexOf(' ', 40);
        if (cut < 8) {
          cut = 40;
        }
        lore.add(Component.literal(text.substring(0, cut)));
        text = text.substring(cut).stripLeading();
      }
      lore.add(Component.literal(text));
    }
    stack.set(DataComponents.LORE, new ItemLore(lore));
    getContainer().setItem(slot, stack);
  }

  /**
   * Slots 9-26 are cleared first so icons from an earlier page or state never linger. The
   * kind-specific branches below then overwrite or blank some common icons, so they must run after
   * those are drawn.
   */
  private void refresh() {
    if (machine == null) {
      return;
    }
    for (int slot = 9; slot < 27; slot++) {
      getContainer().setItem(slot, ItemStack.EMPTY);
    }
    // Only copper retorts list recipes; other kinds get an empty list and slots 10-15 stay blank
    // here.
    List<LinkedRetortRecipes.Recipe> recipes = machine.kind().equals("copper_retort")
      ? LinkedRetortRecipes.all()
      : List.of();
    for (int i = 0; i < 6; i++) {
      // With 8 recipes, page 1 shows indexes 6 and 7 in slots 10 and 11 and leaves the other four
      // empty.
      int index = page * 6 + i;
      if (index >= recipes.size()) {
        continue;
      }
      LinkedRetortRecipes.Recipe recipe = recipes.get(index);
      MutableComponent recipeIngredients = Component.empty();
      for (LinkedRetortRecipes.Input in : recipe.inputs()) {
        recipeIngredients.append(in.count() + " × ").append(in.item().getDefaultInstance().getHoverName()).append(" · ");
      }
      // Ingredients are listed as count × name separated by dots, and the fuel line shows the
      // recipe's ticks divided by 20, so 70 ticks reads as 3.
      icon(10 + i, recipe.output(),
        LinkedRuntime.text("recipe", recipe.count(), recipe.output().getDefaultInstance().getHoverName()),
        recipeIngredients, LinkedRuntime.text("fuel", recipe.ticks() / 20));
    }
    icon(9, Items.BOOK, LinkedRuntime.text("guide"), LinkedRuntime.text("guide_help"));
    icon(25, Items.WRITABLE_BOOK, LinkedRuntime.text("fieldwork"), LinkedRuntime.text("fieldwork_help"));
    icon(18, Items.LEVER, LinkedRuntime.text(machine.enabled ? "running" : "paused"), LinkedRuntime.text("toggle"));
    icon(20, Items.CLOCK, LinkedRuntime.text("progress", machine.progress / 20), LinkedRuntime.text("slots"));
    icon(22, Items.GLASS_BOTTLE, LinkedRuntime.text("water", machine.water));
    icon(24, Items.ARROW, LinkedRuntime.text("next"));
    icon(26, Items.BARRIER, Component.translatable("gui.done"));
    // For affinity switches, slot 20 swaps the clock for a filter icon, slots 10-15 become channel
    // buttons and the water and next-page icons are removed.
    if (machine.kind().equals("affinity_switch")) {
      // Affinity filter selectors in the top row; the last one is the comparator.
      for (int i = 0; i < 7; i++) {
        // Seven selectors fill slots 0-6; slots 7 and 8 stay empty.
        Item selector = i == 6 ? Items.COMPARATOR
          : LinkedCatalog.item("prepared_" + LinkedCatalog.AFFINITIES.get(i) + "_focused");
        icon(i, selector, LinkedRuntime.text("filter", LinkedCatalog.affinityName(i)), LinkedRuntime.text("select_filter"));
      }
      icon(20, Items.COMPARATOR, LinkedRuntime.text("filter",
          LinkedCatalog.affinityName(machine.getBlockState().getValue(LinkedMachineBlock.FILTER))),
        LinkedRuntime.text("switch_help"));
      // Channel selectors.
      List<Item> substances = List.of(Items.COMPARATOR, Items.POTION,
        LinkedCatalog.item("prepared_root_focused"),
        BuiltInRegistries.ITEM.getValue(
          Identifier.parse("braritec_rpg:mineral_fertilizer")),
        LinkedCatalog.item("affinity_lens"), Items.DYE.pick(DyeColor.MAGENTA));
      // Channel n is drawn in slot 10+n, the same mapping the click handler uses to set the
      // channel.
      for (int i = 0; i < 6; i++) {
        icon(10 + i, substances.get(i), LinkedRuntime.text("channel." + i),
          LinkedRuntime.text("channel_help", LinkedRuntime.text("channel." + machine.channel)));
      }
      // The next-page icon is dropped because clicked only pages for copper retorts.
      getContainer().setItem(22, ItemStack.EMPTY);
      getContainer().setItem(24, ItemStack.EMPTY);
      // Stamp the current filter and channel onto the comparator icon.
      CustomData.update(DataComponents.CUSTOM_DATA,
        getContainer().getItem(20), tag -> {
          tag.putInt("forest_affinity_filter", machine.getBlockState().getValue(LinkedMachineBlock.FILTER));
          tag.putInt("forest_affinity_channel", machine.channel);
        });
    } else if (machine.kind().equals("dew_filter")) {
      icon(10, Items.GLASS_BOTTLE, LinkedRuntime.text("water", machine.water), LinkedRuntime.text("water_help"));
      getContainer().setItem(24, ItemStack.EMPTY);
    } else {
      // Every other kind replaces the water icon in slot 22 with a status. The first failing check
      // wins, in the order recipe, blaze powder in slot 3, output room, power, so a fuelled recipe
      // with full outputs reports output_full even when power is also missing. Power is only
      // checked on a ServerLevel; elsewhere the chain ends at batch_ready.
      var recipe = LinkedRetortRecipes.matching(machine::getItem);
      String why = recipe == null ? "ingredients_missing" : !machine.getItem(3).is(Items.BLAZE_POWDER)
        ? "fuel_missing" : !machine.outputRoom(recipe) ? "output_full"
        : machine.getLevel() instanceof ServerLevel level && !ElectricService.licensed(level, machine.getBlockPos()) ? "power_missing" : "batch_ready";
      icon(22, why.equals("batch_ready") ? Items.BLAZE_POWDER : Items.BARRIER, LinkedRuntime.text(why));
    }
  }

  @Override public void broadcastChanges() {
    // Rebuilding only every twentieth call keeps progress, water and status current without
    // rebuilding on every call.
    if (++ticks % 20 == 0) {
      refresh();
    }
    super.broadcastChanges();
  }

  @Override public boolean stillValid(Player player) {
    return machine.stillValid(player);
  }

  @Override public ItemStack quickMoveStack(Player player, int slot) {
    // Display slots 9-26 and out-of-range indexes never move anything.
    if (!stillValid(player) || slot < 0 || slot >= slots.size()
      || (slot >= 9 && slot < 27)) {
      return ItemStack.EMPTY;
    }
    Slot origin = slots.get(slot);
    // Player inventory slots may be locked.
    if (slot >= 27 && !LivingTools.inventoryAccess(owner, origin.getContainerSlot())) {
      return ItemStack.EMPTY;
    }
    if (!origin.hasItem()) {
      return ItemStack.EMPTY;
    }
    ItemStack before = origin.getItem().copy();
    ItemStack stack = origin.getItem();
    boolean changed;
    // Since 9-26 were rejected, slot is a player slot here. Each input slot 0-3 is tried alone and
    // only if it accepts the item, stopping at the first that takes any.
    if (slot >= 9) {
      changed = false;
      for (int input = 0; input < 4; input++) {
        if (slots.get(input).mayPlace(stack) && moveItemStackTo(stack, input, input + 1, false)) {
          changed = true;
          break;
        }
      }
    } else {
      // Machine slots empty into the player area 27-62, filling from the end first.
      changed = moveItemStackTo(stack, 27, 63, true);
    }
    if (!changed) {
      return ItemStack.EMPTY;
    }
    // The amount moved is measured against the copy, and onTake gets a stack of just that count,
    // so shift-taking from output slots still records fieldwork.
    int transferred = before.getCount() - stack.getCount();
    if (stack.isEmpty()) {
      origin.setByPlayer(ItemStack.EMPTY);
    } else {
      origin.setChanged();
    }
    if (transferred > 0) {
      origin.onTake(player, before.copyWithCount(transferred));
    }
    // Returning the original stack, not EMPTY, lets the caller's quick-move loop call again; the
    // loop ends once a call moves nothing.
    return before;
  }

  @Override public void clicked(int id, int button, ContainerInput input, Player player) {
    if (!stillValid(player)) {
      return;
    }
    // For affinity switches the top row never reaches vanilla handling. A left click on 0-6 writes
    // that index into the block's FILTER property and resends the panel, while slots 7-8 and other
    // click types are swallowed.
    if (machine.kind().equals("affinity_switch") && id >= 0 && id < 9) {
      // Selector clicks change the filter instead of moving items.
      if (input == ContainerInput.PICKUP && button == 0) {
        if (id < 7) {
          machine.getLevel().setBlock(machine.getBlockPos(),
            machine.getBlockState().setValue(LinkedMachineBlock.FILTER, id), Block.UPDATE_ALL);
          refresh(); broadcastFullState();
        }
      }
      return;
    }
    if (id >= 9 && id < 27) {
      // Icons react only to a plain left click; afterwards the panel is rebuilt and sent in full.
      if (input != ContainerInput.PICKUP || button != 0) {
        return;
      }
      if (id >= 10 && id <= 15 && machine.kind().equals("affinity_switch")) {
        machine.channel = id - 10;
        machine.setChanged();
      } else if (id == 18) {
        machine.enabled = !machine.enabled;
        machine.setChanged();
      } else if (id == 25 && player instanceof ServerPlayer serverPlayer) {
        if (!LinkedFieldwork.print(serverPlayer)) {
          serverPlayer.sendOverlayMessage(LinkedRuntime.text("journal_cost"));
        }
      } else if (id == 24 && machine.kind().equals("copper_retort")) {
        // The page count is the recipe count rounded up to whole pages: 13 recipes give (13+5)/6 =
        // 3 pages, so page 2 wraps to 0.
        page = (page + 1) % ((LinkedRetortRecipes.all().size() + 5) / 6);
      } else if (id == 9) {
        player.sendSystemMessage(LinkedRuntime.text("guide_help"));
      } else if (id == 26) {
        owner.closeContainer();
        // Returning here skips the rebuild and resend for a closed menu.
        return;
      }
      refresh();
      broadcastFullState();
      return;
    }
    // Player inventory slots may be locked.
    if (id >= 27 && id < slots.size()
      && !LivingTools.inventoryAccess(owner, slots.get(id).getContainerSlot())) {
      return;
    }
    // Everything else, including clicks outside any slot, gets vanilla handling.
    super.clicked(id, button, input, player);
  }
}
