/*
 * Keeps colony-owned catapult stations stocked from the town's stores. Stations come from the
 * "station/<packed pos>" keys in town.strings and are re-validated by station() at each use.
 * demand() measures how far each magazine falls below magazineTarget. plan() cancels stale jobs
 * and enqueues "catapult_supply/<payload>" jobs. reserve() takes the items out of stores into
 * cargo, and perform() merges the cargo into the station's first nine slots through a ColonyCommit
 * transaction.
 */
package dev.braritec.rpg.settlement.colony;

import dev.braritec.rpg.industry.electric.ElectricBlockEntity;
import dev.braritec.rpg.industry.electric.ElectricService;
import dev.braritec.rpg.industry.siege.catapult.CatapultConfig;
import dev.braritec.rpg.industry.siege.catapult.CatapultForms;
import dev.braritec.rpg.industry.siege.catapult.CatapultMenu;
import dev.braritec.rpg.industry.siege.catapult.CatapultPayload;
import dev.braritec.rpg.industry.siege.catapult.CatapultRuntime;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.item.ItemStack;

public final class ColonyCatapults {
    public static final String RECIPE = "catapult_supply";

    public static boolean handles(final String recipe) {
        // Matches the bare recipe and any "catapult_supply/..." variant, but not something like
        // "catapult_supplyx".
        return RECIPE.equals(recipe) || recipe.startsWith(RECIPE + '/');
    }

    private static CatapultPayload payload(final String recipe) {
        // The bare recipe means bread. Otherwise the text after "catapult_supply/" (16 characters)
        // names the payload.
        return recipe.equals(RECIPE) ? CatapultPayload.BREAD : CatapultPayload.from(recipe.substring(RECIPE.length() + 1));
    }

    private static ElectricBlockEntity station(final ServerLevel level, final ColonyTown town, final BlockPos pos) {
        // Returns the block only when every check passes. Chunk loading is tested first, so later
        // checks run only on loaded positions. The station's node must belong to the charter's
        // owner, and the block must not be mid-transfer.
        return level.hasChunkAt(pos) && ColonyExecution.authorizedStation(town, pos)
                && ColonyRuntime.permitted(level, town, pos, false)
                && level.getBlockEntity(pos) instanceof final ElectricBlockEntity block
                && block.kind().equals("support_catapult") && block.node() != null
                && block.node().owner.equals(town.charter.actor())
                && ElectricService.access(level, pos, town.charter.actor()) && !block.transferring() ? block : null;
    }

    private static List<BlockPos> stations(final ColonyTown town) {
        // At most 128 stations are considered. The suffix after "station/" (8 characters) is
        // parsed as a packed BlockPos long and throws if it is not numeric.
        return town.strings.keySet().stream().filter(key -> key.startsWith("station/")).limit(128)
                .map(key -> BlockPos.of(Long.parseLong(key.substring(8)))).toList();
    }

    private static boolean inUse(final ServerLevel level, final ElectricBlockEntity block) {
        // A station counts as busy while its form is in use or any online player has this exact
        // block open in a CatapultMenu.
        return CatapultForms.inUse(block) || level.getServer().getPlayerList().getPlayers().stream()
                .anyMatch(player -> player.containerMenu instanceof CatapultMenu menu && menu.block() == block);
    }

    public static int demand(final ServerLevel level, final ColonyTown town) {
        int total = 0;
        for (final CatapultPayload payload : CatapultPayload.values()) total += demand(level, town, payload);
        // The sum over all payloads is capped at 64, matching the per-payload cap.
        return Math.min(64, total);
    }

    public static int stock(final ColonyTown town, final CatapultPayload payload) {
        int count = 0;
        // Retired stores are skipped, so their items never count as stock.
        for (final ColonyStore store : town.stores.values()) if (!store.retired) {
            for (final ItemStack stack : store.items) if (payload.accepts(stack)) count += stack.getCount();
        }
        return count;
    }

