/*
 * Keeps colony-owned rune turrets stocked with ammunition taken from the town's stores. plan scans
 * up to 128 "station/" entries and enqueues one "supply_machine" job for each valid turret below
 * the configured magazine target. reserve later pulls matching items out of the stores into the
 * job's cargo. perform merges that cargo into turret slots 1–8 and hands the result to
 * ColonyCommit. Every step re-checks the position through turret(), because the block can change
 * between planning, reserving and delivery. demand and stock report the remaining town-wide
 * shortfall.
 */
package dev.braritec.rpg.settlement.colony;

import dev.braritec.rpg.industry.electric.ElectricBlockEntity;
import dev.braritec.rpg.industry.electric.ElectricService;
import dev.braritec.rpg.industry.turret.TurretAmmunition;
import dev.braritec.rpg.industry.turret.TurretForms;
import dev.braritec.rpg.industry.turret.TurretMenu;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.item.ItemStack;

public final class ColonyTurrets {
  public static final String RECIPE = "turret_supply";
  public static boolean handles(String recipe) { return recipe.equals(RECIPE); }

  /**
   * Returns the block entity only when every gate holds, and null otherwise; all callers treat
   * null as skip or fail. hasChunkAt is evaluated first, so the later lookups only run on loaded
   * positions. A turret in the middle of a transfer is also rejected.
   */
  private static ElectricBlockEntity turret(ServerLevel level, ColonyTown town, BlockPos p) {
    return level.hasChunkAt(p) && ColonyExecution.authorizedStation(town, p) && ColonyRuntime.permitted(level, town, p, false)
        && level.getBlockEntity(p) instanceof ElectricBlockEntity be && be.kind().equals("rune_turret")
        && be.node() != null && be.node().owner.equals(town.charter.actor()) && ElectricService.access(level, p, town.charter.actor())
        && !be.transferring() ? be : null;
  }

  /**
   * Sums every accepted ammunition stack in non-retired stores, with mixed kinds counted together;
   * for example, stacks of 10 and 6 give 16.
   */
  public static int stock(ColonyTown town) {
    int count = 0;
    for (ColonyStore store : town.stores.values()) if (!store.retired) for (ItemStack stack : store.items)
      if (TurretAmmunition.accepts(stack)) count += stack.getCount();
    return count;
  }

  /**
   * Counts only slots 1 through 8, the same range perform fills, so slot 0 never counts toward the
   * magazine.
   */
  public static int count(ElectricBlockEntity be) {
    int total = 0;
    for (int i = 1; i < 9; i++) if (TurretAmmunition.accepts(be.getItem(i))) total += be.getItem(i).getCount();
    return total;
  }

  /**
   * Adds each valid turret's shortfall below the target, floored at zero, then subtracts what the
   * stores already hold. For example, with a target of 64 and turrets holding 40 and 70, the need
   * is 24 + 0 = 24; with 10 in stock, demand is 14.
   */
  public static int demand(ServerLevel level, ColonyTown town) {
    var cfg = dev.braritec.rpg.industry.turret.TurretConfig.get(level.getServer()).orElse(null);
    if (cfg == null || !cfg.enabled()) return 0;
    int need = 0;
    // Keys are "station/" followed by a packed BlockPos long, and substring(8) strips that
    // 8-character prefix. A key whose suffix is not a number makes parseLong throw. toList
    // snapshots at most 128 keys before any lookup runs.
    for (String key : town.strings.keySet().stream().filter(s -> s.startsWith("station/")).limit(128).toList()) {
      ElectricBlockEntity be = turret(level, town, BlockPos.of(Long.parseLong(key.substring(8))));
      if (be != null) need += Math.max(0, cfg.magazineTarget() - count(be));
    }
    return Math.max(0, need - stock(town));
  }

  /**
   * The menu test compares by identity, so a delivery is held back while any online player has
   * this exact turret's menu open.
   */
  private static boolean inUse(ServerLevel level, ElectricBlockEntity be) {
    return TurretForms.inUse(be) || level.getServer().getPlayerList().getPlayers().stream().anyMatch(p ->
        p.containerMenu instanceof TurretMenu menu && menu.block() == be);
  }

