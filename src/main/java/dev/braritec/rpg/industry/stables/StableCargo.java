/*
 * Moves the horse's configured item between a player's main inventory and a chested horse's cargo,
 * and moves a whole cargo from one horse to another. Every transfer is planned on copied stacks
 * through `insert`, and a plan is written back to the real container only when it accepted items.
 * Loading and unloading apply one plan per source stack, so they may move part of the amount,
 * while `relay` writes nothing unless everything fits. Only the first `slots` cargo slots and the
 * player's slots 9 to 35 are used, never the hotbar.
 */
package dev.braritec.rpg.industry.stables;

import dev.braritec.rpg.industry.living.LivingTools;
import dev.braritec.rpg.industry.mixin.StableHorseInventoryAccess;
import dev.braritec.rpg.tutorial.ContextTutorial;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.SimpleContainer;
import net.minecraft.world.entity.animal.equine.AbstractChestedHorse;
import net.minecraft.world.entity.animal.equine.AbstractHorse;
import net.minecraft.world.item.ItemStack;

public final class StableCargo {
  public static SimpleContainer inventory(AbstractHorse h) {
    return ((StableHorseInventoryAccess) h).forest$cargo();
  }

  public static int slots(AbstractHorse h) {
    // Three rows of chest columns, capped by the container size: 5 columns gives 15 slots. A horse
    // without a chest has 0.
    return h instanceof AbstractChestedHorse c && c.hasChest()
        ? Math.min(h.getInventoryColumns() * 3, inventory(h).getContainerSize()) : 0;
  }

  public static int occupied(AbstractHorse h) {
    int count = 0;
    for (int i = 0; i < slots(h); i++) if (!inventory(h).getItem(i).isEmpty()) count++;
    return count;
  }

  public static int count(AbstractHorse h, ItemStack sample) {
    int count = 0;
    for (int i = 0; i < slots(h); i++) if (ItemStack.isSameItemSameComponents(inventory(h).getItem(i), sample)) {
      count += inventory(h).getItem(i).getCount();
    }
    return count;
  }

  private static List<ItemStack> snapshot(net.minecraft.world.Container c, int size) {
    List<ItemStack> list = new ArrayList<>();
    for (int i = 0; i < size; i++) list.add(c.getItem(i).copy());
    return list;
  }

  private static int insert(List<ItemStack> target, ItemStack source, net.minecraft.world.Container c, int offset) {
    return insert(target, source, c, offset, null);
  }

  /**
   * Fills in two passes, topping up matching stacks first and then empty slots. It updates the
   * list in place and returns how many items were not placed. offset maps a list index to its
   * container slot, and a non-null owner limits the fill to slots the player may access.
   */
  private static int insert(List<ItemStack> target, ItemStack source, net.minecraft.world.Container c,
                            int offset, ServerPlayer owner) {
    int left = source.getCount();
    for (int pass = 0; pass < 2; pass++) for (int i = 0; i < target.size() && left > 0; i++) {
      ItemStack current = target.get(i);
      if ((owner == null || LivingTools.inventoryAccess(owner, i + offset)) && c.canPlaceItem(i + offset, source)
          && (pass != 0 || !current.isEmpty()) && (pass != 1 || current.isEmpty())
          && (current.isEmpty() || ItemStack.isSameItemSameComponents(current, source))) {
        // The per-slot limit is the smaller of the item's and the container's maximum: 40 items of
        // a 64-item into a slot holding 50 adds 14 and leaves 26.
        int add = Math.min(left, Math.min(source.getMaxStackSize(), c.getMaxStackSize()) - current.getCount());
        if (add > 0) {
          target.set(i, source.copyWithCount(current.getCount() + add));
          left -= add;
        }
      }
    }
    return left;
  }

  public static int load(ServerPlayer p, AbstractHorse h) {
    StableData d = StableData.of(h);
    if (d.sample.isEmpty() || slots(h) == 0) return 0;
    var cargo = inventory(h);
    // Loads up to `stacks` full stacks in total, counting what is already carried: 2 stacks of a
    // 64-item with 100 carried gives need 28.
    int need = Math.max(0, d.stacks * d.sample.getMaxStackSize() - count(h, d.sample)), moved = 0;
    for (int i = 9; i < 36 && need > 0; i++) if (LivingTools.inventoryAccess(p, i)) {
      ItemStack stack = p.getInventory().getItem(i);
      if (ItemStack.isSameItemSameComponents(stack, d.sample)) {
        // A fresh snapshot per player stack, because the previous stack may have changed the
        // cargo.
        List<ItemStack> copy = snapshot(cargo, slots(h));
        int request = Math.min(need, stack.getCount());
        int accepted = request - insert(copy, stack.copyWithCount(request), cargo, 0);
        if (accepted != 0) {
          for (int n = 0; n < copy.size(); n++) cargo.setItem(n, copy.get(n));
          stack.shrink(accepted);
          need -= accepted;
          moved += accepted;
        }
      }
    }
    // Marked changed even when nothing moved.
    cargo.setChanged();
    p.getInventory().setChanged();
    if (moved > 0) ContextTutorial.observed(p, "transport");
    return moved;
  }

  public static int unload(ServerPlayer p, AbstractHorse h) {
    StableData d = StableData.of(h);
    // A horse with no chest needs no check here, because the loop below then runs zero times.
    if (d.sample.isEmpty()) return 0;
    int moved = 0;
    var inv = p.getInventory();
    var cargo = inventory(h);
    for (int i = 0; i < slots(h); i++) {
      ItemStack stack = cargo.getItem(i);
      if (ItemStack.isSameItemSameComponents(stack, d.sample)) {
        List<ItemStack> copy = new ArrayList<>();
        // List index n stands for inventory slot n+9, matching the offset passed to `insert`.
        for (int n = 9; n < 36; n++) copy.add(inv.getItem(n).copy());
        int accepted = stack.getCount() - insert(copy, stack, inv, 9, p);
        if (accepted != 0) {
          for (int n = 0; n < copy.size(); n++) inv.setItem(n + 9, copy.get(n));
          stack.shrink(accepted);
          moved += accepted;
        }
      }
    }
    cargo.setChanged();
    inv.setChanged();
    return moved;
  }

  /**
   * Returns false for the same horse or when any source stack doesn't fit, leaving both horses
   * untouched.
   */
  public static boolean relay(AbstractHorse from, AbstractHorse to) {
    if (from == to) return false;
    var source = inventory(from);
    var target = inventory(to);
    List<ItemStack> copy = snapshot(target, slots(to));
    for (int i = 0; i < slots(from); i++) {
      ItemStack s = source.getItem(i);
      if (!s.isEmpty() && insert(copy, s, target, 0) > 0) return false;
    }
    // Commits only after every stack fitted; the source is then cleared in full.
    for (int i = 0; i < copy.size(); i++) target.setItem(i, copy.get(i));
    for (int i = 0; i < slots(from); i++) source.setItem(i, ItemStack.EMPTY);
    source.setChanged();
    target.setChanged();
    return true;
  }

  private StableCargo() {}
}
