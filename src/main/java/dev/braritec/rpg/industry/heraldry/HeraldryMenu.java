/*
 * A server-side loom menu for heraldry. It draws a fixed 54-slot grid of icon items from the
 * player's saved record and turns left-clicks on those icons into calls on HeraldryService, then
 * redraws the whole grid. All state lives in the record and the service; the menu only mirrors it,
 * so every click ends with a full refresh and resync. A separate form mode limits input to clicks
 * sent through formAction, and it only lasts for a limited time.
 */
package dev.braritec.rpg.industry.heraldry;

import dev.braritec.rpg.industry.ui.FunctionMenus;

import java.util.List;
import java.util.Optional;

import net.minecraft.core.BlockPos;
import net.minecraft.core.component.DataComponents;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.SimpleContainer;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.ChestMenu;
import net.minecraft.world.inventory.ContainerInput;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.component.ItemLore;

public final class HeraldryMenu extends ChestMenu {
  private final ServerPlayer owner;
  private final ServerLevel level;
  private final BlockPos pos;
  /**
   * Once set, this is never cleared, so the menu stays in form mode until it closes.
   */
  private boolean formOnly;
  /**
   * This is true only while formAction is running, so that clicked can tell its own dispatch apart
   * from client input.
   */
  private boolean formDispatch;
  private long formUntil;
  private long formRevision;

  public HeraldryMenu(int id, Inventory inventory, ServerPlayer owner, BlockPos pos) {
    // The menu has six chest rows over a private 54-slot container that holds display icons only,
    // never real items.
    super(
        FunctionMenus.forPlayer("heraldry", inventory.player), id, inventory, new SimpleContainer(54), 6);
    this.owner = owner;
    this.level = owner.level();
    // The menu keeps an immutable copy, so later changes to a mutable position passed in do not
    // move the loom check.
    this.pos = pos.immutable();
    refresh();
  }

  private void icon(int slot, ItemStack stack, Component title, Component... lore) {
    // The icon is a single-count copy, so the source stack is not renamed or changed. This matters
    // for the live offhand item shown in slot 38.
    ItemStack copy = stack.copyWithCount(1);
    copy.set(DataComponents.CUSTOM_NAME, title);
    copy.set(DataComponents.LORE, new ItemLore(List.of(lore)));
    getContainer().setItem(slot, copy);
  }

  private void icon(int slot, Item item, Component title, Component... lore) {
    icon(slot, new ItemStack(item), title, lore);
  }

  private void refresh() {
    // The container is cleared first so no icon from an earlier state is left behind.
    getContainer().clearContent();
    HeraldryState.Record rec = HeraldryService.record(owner);
    // A negative selection falls back to design 0, so the catalog lookups below always get a valid
    // index.
    int cur = Math.max(0, rec.selected());
    int mat = rec.material();
    int var = rec.variant();
    icon(0, Items.BOOK, HeraldryCatalog.text("help"), HeraldryCatalog.text("menu.open"),
        HeraldryCatalog.text("menu.target"), HeraldryCatalog.text("menu.guide"));
    icon(2, HeraldryCatalog.template(cur), HeraldryCatalog.pattern(cur),
        HeraldryCatalog.culture(HeraldryCatalog.DESIGNS.get(cur).culture()),
        HeraldryCatalog.text("source." + HeraldryCatalog.DESIGNS.get(cur).id()));
    icon(4, HeraldryCatalog.dye(HeraldryCatalog.accent(mat)), HeraldryCatalog.material(mat),
        HeraldryCatalog.text("color_help"));
    icon(6, HeraldryService.armorPreview(owner, cur, mat), HeraldryCatalog.text("armor_preview"),
        HeraldryCatalog.text("menu.smithing"));
    icon(8, HeraldryService.preview(owner, cur, mat, var), HeraldryCatalog.text("preview"),
        HeraldryCatalog.text(HeraldryService.unlocked(owner, cur, var) ? "ready" : "locked"));
    // Designs 0 to 17 fill slots 9 to 26. clicked maps a slot back to its design by subtracting 9.
    for (int i = 0; i < 18; i++) {
      Optional<HeraldryState.Discovery> discovery = rec.discovery(i);
      icon(9 + i, HeraldryCatalog.template(i), HeraldryCatalog.pattern(i),
          HeraldryCatalog.culture(HeraldryCatalog.DESIGNS.get(i).culture()),
          HeraldryCatalog.text(discovery.isPresent() ? "known" : "missing"),
          HeraldryCatalog.text("source." + HeraldryCatalog.DESIGNS.get(i).id()));
    }
    icon(27, Items.ARROW, HeraldryCatalog.text("color_previous"));
    icon(29, Items.ARROW, HeraldryCatalog.text("color_next"));
    // Variants 0 to 2 sit in slots 32 to 34. Only variant 2 shows a tradition goal in place of
    // help text.
    for (int i = 0; i < 3; i++) {
      icon(32 + i,
          i == 0 ? HeraldryCatalog.item("white_banner") : i == 1 ? Items.COMPASS : Items.DECORATED_POT,
          HeraldryCatalog.text("variant." + i),
          HeraldryCatalog.text(HeraldryService.unlocked(owner, cur, i) ? "ready" : "locked"),
          i == 2
              ? HeraldryService.traditionGoal(cur)
              : HeraldryCatalog.text(i == 1 ? "expedition_help" : "simple_help"));
    }
    icon(36, Items.IRON_CHESTPLATE, HeraldryCatalog.text("follow"),
        HeraldryCatalog.text("follow_help"));
    icon(38, owner.getOffhandItem().isEmpty() ? new ItemStack(HeraldryCatalog.item("white_banner"))
        : owner.getOffhandItem(), HeraldryCatalog.text("target_title"),
        HeraldryCatalog.text("target"));
    icon(40,
        Items.PAPER, HeraldryCatalog.text("apply"), HeraldryCatalog
            .text("apply_cost",
                HeraldryCatalog.dye(HeraldryCatalog.field(cur, mat)).getDefaultInstance().getHoverName(),
                HeraldryCatalog.dye(HeraldryCatalog.accent(mat)).getDefaultInstance().getHoverName()));
    icon(42, Items.WATER_BUCKET, HeraldryCatalog.text("clear"), HeraldryCatalog.text("clear_cost"));
    icon(44, Items.SPYGLASS, HeraldryCatalog.text("rescan"));
    icon(45, Items.WRITTEN_BOOK, HeraldryCatalog.text("folio"), HeraldryCatalog.text("folio_cost"));
    icon(53, Items.BARRIER, Component.translatable("gui.done"));
    broadcastChanges();
  }

