/*
 * Plans a move of items into or out of a 3x3 crafting grid, then applies it. The plan works on
 * snapshots of the grid, any extra stock containers and the player's 36 main slots. A factory
 * (clear or prepare) takes the snapshot and edits a parallel list of planned contents. It sets
 * READY only when every step fits. commit then checks permission and that nothing has changed
 * since the snapshot. It writes only the slots that differ, verifies them and restores the
 * snapshot if any write fails, so a plan is applied at most once.
 */
package dev.braritec.rpg.crafting;

import dev.braritec.rpg.inventory.InventoryItemKey;

import java.util.ArrayList;
import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.BooleanSupplier;

import net.minecraft.world.Container;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.crafting.CraftingRecipe;
import net.minecraft.world.item.crafting.Ingredient;
import net.minecraft.world.item.crafting.PlacementInfo;
import net.minecraft.world.item.crafting.ShapedRecipe;
import net.minecraft.world.item.crafting.ShapelessRecipe;

import org.slf4j.LoggerFactory;

public final class CraftingGridPlan {
    public enum Status { READY, MISSING, NO_SPACE, UNSUPPORTED, DENIED, STALE, PLACED, ROLLED_BACK }

    /**
     * before is a private copy taken at construction; commit compares it with the live slot to
     * detect changes and writes it back on rollback.
     */
    private record Cell(Container container, int slot, ItemStack before) {}

    /**
     * cells holds snapshot indices in snapshot order, which is the order stock is drawn from;
     * count sums those cells with each capped at 576.
     */
    private record Group(ItemStack sample, List<Integer> cells, int count) {}

    private final List<Cell> cells = new ArrayList<>();
    /**
     * Parallel to cells: after.get(i) is the planned content of cells.get(i), starting as a second
     * copy of before.
     */
    private final List<ItemStack> after = new ArrayList<>();
    /**
     * playerCells and gridCells map a player slot (0-35) or grid slot (0-8) to its index in cells;
     * bit n of locks excludes player slot n from both giving and receiving items.
     */
    private final int[] playerCells = new int[36], gridCells = new int[9]; private final long locks;
    /**
     * Stays UNSUPPORTED when prepare rejects the recipe or amount before planning anything.
     */
    private Status status = Status.UNSUPPORTED;

    private CraftingGridPlan(Container player, Container grid, List<Container> stores, long locks) {
        this.locks = locks;
        // Grid cells are added first, so leftover grid stacks are drawn from before store stacks,
        // and player slots come last.
        for (int i = 0; i < 9; i++) { gridCells[i] = cells.size(); add(grid, i); }
        Set<Container> unique = Collections.newSetFromMap(new IdentityHashMap<>());
        // Stores are compared by identity; a store that is the player inventory, the grid, or
        // listed twice would be snapshotted and written twice, so it is rejected.
        for (Container store : stores) if (store == player || store == grid || !unique.add(store)) throw new IllegalArgumentException("Aliased crafting stock");
            else for (int i = 0; i < store.getContainerSize(); i++) add(store, i);
        for (int i = 0; i < 36; i++) { playerCells[i] = cells.size(); add(player, i); }
    }
    private void add(Container c, int slot) { if (cells.size() >= 65536) throw new IllegalArgumentException("Crafting stock too large"); ItemStack stack = c.getItem(slot).copy(); cells.add(new Cell(c, slot, stack)); after.add(stack.copy()); }
    public Status status() { return status; }

