/*
 * Presents a mill-type machine as a 27-slot chest screen for one player. Chest slots 0, 1, 4 and 5
 * map onto the block entity's inputs and outputs; the other slots are locked display slots that
 * refresh fills, packing the machine state into a paper item in slot 9 and a recipe preview into
 * slots 10 to 12. Button presses arrive through action, which only runs when the caller echoes the
 * current ticket and that ticket is at most 600 ticks old, and every checked action issues a new
 * ticket. broadcastChanges refreshes on every fifth call and closes the screen once the owner
 * loses access.
 */
package dev.braritec.rpg.industry.mill;

import dev.braritec.rpg.industry.electric.ElectricBedrock;
import dev.braritec.rpg.industry.electric.ElectricBlockEntity;
import dev.braritec.rpg.industry.electric.ElectricNode;
import dev.braritec.rpg.industry.textile.TextileHelp;
import dev.braritec.rpg.industry.ui.ActionStatus;
import dev.braritec.rpg.industry.ui.FunctionMenus;
import dev.braritec.rpg.industry.ui.ProcessPresentation;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.SimpleContainer;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.ChestMenu;
import net.minecraft.world.inventory.ContainerInput;
import net.minecraft.world.inventory.Slot;
import net.minecraft.world.item.ItemStack;

/** Chest-styled view of a mill, spinning wheel or screw press. */
public final class MillMenu extends ChestMenu {
  /**
   * Shared machine; inUse and using compare this reference by identity to find open views of the
   * same block entity.
   */
  private final ElectricBlockEntity mill;
  /**
   * Null when the opening player is not a ServerPlayer; action then rejects every caller and
   * refresh skips the runtime fields.
   */
  private final ServerPlayer owner;
  /**
   * Counts broadcastChanges calls so refresh runs on every fifth one.
   */
  private int ticks;
  /**
   * Token the client must send back with an action; renew replaces it after each ticket check and
   * whenever it ages past 600 ticks.
   */
  private java.util.UUID ticket = java.util.UUID.randomUUID();
  /**
   * Game time when the ticket was issued; a current time earlier than this also counts as stale.
   */
  private long issued;

  public MillMenu(int id, Inventory inventory, ElectricBlockEntity be) {
    super(
        FunctionMenus.forPlayer(be.kind(), inventory.player),
        id,
        inventory,
        new SimpleContainer(27),
        3);
    mill = be;
    owner = inventory.player instanceof ServerPlayer p ? p : null;
    issued = be.getLevel().getGameTime();
    for (int i = 0; i < 27; i++) {
      int index = i;
      // Slots 0 and 1 are inputs and 4 and 5 outputs on the block entity; every other index points
      // at the display container.
      boolean real = i == 0 || i == 1 || i == 4 || i == 5;
      Slot slot = real ? new Slot(be, i, 0, 0) {
        // this.index is the Slot field assigned below, not the loop variable, so only inputs 0 and
        // 1 accept items and outputs can only be taken.
        @Override public boolean mayPlace(ItemStack s) { return this.index < 2 && be.canPlaceItem(this.index, s); }
      } : new Slot(getContainer(), i, 0, 0) {
        @Override public boolean mayPlace(ItemStack s) { return false; }
        @Override public boolean mayPickup(Player p) { return false; }
      };
      // Must be set before mayPlace is called, since the anonymous real slot reads index.
      slot.index = i;
      // Replaces only the 27 chest slots; the player inventory slots from index 27 on stay as
      // ChestMenu built them.
      slots.set(i, slot);
    }
    // Fills slot 9 and the preview before the first sync.
    refresh();
  }

  /**
   * True if a bridged session holds the machine or any online player has a MillMenu over this same
   * block entity open.
   */
  public static boolean inUse(ElectricBlockEntity be) {
    return ElectricBedrock.inUse(be)
        || (be.getLevel() != null && be.getLevel().getServer() != null
            && be.getLevel().getServer().getPlayerList().getPlayers().stream().anyMatch(
                p -> p.containerMenu instanceof MillMenu m && m.mill == be));
  }

  public static boolean using(ElectricBlockEntity be, ServerPlayer player) {
    return (player.containerMenu instanceof MillMenu m && m.mill == be)
        || (FunctionMenus.bridged(player) && ElectricBedrock.inUse(player, be));
  }