  public static void plan(ServerLevel level, ColonyTown town, ColonyConfig cfg, long now) {
    var config = dev.braritec.rpg.industry.turret.TurretConfig.get(level.getServer()).orElse(null);
    if (config == null || !config.enabled() || !town.charter.activities().contains("logistics")) return;
    // The blocked flag is cleared at the start of each pass, so it only reflects turrets seen in
    // the current pass.
    town.strings.remove("turret_supply_blocked");
    for (String key : town.strings.keySet().stream().filter(s -> s.startsWith("station/")).limit(128).toList()) {
      BlockPos p = BlockPos.of(Long.parseLong(key.substring(8)));
      ElectricBlockEntity be = turret(level, town, p);
      // busy on "machine/<pos>" uses the same key that enqueue receives below, which keeps at most
      // one supply job per turret.
      if (be == null || count(be) >= config.magazineTarget() || inUse(level, be)
          || town.busy("machine/" + p.asLong())) continue;
      // With empty stores the flag is set and scanning continues, so every later unserved turret
      // in this pass is skipped the same way.
      if (stock(town) == 0) { town.strings.put("turret_supply_blocked", "potion"); continue; }
      ColonyPlanner.enqueue(town, "supply_machine", ColonyRuntime.depot(town), p, RECIPE,
          "machine/" + p.asLong(), 3, now, cfg);
    }
  }

  /**
   * Items are removed from the store stacks by shrink at reservation time and copied into the
   * cargo. For example, with a target of 64, a turret holding 40 and stores of 10 and 30, it takes
   * 10 and then 14. It returns null when the turret is invalid, the config is missing, the turret
   * is already full, or nothing matched.
   */
  static java.util.ArrayList<ItemStack> reserve(ServerLevel level, ColonyTown town, ColonyWork work) {
    ElectricBlockEntity be = turret(level, town, work.target());
    var config = dev.braritec.rpg.industry.turret.TurretConfig.get(level.getServer()).orElse(null);
    if (be == null || config == null) return null;
    int left = Math.max(0, config.magazineTarget() - count(be));
    if (left == 0) return null;
    var cargo = new java.util.ArrayList<ItemStack>();
    for (ColonyStore store : town.stores.values()) if (!store.retired) for (ItemStack stack : store.items) {
      if (left <= 0 || !TurretAmmunition.accepts(stack)) continue;
      int n = Math.min(left, stack.getCount());
      cargo.add(stack.copyWithCount(n)); stack.shrink(n); left -= n;
    }
    return cargo.isEmpty() ? null : cargo;
  }

  static boolean perform(ServerLevel level, ColonyTown town, ColonyWork work) {
    ElectricBlockEntity be = turret(level, town, work.target());
    if (be == null) return false;
    // While the turret is in use, the job drops back to WORK with progress 0 and reports success,
    // so it is retried later instead of failing.
    if (inUse(level, be)) { town.work.put(work.id(), work.state("WORK", 0)); return true; }
    // The merge runs on deep copies, leaving the live inventory untouched; before and after both
    // go to ColonyCommit.
    java.util.List<ItemStack> before = ColonyCommit.contents(be);
    java.util.List<ItemStack> after = new java.util.ArrayList<>();
    for (ItemStack stack : before) after.add(stack.copy());
    var left = new java.util.ArrayList<ItemStack>();
    boolean changed = false;
    for (ItemStack actual : work.cargo()) {
      // A single non-ammunition stack in the cargo fails the whole delivery before anything is
      // changed.
      if (!TurretAmmunition.accepts(actual)) return false;
      ItemStack remaining = actual.copy();
      // Empty slots take up to the stack's max size, and matching slots are topped up. For
      // example, 20 items arriving at a slot holding 60 of 64 put 4 there and the remaining 16
      // into the next empty slot.
      for (int i = 1; i < 9 && !remaining.isEmpty(); i++) {
        ItemStack target = after.get(i);
        if (target.isEmpty()) {
          int n = Math.min(remaining.getCount(), remaining.getMaxStackSize());
          after.set(i, remaining.copyWithCount(n)); remaining.shrink(n); changed = true;
        } else if (ItemStack.isSameItemSameComponents(target, remaining)) {
          int n = Math.min(remaining.getCount(), Math.max(0, target.getMaxStackSize() - target.getCount()));
          if (n > 0) { target.grow(n); remaining.shrink(n); changed = true; }
        }
      }
      // Whatever did not fit stays as cargo for the return trip.
      if (!remaining.isEmpty()) left.add(remaining);
    }
    // When nothing fit, the job goes to RETURN without a commit and keeps its full cargo.
    if (!changed) { town.work.put(work.id(), work.state("RETURN", 0)); return true; }
    // The new job state is written to a town copy and passed to ColonyCommit.begin together with
    // the inventory change, so the town record and the turret contents are submitted as one
    // change.
    ColonyTown copy = ColonyCommit.copy(level, town);
    copy.work.put(work.id(), work.cargo(java.util.List.copyOf(left), work.tool()).state("RETURN", 0));
    return ColonyCommit.begin(level, town, copy, java.util.List.of(),
        java.util.List.of(new ColonyCommit.InventoryChange(work.target(), level.getBlockState(work.target()), before, after,
            be.electricId().toString())), java.util.List.of());
  }

  private ColonyTurrets() {}
}
