/*
 * Handles colony woodworking. trunk and rooted decide whether a position is the base of a fellable
 * tree. fell turns that trunk and nearby leaves into block changes plus a cargo of drops, and
 * records the tree's sapling in the committed town copy. plan queues replant jobs on a grid around
 * the town centre, and only while logs are short and saplings are stocked. Block removals are not
 * applied here; they are handed to ColonyCommit.begin.
 */
package dev.braritec.rpg.settlement.colony;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.tags.BlockTags;
import net.minecraft.tags.ItemTags;
import net.minecraft.world.entity.npc.villager.Villager;
import net.minecraft.world.item.BlockItem;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.levelgen.Heightmap;

/** Fells rooted trunks with their leaves and plans sapling replanting from communal stores. */
public final class ColonyForestry {
    private ColonyForestry() {}

    /**
     * A tree counts as rooted only when the block under the base is one of the listed soils, so
     * log columns resting on planks or stone are not felled.
     */
    public static boolean rooted(ServerLevel l, BlockPos p) {
        BlockState soil = l.getBlockState(p.below());
        return soil.is(Blocks.DIRT) || soil.is(Blocks.GRASS_BLOCK) || soil.is(Blocks.ROOTED_DIRT)
                || soil.is(Blocks.PODZOL) || soil.is(Blocks.MYCELIUM) || soil.is(Blocks.NETHERRACK)
                || soil.is(Blocks.CRIMSON_NYLIUM) || soil.is(Blocks.WARPED_NYLIUM) || soil.is(Blocks.END_STONE);
    }

    /**
     * Counts consecutive logs upward from p, at most 12, stopping at the first position that is
     * not permitted, is structural, or is not a log. Example: three logs topped by leaves gives 3.
     */
    public static int trunk(ServerLevel l, ColonyTown t, BlockPos p) {
        int count = 0;
        for (int n = 0; n < 12; n++) {
            BlockPos q = p.above(n);
            if (!ColonyRuntime.permitted(l, t, q, true) || ColonyRuntime.structural(t, q)
                    || !l.getBlockState(q).is(BlockTags.LOGS)) break;
            count++;
        }
        return count;
    }

    public static void plan(ServerLevel l, ColonyTown t, ColonyConfig cfg, long now) {
        // Skipped when 12 or more logs are stored, no saplings are stored, or a replant job is
        // live, so at most one replant job exists at a time.
        if (!t.charter.activities().contains("woodworking") || ColonyRecipes.countTag(t, ItemTags.LOGS) >= 12
                || ColonyRecipes.countTag(t, ItemTags.SAPLINGS) < 1
                || t.live().stream().anyMatch(w -> w.type().equals("replant"))) return;
        // Uses the first ordinary sapling found across non-retired stores; the BlockItem check
        // below also rejects items that cannot be placed as blocks.
        Item seed = t.stores.values().stream().filter(s -> !s.retired).flatMap(s -> s.items.stream())
                .filter(s -> s.is(ItemTags.SAPLINGS) && ColonyTown.ordinary(s))
                .map(ItemStack::getItem).findFirst().orElse(null);
        if (!(seed instanceof BlockItem sapling)) return;
        // The cursor walks 64 sites on an 8 by 8 grid spaced 3 blocks apart, from -12 to +9 around
        // the centre, testing up to 8 per call. Example: cursor 13 tries indices 13 to 20, and
        // index 13 maps to x offset -12+5*3=3, z offset -12+1*3=-9.
        int cursor = (int) t.number("nursery_cursor");
        for (int n = 0; n < 8; n++) {
            int i = Math.floorMod(cursor + n, 64);
            BlockPos p = t.charter.center().offset(-12 + (i % 8) * 3, 0, -12 + (i / 8) * 3);
            if (!l.hasChunkAt(p)) continue;
            int y = l.getHeight(Heightmap.Types.MOTION_BLOCKING_NO_LEAVES, p.getX(), p.getZ());
            // A surface height more than 16 away from the centre's height is replaced by the
            // centre's y.
            if (Math.abs(y - t.charter.center().getY()) > 16) y = t.charter.center().getY();
            p = new BlockPos(p.getX(), y, p.getZ());
            if (!ColonyRuntime.permitted(l, t, p, true) || ColonyRuntime.structural(t, p)
                    || !l.getBlockState(p).isAir()
                    || !sapling.getBlock().defaultBlockState().canSurvive(l, p)) continue;
            boolean clear = true;
            // Needs five air blocks above the site, and every position in the 9 by 8 by 9 box from
            // the site upward must be permitted and non-structural.
            for (int dy = 1; dy <= 5; dy++) clear &= l.getBlockState(p.above(dy)).isAir();
            if (clear) {
                for (BlockPos envelope : BlockPos.betweenClosed(p.offset(-4, 0, -4), p.offset(4, 7, 4))) {
                    clear &= ColonyRuntime.permitted(l, t, envelope, true)
                            && !ColonyRuntime.structural(t, envelope);
                }
            }
            if (!clear) continue;
            ColonyPlanner.enqueue(t, "replant", ColonyRuntime.depot(t), p, ColonyRecipes.id(seed),
                    "nursery/" + p.asLong(), 2, now, cfg);
            // On success the cursor moves just past the chosen index; after 8 failures it advances
            // by 8, so the next call tries new sites.
            t.numbers.put("nursery_cursor", (long) (cursor + n + 1));
            return;
        }
        t.numbers.put("nursery_cursor", (long) (cursor + 8));
    }

