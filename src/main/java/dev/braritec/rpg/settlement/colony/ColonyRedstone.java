/*
 * Keeps colony-owned thermal generators stocked with solid fuel through planned supply jobs. plan
 * scans station keys, records why a generator cannot be served under redstone_blocked, and queues
 * a supply_machine job from the depot when a generator is empty and low on burn time. reserve then
 * takes one batch of a single fuel kind from town stock as the job's cargo. deliver later moves
 * that cargo into slot 0 through a ColonyCommit transaction and sets the job to RETURN. generator
 * is the shared gate that all three call.
 */
package dev.braritec.rpg.settlement.colony;

import dev.braritec.rpg.industry.electric.ElectricBlockEntity;
import dev.braritec.rpg.industry.electric.ElectricNode;
import dev.braritec.rpg.industry.electric.ElectricService;
import dev.braritec.rpg.industry.mill.MillCatalog;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;

/** Fuel supply loop for colony thermal generators via the electric service and the depot. */
public final class ColonyRedstone {
    /**
     * Recipe name attached to every fuel supply job that plan queues.
     */
    public static final String RECIPE = "redstone_fuel";

    private ColonyRedstone() {
    }

    /**
     * Returns the block entity only when every check passes: the chunk is loaded, the position is
     * an authorised and permitted station, the block is an electric thermal generator, and its
     * node is owned by the charter's actor, enabled and granted access. Otherwise it returns null,
     * and callers skip that target. The chunk check comes first, so the block entity lookup only
     * touches loaded chunks.
     */
    private static ElectricBlockEntity generator(ServerLevel l, ColonyTown t, BlockPos pos) {
        if (!l.hasChunkAt(pos) || !ColonyExecution.authorizedStation(t, pos) || !ColonyRuntime.permitted(l, t, pos, false)
                || !(l.getBlockEntity(pos) instanceof ElectricBlockEntity be)
                || !be.kind().equals("thermal_generator")) return null;
        ElectricNode n = be.node();
        return n == null || !n.owner.equals(t.charter.actor()) || !n.enabled()
                || !ElectricService.access(l, pos, n.owner) ? null : be;
    }

    public static void plan(ServerLevel l, ColonyTown t, ColonyConfig cfg, long now) {
        // Cleared on every pass so the flag reflects only this scan.
        t.strings.remove("redstone_blocked");
        if (!ElectricService.operational()) {
            t.strings.put("redstone_blocked", "paused");
            return;
        }
        if (!t.charter.activities().contains("logistics")) {
            t.strings.put("redstone_blocked", "logistics_paused");
            return;
        }
        // Keys look like "station/" followed by a packed BlockPos long. The keys are copied to a
        // list first, because the loop adds redstone_blocked to the same map. The cap of 128
        // bounds the work per call.
        for (String key : t.strings.keySet().stream().filter(k -> k.startsWith("station/")).limit(128).toList()) {
            // substring(8) drops the 8-character "station/" prefix.
            BlockPos pos = BlockPos.of(Long.parseLong(key.substring(8)));
            ElectricBlockEntity be = generator(l, t, pos);
            if (be == null) {
                // A reason is recorded only for real thermal generators that failed the gate.
                // putIfAbsent keeps the first reason found in this pass. A missing node gives
                // "authority", another owner gives "foreign_owner", a disabled node gives
                // "paused", and any other failure gives "access_denied".
                if (l.hasChunkAt(pos) && l.getBlockEntity(pos) instanceof ElectricBlockEntity candidate
                        && candidate.kind().equals("thermal_generator")) {
                    t.strings.putIfAbsent("redstone_blocked", candidate.node() == null ? "authority"
                            : !candidate.node().owner.equals(t.charter.actor()) ? "foreign_owner"
                            : !candidate.node().enabled() ? "paused" : "access_denied");
                }
                continue;
            }
            // Refuels only when slot 0 is empty, remaining burn seconds are at or below the
            // configured reserve, and the "machine/<pos>" busy key is free. This stops a generator
            // with a pending job from being queued again.
            if (be.getItem(0).isEmpty()
                    && be.node().number("burn_seconds") <= ElectricService.config().colonyFuelReserveSeconds()
                    && !t.busy("machine/" + pos.asLong())) {
                // With no coal, charcoal or briquettes in stock, the charcoal target is raised to
                // at least 2. Merging with max never lowers a larger existing target.
                if (t.count(Items.COAL) + t.count(Items.CHARCOAL)
                        + t.count(MillCatalog.item("pressed_briquette")) == 0) {
                    t.targets.merge("minecraft:charcoal", 2, Math::max);
                    t.strings.put("redstone_blocked", "fuel_missing");
                    continue;
                }
                ColonyPlanner.enqueue(t, "supply_machine", ColonyRuntime.depot(t), pos, RECIPE,
                        "machine/" + pos.asLong(), 1, now, cfg);
            }
        }
    }

    /**
     * Fuel is chosen in the order briquette, coal, charcoal, and up to colonyFuelBatch of it is
     * taken. For example, 5 coal in stock with a batch of 8 takes all 5 coal. When nothing is
     * stocked, charcoal is picked with a count of 0, and the method returns null.
     */
    static ArrayList<ItemStack> reserve(ServerLevel l, ColonyTown t, ColonyWork w) {
        ElectricBlockEntity be = generator(l, t, w.target());
        if (be == null || !be.getItem(0).isEmpty()) return null;
        Item briquette = MillCatalog.item("pressed_briquette");
        Item fuel = t.count(briquette) > 0 ? briquette : t.count(Items.COAL) > 0 ? Items.COAL : Items.CHARCOAL;
        int count = Math.min(t.count(fuel), ElectricService.config().colonyFuelBatch());
        if (count < 1) return null;
        List<ItemStack> taken = t.take(Map.of(fuel, count));
        return taken == null ? null : new ArrayList<>(taken);
    }

    /**
     * Checks the cargo again at the target: the generator must still be empty, the total must be 1
     * to colonyFuelBatch, and every stack must match the first item and components. All changes go
     * into copies passed to ColonyCommit.begin rather than being applied here.
     */
    static boolean deliver(ServerLevel l, ColonyTown t, ColonyWork w) {
        ElectricBlockEntity be = generator(l, t, w.target());
        if (be == null || !be.getItem(0).isEmpty() || w.cargo().isEmpty()) return false;
        ItemStack first = w.cargo().getFirst();
        int count = w.cargo().stream().mapToInt(ItemStack::getCount).sum();
        if (count < 1 || count > ElectricService.config().colonyFuelBatch()
                || !be.canPlaceItem(0, first)
                || w.cargo().stream().anyMatch(s -> !ItemStack.isSameItemSameComponents(s, first))) return false;
        // Cargo split across stacks is merged into slot 0, so stacks of 3 and 2 coal become one
        // stack of 5.
        ItemStack paid = first.copyWithCount(count);
        List<ItemStack> before = ColonyCommit.contents(be);
        ArrayList<ItemStack> afterItems = new ArrayList<>(before);
        afterItems.set(0, paid.copy());
        ColonyTown after = ColonyCommit.copy(l, t);
        after.work.put(w.id(), w.cargo(List.of(), w.tool()).state("RETURN", 0));
        return ColonyCommit.begin(l, t, after, List.of(), List.of(new ColonyCommit.InventoryChange(w.target(),
                l.getBlockState(w.target()), before, List.copyOf(afterItems), be.electricId().toString())), List.of());
    }
}