  @Override public void removed(Player player) {
    // Closing cancels the player's pending work with false, while the cancel button passes true.
    if (player instanceof ServerPlayer sp) MillRuntime.cancel(mill, sp, false);
    super.removed(player);
  }
  public java.util.UUID ticket() { return ticket; }
  private void renew() { ticket = java.util.UUID.randomUUID(); issued = mill.getLevel().getGameTime(); }
  private void changed(ServerPlayer player) {
    new ActionStatus(ActionStatus.Category.INTERVENTION, "changed", ProcessPresentation.text("mill_view_changed"))
        .notice(player, "mill_view");
  }
  public void action(ServerPlayer player, java.util.UUID expected, int action) {
    // Rejects anyone but the opening player or a player who lost access, showing the runtime's
    // reason or the generic context text.
    if (player != owner || !stillValid(player)) {
      player.sendOverlayMessage(MillRuntime.text(java.util.Objects.requireNonNullElse(MillRuntime.reason(mill, player), "context")));
      return;
    }
    long now = mill.getLevel().getGameTime();
    // Actions must carry the current ticket, issued within the last 600 ticks.
    if (!ticket.equals(expected) || now < issued || now - issued > 600L) {
      // A mismatched or stale ticket means the client acted on an older view: notify, issue a new
      // ticket and resend full state without acting.
      changed(player);
      renew();
      refresh();
      broadcastFullState();
      return;
    }
    // Renewing before dispatch makes a replay of the same ticket fail the check above.
    renew();
    // Action codes: 0 starts manual work, 1 cancels a batch the player owns, 2 disables and 3
    // enables the node; any other code only resyncs.
    if (action == 0) MillRuntime.manual(mill, player);
    else if (action == 1) {
      if (MillRuntime.ownsBatch(mill, player)) MillRuntime.cancel(mill, player, true);
      else changed(player);
    } else if (action == 2 || action == 3) {
      ElectricNode node = mill.node();
      if (node != null) {
        int value = action == 2 ? 1 : 0;
        // Writes the flag and marks the block entity dirty only when the value actually changes.
        if (node.number("disabled") != value) {
          node.number("disabled", value);
          mill.setChanged();
        }
      }
    }
    refresh();
    broadcastFullState();
  }
  /**
   * Does nothing while the block entity has no node; numbers fall back to MillConfig.DEFAULT, but
   * a missing config still yields settings_paused.
   */
  private void refresh() {
    ElectricNode n = mill.node();
    if (n == null) return;
    CompoundTag tag = new CompoundTag();
    var configured = MillConfig.get(mill.getLevel().getServer());
    MillConfig cfg = configured.orElse(MillConfig.DEFAULT);
    long now = mill.getLevel().getGameTime();
    // Ages out the ticket so the snapshot never carries one that action would reject.
    if (now < issued || now - issued > 600L) renew();
    tag.putString("ticket", ticket.toString());
    var recipe = MillRecipes.select(mill);
    // With no matching recipe the millstone labels flour, switching to dough once flour sits in
    // input 0 or dough in output 4.
    String id = recipe == null ? (!mill.getItem(0).is(MillCatalog.item("flour")) && !mill.getItem(4).is(MillCatalog.item("dough")) ? "flour" : "dough") : recipe.id();
    boolean output = !mill.getItem(4).isEmpty() || !mill.getItem(5).isEmpty();
    String state;
    // States are tried in priority order: config off, node disabled by button or by signal, no
    // recipe, full output, timer still running, then result ready or drive missing.
    if (configured.filter(MillConfig::enabled).isEmpty() || !MillRecipes.available(mill)) state = "settings_paused";
    else if (!n.enabled()) state = n.number("disabled") != 0 ? "paused" : "signal_paused";
    else if (recipe == null) state = output ? "result_ready" : MillRecipes.blocked(mill);
    else if (!MillRecipes.fits(mill, recipe)) state = "output_full";
    else if (n.number("mill_next") > mill.getLevel().getGameTime()) state = n.number("mill_manual") > 0 ? "manual_work" : "working";
    else state = output ? "result_ready" : "drive_missing";
    // Screw press and spinning wheel relabel the recipe; every yarn_ recipe collapses to the
    // single label yarn.
    if (mill.kind().equals("screw_press")) id = recipe == null ? "briquette" : recipe.id();
    if (mill.kind().equals("spinning_wheel")) id = recipe == null ? (!mill.getItem(0).is(MillCatalog.item("spindle_yarn")) && !mill.getItem(4).is(MillCatalog.item("woven_fabric")) ? "yarn" : "woven_fabric") : recipe.id().startsWith("yarn_") ? "yarn" : recipe.id();
    // On the server with a known owner, the runtime's per-player reason replaces the state
    // computed above, and ready_manual is used when it reports none.
    if (mill.getLevel().getServer() != null && owner != null) {
      String blocked = MillRuntime.reason(mill, owner);
      if (blocked != null) state = blocked;
      else state = "ready_manual";
      tag.putString("drive_state", MillRuntime.driveReason(mill));
      tag.putBoolean("own_batch", MillRuntime.ownsBatch(mill, owner));
      tag.putBoolean("creative", owner.isCreative());
    }
    tag.putInt("step_ticks", cfg.stepTicks());
    tag.putString("machine", mill.kind());
    tag.putString("recipe", id);
    tag.putString("state", state);
    tag.putLong("progress", n.number("mill_progress"));
    tag.putInt("steps", cfg.steps());
    tag.putInt("effort", cfg.manualEffort());
    tag.putInt("cost", cfg.driveCost());
    tag.putLong("reserve", n.number("reserve"));
    tag.putBoolean("enabled", n.number("disabled") == 0);
    var preview = recipe;
    var choices = MillRecipes.all(mill.getLevel().getServer(), mill.kind());
    // Without a matching recipe, preview the first option whose main input is in slot 0 or whose
    // id equals the label, else the first option.
    if (preview == null && !choices.isEmpty()) {
      preview = choices.getFirst();
      for (var option : choices)
        if (mill.getItem(0).is(option.first()) || option.id().equals(id)) { preview = option; break; }
    }
    // Slots 10, 11 and 12 show main input, product and optional second input of the previewed
    // recipe.
    getContainer().setItem(10, preview == null ? ItemStack.EMPTY : new ItemStack(preview.first(), preview.count()));
    getContainer().setItem(11, preview == null ? ItemStack.EMPTY : preview.product());
    getContainer().setItem(12, preview == null || preview.secondCount() == 0 ? ItemStack.EMPTY : new ItemStack(preview.second(), preview.secondCount()));
    if (preview != null) {
      // Lots are whole batches: 7 wheat against a count of 3 gives 2 input lots; 60 items in slot
      // 4 with stack limit 64 and yield 3 gives (64-60)/3 = 1 output lot, so ready_lots is 1.
      int inputLots = inputLots(mill.getItem(0), preview.first(), preview.count());
      if (preview.secondCount() > 0) inputLots = Math.min(inputLots, inputLots(mill.getItem(1), preview.second(), preview.secondCount()));
      else if (!mill.getItem(1).isEmpty()) inputLots = 0;
      int outputLots = Math.min(outputLots(mill.getItem(4), preview.product()), outputLots(mill.getItem(5), preview.container()));
      tag.putInt("input_lots", inputLots);
      tag.putInt("output_lots", outputLots);
      tag.putInt("ready_lots", Math.min(inputLots, outputLots));
      tag.putString("paid_recipe", n.string("mill_recipe"));
      tag.putLong("paid_progress", n.number("mill_progress"));
      // Replaces the raw progress written earlier: it counts only when the preview is the recipe
      // already paid for, else 0.
      tag.putLong("progress", preview.id().equals(n.string("mill_recipe")) ? n.number("mill_progress") : 0L);
      tag.putBoolean("preview_observed", true);
    }
    if (preview != null && owner != null && stillValid(owner)) {
      tag.putBoolean("inputs_observed", true);
      ItemStack[] required = {new ItemStack(preview.first(), preview.count()),
          preview.secondCount() == 0 ? ItemStack.EMPTY : new ItemStack(preview.second(), preview.secondCount())};
      for (int input = 0; input < 2; input++) {
        ItemStack need = required[input], present = mill.getItem(input);
        tag.putInt("required_" + input, need.getCount());
        // Available is 0 when the slot holds a different item or the recipe has no such input.
        tag.putInt("available_" + input, need.isEmpty() || !present.is(need.getItem()) ? 0 : present.getCount());
        tag.putString("input_name_" + input, need.isEmpty() ? "" : net.minecraft.core.registries.BuiltInRegistries.ITEM.getKey(need.getItem()).toString());
      }
    }
    // Only screw presses add fuel_seconds, and only while a press config exists.
    if (mill.kind().equals("screw_press"))
      PressConfig.get(mill.getLevel().getServer()).ifPresent(press -> tag.putInt("fuel_seconds", press.thermalSeconds()));
    // Slot 9 carries the view state as custom data on a paper item.
    ItemStack snapshot = new ItemStack(net.minecraft.world.item.Items.PAPER);
    snapshot.set(net.minecraft.core.component.DataComponents.CUSTOM_DATA, net.minecraft.world.item.component.CustomData.of(tag));
    getContainer().setItem(9, snapshot);
  }