    public static boolean fell(ServerLevel l, ColonyTown t, Villager worker, ColonyWork w) {
        BlockPos p = w.target();
        int count = trunk(l, t, p);
        // Requires at least one log, listed soil under the base, and an axe.
        if (count < 1 || !rooted(l, p) || !w.tool().is(ItemTags.AXES)) return false;
        ArrayList<ColonyCommit.Change> changes = new ArrayList<>();
        ArrayList<ItemStack> products = new ArrayList<>();
        ItemStack tool = w.tool();
        BlockState species = l.getBlockState(p);
        // Each log rolls drops with the current tool and then applies one wear; if wear leaves the
        // tool empty, the loop stops and higher logs are not removed.
        for (int n = 0; n < count && !tool.isEmpty(); n++, tool = ColonyExecution.wear(tool)) {
            BlockPos q = p.above(n);
            BlockState state = l.getBlockState(q);
            for (ItemStack drop : Block.getDrops(state, l, q, null, worker, tool)) merge(products, drop);
            changes.add(new ColonyCommit.Change(q, state, Blocks.AIR.defaultBlockState()));
        }
        int inspected = 0;
        // Leaves are searched in a 5 by 5 column from max(2, count-2) to count+2 blocks above the
        // base, e.g. 3 to 7 for a 5-log trunk. At most 125 positions are checked, and the search
        // stops once 32 changes, logs included, are listed.
        for (BlockPos q : BlockPos.betweenClosed(p.offset(-2, Math.max(2, count - 2), -2), p.offset(2, count + 2, 2))) {
            if (inspected++ >= 125 || changes.size() >= 32) break;
            if (ColonyRuntime.permitted(l, t, q, true) && !ColonyRuntime.structural(t, q)
                    && l.getBlockState(q).is(BlockTags.LEAVES)) {
                // Leaf drops are rolled with an empty tool; q is made immutable below because
                // betweenClosed reuses one mutable position.
                for (ItemStack drop : Block.getDrops(l.getBlockState(q), l, q, null, worker, ItemStack.EMPTY)) merge(products, drop);
                changes.add(new ColonyCommit.Change(q.immutable(), l.getBlockState(q), Blocks.AIR.defaultBlockState()));
            }
        }
        // More than 16 distinct stacks aborts the felling before any state change.
        if (products.size() > 16) return false;
        ColonyTown after = ColonyCommit.copy(l, t);
        String name = ColonyExecution.seedFor(species);
        // Stores the sapling name for this base position under replant/<pos>.
        after.strings.put("replant/" + p.asLong(), name);
        after.work.put(w.id(), w.cargo(List.copyOf(products), tool).state("RETURN", 0));
        return ColonyCommit.begin(l, t, after, changes);
    }

    /**
     * Adds a copy of stack, first topping up matching stacks to their max size and then appending
     * any remainder as a new stack; e.g. 20 sticks into a list holding 60 sticks gives 64 plus a
     * new stack of 16.
     */
    private static void merge(List<ItemStack> products, ItemStack stack) {
        ItemStack remaining = stack.copy();
        for (ItemStack item : products) if (ItemStack.isSameItemSameComponents(item, remaining)) {
            int n = Math.min(remaining.getCount(), item.getMaxStackSize() - item.getCount());
            item.grow(n); remaining.shrink(n);
        }
        if (!remaining.isEmpty()) products.add(remaining);
    }
}