    /**
     * A stack that does not fully fit leaves the plan NO_SPACE; partial insertions already made in
     * after are never written, because commit requires READY.
     */
    public static CraftingGridPlan clear(Container player, Container grid, long locks) {
        CraftingGridPlan plan = new CraftingGridPlan(player, grid, List.of(), locks);
        for (int index : plan.gridCells) {
            if (!plan.insert(plan.after.get(index))) { plan.status = Status.NO_SPACE; return plan; }
            plan.after.set(index, ItemStack.EMPTY);
        }
        plan.status = Status.READY;
        return plan;
    }
    /**
     * amount is the count put into each used grid cell, 1 to 64.
     */
    public static CraftingGridPlan prepare(Container player, Container grid, List<Container> stores, long locks, CraftingRecipe recipe, int amount) {
        CraftingGridPlan plan = new CraftingGridPlan(player, grid, stores, locks);
        if (amount < 1 || amount > 64
                || (recipe.getClass() != ShapedRecipe.class && recipe.getClass() != ShapelessRecipe.class
                && !(recipe instanceof dev.braritec.rpg.industry.utility.UtilityCraftRecipe)
                && !(recipe instanceof dev.braritec.rpg.industry.mastery.MasterArrowRecipe))) return plan;
        PlacementInfo placement = recipe.placementInfo();
        List<Ingredient> ingredients = placement.ingredients();
        if (placement.isImpossibleToPlace() || ingredients.isEmpty() || ingredients.size() > 9) return plan;
        Map<InventoryItemKey, List<Integer>> byItem = new LinkedHashMap<>();
        for (int i = 0; i < plan.cells.size(); i++) { Cell c = plan.cells.get(i);
            // Candidates are non-empty cells outside locked player slots; the two custom recipe
            // types skip the isUsableForCrafting filter.
            if (!c.before.isEmpty() && (c.container != player || (locks & (1L << c.slot)) == 0)
                    && (recipe instanceof dev.braritec.rpg.industry.utility.UtilityCraftRecipe
                    || recipe instanceof dev.braritec.rpg.industry.mastery.MasterArrowRecipe
                    || Inventory.isUsableForCrafting(c.before)))
                byItem.computeIfAbsent(new InventoryItemKey(c.before), k -> new ArrayList<>()).add(i); }
        // Bounds the accepts matrix to at most 9 by 8192 entries; beyond that the plan stays
        // UNSUPPORTED.
        if (byItem.size() > 8192) return plan;
        List<Group> groups = byItem.entrySet().stream().map(e -> new Group(e.getKey().sample(), e.getValue(),
                e.getValue().stream().mapToInt(i -> Math.min(9 * 64, plan.cells.get(i).before.getCount())).sum())).toList();
        // accepts[i][g] holds when group g can fill ingredient slot i: its item passes the
        // recipe's test and its max stack size can hold amount in one grid cell.
        boolean[][] accepts = new boolean[ingredients.size()][groups.size()];
        for (int i = 0; i < ingredients.size(); i++) for (int g = 0; g < groups.size(); g++)
            accepts[i][g] = amount <= groups.get(g).sample.getMaxStackSize()
                    && (recipe instanceof dev.braritec.rpg.industry.utility.UtilityCraftRecipe utility ? utility.accepts(i, groups.get(g).sample)
                    : recipe instanceof dev.braritec.rpg.industry.mastery.MasterArrowRecipe arrows ? arrows.accepts(i, groups.get(g).sample)
                    : ingredients.get(i).test(groups.get(g).sample));
        // A group's capacity is how many ingredient slots it can fill at amount each, e.g. 10
        // items with amount 4 gives 2; a negative index in the result means no group was left for
        // that ingredient.
        int[] assignment = CraftingAllocation.assign(accepts,
                groups.stream().mapToInt(g -> g.count / amount).toArray());
        if (java.util.Arrays.stream(assignment).anyMatch(i -> i < 0)) { plan.status = Status.MISSING; return plan; }
        List<ItemStack> selected = new ArrayList<>();
        // Takes amount items per ingredient from the group's cells in order; since capacity came
        // from count / amount, left reaches zero unless the counts disagree, which aborts with an
        // exception.
        for (int g : assignment) { Group group = groups.get(g); selected.add(group.sample.copyWithCount(amount));
            int left = amount;
            for (int index : group.cells) { ItemStack stack = plan.after.get(index); int taken = Math.min(left, stack.getCount());
                stack.shrink(taken); left -= taken; if (left == 0) break; }
            if (left != 0) throw new IllegalStateException("Craft allocation overflow"); }
        // Whatever remains in the grid, including partly used grid stacks, goes to the player
        // inventory so the grid is empty before the selection is laid out.
        for (int index : plan.gridCells) {
            if (!plan.insert(plan.after.get(index))) { plan.status = Status.NO_SPACE; return plan; }
            plan.after.set(index, ItemStack.EMPTY);
        }
        if (recipe instanceof ShapedRecipe shaped) {
            // Single-column or single-row shapes are centred in the 3x3 grid.
            int offsetX = shaped.getWidth() == 1 ? 1 : 0, offsetY = shaped.getHeight() == 1 ? 1 : 0, at = 0;
            // Negative entries leave their cell empty. Example: a 1-wide, 3-tall shape has offsetX
            // 1, so position 2 lands at (0 + 2) * 3 + 1 + 0 = 7, the bottom centre.
            for (int ingredient : placement.slotsToIngredientIndex()) {
                int target = (offsetY + at / shaped.getWidth()) * 3 + offsetX + at % shaped.getWidth();
                if (ingredient >= 0) plan.after.set(plan.gridCells[target], selected.get(ingredient));
                at++;
            }
        } else for (int i = 0; i < selected.size(); i++) plan.after.set(plan.gridCells[i], selected.get(i));
        plan.status = Status.READY;
        return plan;
    }
    // First pass tops up matching stacks, second pass fills empty unlocked player slots.
    private boolean insert(ItemStack value) { int left = value.getCount();
        for (int pass = 0; pass < 2; pass++)
            for (int slot = 0; slot < 36 && left > 0; slot++) {
                if ((locks & (1L << slot)) != 0) continue;
                int index = playerCells[slot];
                Cell cell = cells.get(index); ItemStack current = after.get(index);
                if (!cell.container.canPlaceItem(slot, value)) continue;
                if (pass == 0 ? current.isEmpty() || !ItemStack.isSameItemSameComponents(current, value) : !current.isEmpty()) continue;
                // Example: 40 items onto a stack of 30 with limits of 64 moves min(40, 34) = 34,
                // and the last 6 wait for an empty slot in the second pass.
                int count = Math.min(left, Math.max(0, Math.min(value.getMaxStackSize(), cell.container.getMaxStackSize(value)) - current.getCount()));
                if (count > 0) { after.set(index, value.copyWithCount(current.getCount() + count)); left -= count; }
            }
        // value itself is never shrunk; the caller clears the source cell only when everything
        // fitted.
        return left == 0; }
    public Status commit(BooleanSupplier permitted) {
        // A committed plan reports STALE so it cannot be applied twice; other non-READY statuses
        // pass through unchanged.
        if (status != Status.READY) return status == Status.PLACED ? Status.STALE : status;
        if (!permitted.getAsBoolean()) return Status.DENIED;
        // Every snapshotted cell, changed or not, must still equal its live content, otherwise the
        // plan was built from items that have since moved.
        for (Cell c : cells) if (!ItemStack.matches(c.before, c.container.getItem(c.slot))) return Status.STALE;
        List<Integer> changed = new ArrayList<>();
        for (int i = 0; i < cells.size(); i++) if (!ItemStack.matches(cells.get(i).before, after.get(i))) changed.add(i);
        try { for (int i : changed) { Cell c = cells.get(i); c.container.setItem(c.slot, after.get(i).copy()); }
            // A container may refuse or alter a written stack; the mismatch throws and triggers
            // the rollback below.
            for (int i : changed) { Cell c = cells.get(i); if (!ItemStack.matches(after.get(i), c.container.getItem(c.slot))) throw new IllegalStateException("Craft transfer mismatch"); c.container.setChanged(); }
            return status = Status.PLACED; }
        catch (RuntimeException failure) {
            // Restores every changed slot, including any not yet written; those already equal
            // their snapshot, as the staleness check showed.
            for (int i : changed) { Cell c = cells.get(i); c.container.setItem(c.slot, c.before.copy()); c.container.setChanged(); }
            LoggerFactory.getLogger("ForestCrafting").warn("Recipe placement rolled back", failure);
            return status = Status.ROLLED_BACK; }
    }
}