  private static int inputLots(ItemStack present, net.minecraft.world.item.Item item, int count) {
    // A count of 0 or less means no such input and returns MAX_VALUE so Math.min ignores it;
    // stacks with a component patch give 0.
    return count <= 0 ? Integer.MAX_VALUE : present.is(item) && present.getComponentsPatch().isEmpty() ? present.getCount() / count : 0;
  }

  private static int outputLots(ItemStack present, ItemStack product) {
    if (product.isEmpty()) return Integer.MAX_VALUE;
    if (!present.isEmpty() && !ItemStack.isSameItemSameComponents(present, product)) return 0;
    // Free room in the stack divided by batch size, floored; Math.max keeps an overfilled slot at
    // 0 instead of negative.
    return Math.max(0, product.getMaxStackSize() - present.getCount()) / product.getCount();
  }

  @Override public boolean stillValid(Player p) { return MillRuntime.access(mill, p); }
  @Override public void broadcastChanges() {
    // Closes the owner's screen as soon as access fails, skipping the sync.
    if (owner != null && !stillValid(owner)) {
      owner.closeContainer();
      return;
    }
    // Rebuilds the snapshot on every fifth call only.
    if (++ticks % 5 == 0) refresh();
    super.broadcastChanges();
  }
  @Override public void clicked(int index, int button, ContainerInput input, Player p) {
    if (!stillValid(p)) {
      if (p instanceof ServerPlayer sp) sp.sendOverlayMessage(MillRuntime.text(
          java.util.Objects.requireNonNullElse(MillRuntime.reason(mill, sp), "context")));
      return;
    }
    // Display slots 9 to 26 never move items; a plain left-click on 18 or 19 only shows the
    // changed notice, 20 sends the machine's help document, 26 closes, and the rest resync.
    if (index >= 9 && index < 27) {
      if (input == ContainerInput.PICKUP && button == 0 && p instanceof ServerPlayer player) {
        if (index == 18 || index == 19) changed(player);
        else { if (index == 20) player.sendSystemMessage(mill.kind().equals("screw_press") ? PressHelp.document(player) : mill.kind().equals("spinning_wheel") ? TextileHelp.document(player) : MillRuntime.text("guide")); else if (index == 26) { player.closeContainer(); return; } refresh(); broadcastFullState(); }
      }
      return;
    }
    // Player inventory slots start at 27; getContainerSlot gives the inventory index that
    // LivingTools checks.
    if (index >= 27 && index < slots.size() && p instanceof ServerPlayer player && !dev.braritec.rpg.industry.living.LivingTools
        .inventoryAccess(player, slots.get(index).getContainerSlot())) return;
    super.clicked(index, button, input, p);
  }
  @Override public ItemStack quickMoveStack(Player p, int index) {
    // Shift-clicks on display slots or out-of-range indices move nothing.
    if (!stillValid(p) || index < 0 || index >= slots.size() || index >= 9 && index < 27) return ItemStack.EMPTY;
    Slot slot = slots.get(index);
    if (!slot.hasItem()) return ItemStack.EMPTY;
    if (index >= 27 && p instanceof ServerPlayer player && !dev.braritec.rpg.industry.living.LivingTools
        .inventoryAccess(player, slot.getContainerSlot())) return ItemStack.EMPTY;
    ItemStack stack = slot.getItem(), original = stack.copy();
    // Machine slots empty into the player inventory, slots 27 to 62, filling from the end first.
    if (index < 9) { if (!moveItemStackTo(stack, 27, 63, true)) return ItemStack.EMPTY; }
    else {
      // An item from the inventory goes to input 0 if some recipe uses it as main input, else
      // input 1; accepts uses the default lists, not the server config.
      int target = MillRecipes.accepts(mill.kind(), 0, stack) ? 0 : MillRecipes.accepts(mill.kind(), 1, stack) ? 1 : -1;
      if (target < 0 || !moveItemStackTo(stack, target, target + 1, false)) return ItemStack.EMPTY;
    }
    if (stack.isEmpty()) slot.setByPlayer(ItemStack.EMPTY);
    else slot.setChanged();
    // onTake receives only the moved amount: the original count minus what remains in the source.
    slot.onTake(p, original.copyWithCount(original.getCount() - stack.getCount()));
    return original;
  }
}