  public boolean formOnly() {
    return formOnly;
  }

  void formTransport() {
    formOnly = true;
    // The window is 30 × 60 = 1800 game ticks from now. After that, stillValid fails.
    formUntil = level.getGameTime() + 30L * 60L;
  }

  ServerPlayer formOwner() {
    return owner;
  }

  void refreshForm() {
    refresh();
  }

  long nextForm() {
    // This is a pre-increment, so the first revision is 1. Taking a new revision makes every older
    // one fail formCurrent.
    return ++formRevision;
  }

  boolean formCurrent(long revision) {
    // A revision counts only if it is still the newest, this menu is still open and valid, and the
    // cursor holds nothing in either menu.
    return formOnly && formRevision == revision && owner.containerMenu == this && stillValid(owner)
        && owner.containerMenu.getCarried().isEmpty() && owner.inventoryMenu.getCarried().isEmpty();
  }

  void formAction(int slot) {
    if (owner.containerMenu != this || !stillValid(owner))
      return;
    // The flag is reset in finally, so an exception from clicked cannot leave form-mode input
    // unlocked.
    formDispatch = true;
    try {
      // This sends button 0 with PICKUP, which is the only combination clicked acts on.
      clicked(slot, 0, ContainerInput.PICKUP, owner);
    } finally {
      formDispatch = false;
    }
  }

  @Override
  public boolean stillValid(Player player) {
    // The menu is valid only for its owner, in the same level, inside the form window when in form
    // mode, and while HeraldryService.loom accepts the position.
    return player == owner && owner.level() == level && (!formOnly || level.getGameTime() <= formUntil)
        && HeraldryService.loom(owner, pos);
  }

  @Override
  public ItemStack quickMoveStack(Player player, int slot) {
    // Shift-click moves are refused by returning EMPTY, so icons can never be taken out.
    return ItemStack.EMPTY;
  }

  @Override
  public void clicked(int slot, int button, ContainerInput action, Player player) {
    // Form-only menus accept clicks only when dispatched through formAction.
    if ((formOnly && !formDispatch) || !stillValid(player))
      return;
    // Any other action or button changes nothing, but it still falls through to the resync below.
    if (action == ContainerInput.PICKUP && button == 0) {
      HeraldryState.Record rec = HeraldryService.record(owner);
      if (slot == 53) {
        // This returns early, so a closed menu is not redrawn.
        owner.closeContainer();
        return;
      } else if (slot >= 9 && slot < 27)
        HeraldryService.choose(owner, slot - 9, rec.material(), rec.variant());
      else if (slot == 27 || slot == 29) {
        int delta = slot == 27 ? -1 : 1;
        // floorMod wraps the material in both directions. For example, material 0 minus 1 with 8
        // materials gives 7.
        HeraldryService.choose(owner, rec.selected(),
            Math.floorMod(rec.material() + delta, HeraldryCatalog.MATERIALS.size()), rec.variant());
      } else if (slot >= 32 && slot <= 34)
        HeraldryService.choose(owner, rec.selected(), rec.material(), slot - 32);
      else if (slot == 36)
        HeraldryService.followArmor(owner, pos);
      else if (slot == 40)
        HeraldryService.apply(owner, pos);
      else if (slot == 42)
        HeraldryService.clear(owner, pos);
      else if (slot == 44)
        HeraldryService.scan(owner, pos);
      else if (slot == 45)
        HeraldryService.folio(owner, pos);
    }
    // The grid is redrawn and fully resent after every click, including ignored ones. This undoes
    // any item move the client predicted.
    refresh();
    broadcastFullState();
  }
}