    public static int demand(final ServerLevel level, final ColonyTown town, final CatapultPayload payload) {
        final CatapultConfig config = CatapultRuntime.config(level);
        if (config == null || !town.charter.activities().contains("logistics")) return 0;
        int total = 0;
        for (final BlockPos pos : stations(town)) {
            final ElectricBlockEntity block = station(level, town, pos);
            if (block != null && CatapultPayload.selected(block.node()) == payload) {
                // The shortfall is never negative. For example, with a target of 32, stations
                // holding 10 and 30 add 22 and 2, giving 24.
                total += Math.max(0, config.magazineTarget() - CatapultRuntime.count(block.node()));
            }
        }
        // Items already carried by live catapult jobs are subtracted so they are not requested
        // twice. Continuing the example, 5 carried leaves 19, then the result is clamped to 0..64.
        final int carried = town.live().stream().filter(work -> handles(work.recipe())).flatMap(work -> work.cargo().stream())
                .filter(payload::accepts).mapToInt(ItemStack::getCount).sum();
        return Math.min(64, Math.max(0, total - carried));
    }

    public static Component diagnostic(final ServerLevel level, final ColonyTown town) {
        final CatapultConfig settings = CatapultRuntime.config(level);
        if (town == null || settings == null) return CatapultRuntime.text("colony_ready");
        final int needed = demand(level, town);
        if (needed == 0) return CatapultRuntime.text("colony_ready");
        // Messages are tried in order: a courier is due if any needed payload has stock above its
        // reserve (bread keeps foodReserve). Otherwise the first needed non-bread payload is
        // reported as brewing. Otherwise ammunition is missing.
        for (final CatapultPayload payload : CatapultPayload.values()) {
            if (demand(level, town, payload) > 0 && stock(town, payload) > (payload == CatapultPayload.BREAD ? settings.foodReserve() : 0)) {
                return CatapultRuntime.text("colony_courier");
            }
        }
        for (final CatapultPayload payload : CatapultPayload.values()) {
            if (payload != CatapultPayload.BREAD && demand(level, town, payload) > 0) {
                return CatapultRuntime.text("colony_brewing", CatapultRuntime.text("payload_" + payload.id()));
            }
        }
        return CatapultRuntime.text("colony_missing", settings.foodReserve());
    }

    public static void plan(final ServerLevel level, final ColonyTown town, final ColonyConfig config, final long now) {
        // Cleared first so the flag only reflects this pass. When several stations are blocked,
        // the last one sets the reason.
        town.strings.remove("catapult_supply_blocked");
        final CatapultConfig settings = CatapultRuntime.config(level);
        if (settings == null || !town.charter.activities().contains("logistics")) return;
        // Walks a copy, so the writes to town.work inside the loop cannot disturb it. Only jobs
        // with no worker and no cargo yet are cancelled: when the station vanished, its selected
        // payload changed, or its magazine is already full.
        for (final ColonyWork work : List.copyOf(town.live())) if (handles(work.recipe())) {
            if (!work.worker().isEmpty() || !work.cargo().isEmpty()) continue;
            final ElectricBlockEntity block = station(level, town, work.target());
            if (block == null || payload(work.recipe()) != CatapultPayload.selected(block.node())
                    || CatapultRuntime.count(block.node()) >= settings.magazineTarget()) {
                town.work.put(work.id(), work.state("CANCELLED", 0));
            }
        }
        for (final BlockPos pos : stations(town)) {
            final ElectricBlockEntity block = station(level, town, pos);
            if (block == null || inUse(level, block) || CatapultRuntime.count(block.node()) >= settings.magazineTarget()
                    || town.busy("machine/" + pos.asLong())) continue;
            final CatapultPayload payload = CatapultPayload.selected(block.node());
            // Bread keeps foodReserve in store. For example, with a reserve of 16, a stock of 16
            // blocks the station and a stock of 17 enqueues a job.
            if (stock(town, payload) <= (payload == CatapultPayload.BREAD ? settings.foodReserve() : 0)) {
                town.strings.put("catapult_supply_blocked", payload == CatapultPayload.BREAD
                        ? "ammunition_missing" : "brewing_" + payload.id());
                continue;
            }
            ColonyPlanner.enqueue(town, "supply_machine", ColonyRuntime.depot(town), pos, RECIPE + '/' + payload.id(),
                    "machine/" + pos.asLong(), 3, now, config);
        }
    }

    static ArrayList<ItemStack> reserve(final ServerLevel level, final ColonyTown town, final ColonyWork work) {
        final ElectricBlockEntity block = station(level, town, work.target());
        final CatapultConfig config = CatapultRuntime.config(level);
        if (block == null || config == null) return null;
        final CatapultPayload payload = payload(work.recipe());
        if (payload != CatapultPayload.selected(block.node())) return null;
        // Takes whichever is smaller, the spare stock or the magazine gap. For example, a stock of
        // 40 with a reserve of 16, a target of 32 and a count of 20 gives min(24, 12) = 12.
        int amount = Math.min(Math.max(0, stock(town, payload) - (payload == CatapultPayload.BREAD ? config.foodReserve() : 0)),
                Math.max(0, config.magazineTarget() - CatapultRuntime.count(block.node())));
        if (amount < 1) return null;
        final ArrayList<ItemStack> cargo = new ArrayList<>();
        for (final ColonyStore store : town.stores.values()) if (!store.retired) {
            // Stacks in the stores are shrunk in place, in store iteration order, so the items
            // move from the stores into the returned cargo.
            for (final ItemStack stack : store.items) if (amount > 0 && payload.accepts(stack)) {
                final int count = Math.min(amount, stack.getCount());
                cargo.add(stack.copyWithCount(count));
                stack.shrink(count);
                amount -= count;
            }
        }
        return cargo.isEmpty() ? null : cargo;
    }

    static boolean perform(final ServerLevel level, final ColonyTown town, final ColonyWork work) {
        final ElectricBlockEntity block = station(level, town, work.target());
        final CatapultConfig config = CatapultRuntime.config(level);
        if (block == null || config == null) return false;
        // While someone is using the station, the job goes back to WORK and reports success.
        if (inUse(level, block)) {
            town.work.put(work.id(), work.state("WORK", 0));
            return true;
        }
        final CatapultPayload payload = payload(work.recipe());
        if (payload != CatapultPayload.selected(block.node())) {
            town.work.put(work.id(), work.state("RETURN", 0));
            return true;
        }
        // before is kept untouched for the commit record, and after holds deep copies that the
        // loop edits.
        final List<ItemStack> before = ColonyCommit.contents(block);
        final ArrayList<ItemStack> after = new ArrayList<>();
        before.forEach(stack -> after.add(stack.copy()));
        final ArrayList<ItemStack> left = new ArrayList<>();
        int budget = Math.max(0, config.magazineTarget() - CatapultRuntime.count(block.node()));
        boolean changed = false;
        for (final ItemStack carried : work.cargo()) {
            // Any cargo item that this payload does not accept aborts the whole delivery with
            // false.
            if (!payload.accepts(carried)) return false;
            final ItemStack remaining = carried.copy();
            // Fills the first nine slots, merging into matching stacks or empty slots, limited by
            // budget. For example, with a budget of 12 and 20 bread carried, a slot at 60/64 takes
            // 4 and an empty slot takes 8, and 8 come back as leftovers.
            for (int i = 0; i < 9 && budget > 0 && !remaining.isEmpty(); i++) {
                final ItemStack destination = after.get(i);
                if (!destination.isEmpty() && !ItemStack.isSameItemSameComponents(destination, remaining)) continue;
                final int moved = Math.min(budget, Math.min(remaining.getCount(), destination.isEmpty()
                        ? remaining.getMaxStackSize() : destination.getMaxStackSize() - destination.getCount()));
                if (moved <= 0) continue;
                if (destination.isEmpty()) after.set(i, remaining.copyWithCount(moved)); else destination.grow(moved);
                remaining.shrink(moved);
                budget -= moved;
                changed = true;
            }
            if (!remaining.isEmpty()) left.add(remaining);
        }
        // Nothing fitted, so the job just returns with its full cargo.
        if (!changed) {
            town.work.put(work.id(), work.state("RETURN", 0));
            return true;
        }
        // Works on a copy of the town: the job keeps only the leftovers and moves to RETURN. The
        // block's inventory change and the new town state are handed together to
        // ColonyCommit.begin, whose result is returned.
        final ColonyTown next = ColonyCommit.copy(level, town);
        next.work.put(work.id(), work.cargo(List.copyOf(left), work.tool()).state("RETURN", 0));
        return ColonyCommit.begin(level, town, next, List.of(), List.of(new ColonyCommit.InventoryChange(work.target(),
                level.getBlockState(work.target()), before, after, block.electricId().toString())), List.of());
    }

    private ColonyCatapults() {
    }
}
