/*
 * Opens a vanilla crafting menu at a table and lets its recipe book fill the grid from storage
 * containers that the Platform resolves around that table. Platform supplies authorization, the
 * container list (null when the table cannot be used), a lock stamp compared for equality, and
 * delivery of item snapshots to the client. The Menu rechecks eligibility on every validity test
 * and pushes item totals at most every 10 ticks. On recipe-book clicks it plans a placement with
 * CraftingGridPlan, then commits it under a check that re-tests the player, the locks and the
 * stores.
 */
package dev.braritec.rpg.crafting;

import dev.braritec.rpg.industry.BenchRules;
import dev.braritec.rpg.industry.IndustryCatalog;
import dev.braritec.rpg.profession.ProfessionRecipes;

import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.stats.Stats;
import net.minecraft.util.context.ContextMap;
import net.minecraft.world.Container;
import net.minecraft.world.SimpleMenuProvider;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.ContainerLevelAccess;
import net.minecraft.world.inventory.CraftingMenu;
import net.minecraft.world.inventory.RecipeBookMenu;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.crafting.CraftingRecipe;
import net.minecraft.world.item.crafting.RecipeHolder;
import net.minecraft.world.item.crafting.display.RecipeDisplay;
import net.minecraft.world.item.crafting.display.SlotDisplayContext;
import net.minecraft.world.phys.Vec3;

/** Crafting menu that draws ingredients from connected storage containers. */
public final class ConnectedCraftingRuntime {
    /**
     * A null from resolve is treated everywhere as the table being unusable. locks is only ever
     * compared for equality between calls.
     */
    public interface Platform {
        boolean authorized(ServerPlayer player);
        List<Container> resolve(ServerPlayer player, BlockPos table, boolean archive);
        long locks(ServerPlayer player);
        void send(ServerPlayer player, CraftingProtocol.Snapshot snapshot);
    }

    private final Platform platform;
    public ConnectedCraftingRuntime(Platform platform) { this.platform = platform; }

    /**
     * Resolves once up front so a table with no usable storage does not open. The resolved list is
     * discarded here and fetched again by the menu.
     */
    public boolean open(ServerPlayer player, BlockPos table, boolean archive) {
        if (!eligible(player, table) || platform.resolve(player, table, archive) == null) return false;
        boolean opened = player.openMenu(new SimpleMenuProvider(
                (id, inventory, viewer) -> new Menu(id, inventory, table, archive),
                Component.translatable("container.crafting"))).isPresent();
        // Plain tables count as crafting-table use; archive openings do not.
        if (opened && !archive) player.awardStat(Stats.INTERACT_WITH_CRAFTING_TABLE);
        return opened;
    }

    /**
     * 64 is a squared distance, so the player must be within 8 blocks of the table's center.
     */
    private boolean eligible(ServerPlayer player, BlockPos table) {
        return player.isAlive() && !player.isSpectator()
                && platform.authorized(player) && player.distanceToSqr(Vec3.atCenterOf(table)) <= 64;
    }

    public final class Menu extends CraftingMenu implements BenchRules.Access {
        private final ServerPlayer player; private final ServerLevel level; private final BlockPos table; private final boolean archive;
        /**
         * Returns -1 when the menu is unusable. An archive table counts the best bench among
         * itself and its six neighbours.
         */
        @Override public int forest$benchTier() {
            if (player == null || !eligible(player, table) || platform.resolve(player, table, archive) == null) return -1;
            int tier = IndustryCatalog.tier(level.getBlockState(table));
            if (archive) for (Direction direction : Direction.values())
                tier = Math.max(tier, IndustryCatalog.tier(level.getBlockState(table.relative(direction))));
            return tier;
        }
        /**
         * Long.MIN_VALUE marks "never run", so the first sync and the first placement are not
         * throttled.
         */
        private long lastSync = Long.MIN_VALUE, lastPlacement = Long.MIN_VALUE;
        private CraftingProtocol.Snapshot lastSnapshot;
        /**
         * Once refresh finds no stores this becomes false. Because stillValid requires it, the
         * menu never becomes valid again.
         */
        private boolean valid = true;

        Menu(int id, Inventory inv, BlockPos table, boolean archive) {
            super(id, inv, ContainerLevelAccess.create(inv.player.level(), table));
            this.player = (ServerPlayer)inv.player; this.level = player.level();
            this.table = table.immutable(); this.archive = archive;
        }
        /**
         * Requires the same player in the same level, still eligible, and storage still
         * resolvable, so the menu closes once any of these fails.
         */
        @Override public boolean stillValid(Player viewer) {
            return viewer == player && player.level() == level && eligible(player, table) && valid && platform.resolve(player, table, archive) != null;
        }
        @Override public void broadcastChanges() {
            super.broadcastChanges();
            if (player == null || player.containerMenu != this) return;
            // Refreshes at most once per 10 game ticks. For example, after a sync at tick 100,
            // calls at 105 are skipped and the next refresh runs at 110 or later.
            long now = level.getGameTime(); if (lastSync != Long.MIN_VALUE && now - lastSync < 10L) return;
            lastSync = now; refresh();
        }
        private void refresh() {
            List<Container> stores = stillValid(player) ? platform.resolve(player, table, archive) : null;
            // Counts are summed per item registry id over every slot of every store. Each stack
            // and each running total is capped at 576, so stacks of 500 and 200 report 576.
            valid = stores != null; Map<Integer, Integer> totals = new TreeMap<>();
            if (stores != null) for (Container c : stores) for (int slot=0; slot<c.getContainerSize(); slot++) {
                ItemStack stack = c.getItem(slot);
                if (!stack.isEmpty() && Inventory.isUsableForCrafting(stack))
                    totals.merge(BuiltInRegistries.ITEM.getId(stack.getItem()), Math.min(576, stack.getCount()),
                            (a,b)->Math.min(576,a+b));
            }
            // More than 4096 distinct items sends an empty table rather than a partial one.
            if (totals.size() > 4096) totals.clear();
            var snapshot = new CraftingProtocol.Snapshot(containerId, platform.locks(player), totals);
            // A snapshot is sent only when it differs from the last one sent, so unchanged storage
            // costs no packets.
            if (!snapshot.equals(lastSnapshot)) { platform.send(player, snapshot); lastSnapshot = snapshot; }
        }
        /**
         * Rejects the click unless all of these hold: it comes from this player's open, valid
         * menu; the cursor is empty; the player knows the recipe; it is the server's own
         * registered holder; it is a crafting recipe the player's profession permits; and at least
         * 2 ticks have passed since the last accepted placement.
         */
        @Override public RecipeBookMenu.PostPlaceAction handlePlacement(boolean all, boolean creative, RecipeHolder<?> holder, ServerLevel world, Inventory inv) {
            long now = level.getGameTime();
            if (world != level || inv != player.getInventory() || player.containerMenu != this || !stillValid(player)
                    || !getCarried().isEmpty() || !player.getRecipeBook().contains(holder.id())
                    || level.getServer().getRecipeManager().byKey(holder.id()).orElse(null) != holder
                    || !(holder.value() instanceof CraftingRecipe recipe) || !ProfessionRecipes.permits(player, holder.value())
                    || (lastPlacement != Long.MIN_VALUE && now - lastPlacement < 2L))
                return RecipeBookMenu.PostPlaceAction.NOTHING;
            lastPlacement = now;
            ContextMap displayContext = SlotDisplayContext.fromLevel(level);
            // The required bench tier is the highest BenchRules.required over every stack the
            // recipe's displays can produce, or 0 when there are none.
            int required = recipe.display().stream().flatMap(d -> d.result().resolveForStacks(displayContext).stream()).mapToInt(BenchRules::required).max().orElse(0);
            if (required > forest$benchTier()) {
                player.sendOverlayMessage(Component.translatable("industry.braritec_rpg.requires",
                        Component.translatable("block.braritec_rpg." + IndustryCatalog.BENCHES.get(required - 1).id())));
                return RecipeBookMenu.PostPlaceAction.NOTHING;
            }
            List<Container> stores = platform.resolve(player, table, archive);
            if (stores == null) { valid = false; refresh(); return RecipeBookMenu.PostPlaceAction.NOTHING; }
            long locks = platform.locks(player);
            // When the grid already holds this recipe, one click asks for one more craft than the
            // smallest ingredient stack, so stacks of 3 and 5 ask for 4.
            int amount = 1; if (recipe.matches(craftSlots.asCraftInput(), level))
                amount = craftSlots.getItems().stream().filter(s -> !s.isEmpty()).mapToInt(ItemStack::getCount).min().orElse(0) + 1;
            CraftingGridPlan plan;
            // Binary search over 1 to 64 keeps the largest READY count. MISSING lowers the bound,
            // while NO_SPACE raises it without being kept. With enough items for 20 crafts, the
            // probes run 32, 16, 24, 20, 22, 21 and end at 20. If nothing is READY, the plan for a
            // count of 1 decides the outcome.
            if (all) {
                int low = 1, high = 64; plan = CraftingGridPlan.prepare(inv, craftSlots, stores, locks, recipe, 1);
                while (low <= high) {
                    int mid = (low + high) >>> 1;
                    var candidate = CraftingGridPlan.prepare(inv, craftSlots, stores, locks, recipe, mid);
                    if (candidate.status() == CraftingGridPlan.Status.READY){ plan = candidate; low = mid + 1; }
                    else if (candidate.status() == CraftingGridPlan.Status.NO_SPACE) low = mid + 1;
                    else high = mid - 1;
                }
            } else {
                plan = CraftingGridPlan.prepare(inv, craftSlots, stores, locks, recipe, Math.min(64, amount));
                // If one more craft cannot be supplied, the grid is re-planned at its current
                // amount instead.
                if (amount > 1 && plan.status() == CraftingGridPlan.Status.MISSING)
                    plan = CraftingGridPlan.prepare(inv, craftSlots, stores, locks, recipe, Math.min(64, amount - 1));
            }
            if (plan.status() != CraftingGridPlan.Status.READY) {
                // When ingredients are missing, the grid is cleared back out. If that clearing is
                // placed, the client is told to show the ghost recipe instead.
                if (plan.status() == CraftingGridPlan.Status.MISSING) {
                    CraftingGridPlan clear = CraftingGridPlan.clear(inv, craftSlots, locks); beginPlacingRecipe();
                    CraftingGridPlan.Status result;
                    // The clear's commit check holds only while the menu is valid and the lock
                    // stamp captured before planning is unchanged.
                    try { result = clear.commit(() -> stillValid(player) && platform.locks(player) == locks); }
                    finally { finishPlacingRecipe(level, null); }
                    refresh(); if (result == CraftingGridPlan.Status.PLACED) return RecipeBookMenu.PostPlaceAction.PLACE_GHOST_RECIPE;
                    if (result == CraftingGridPlan.Status.NO_SPACE) player.sendSystemMessage(Component.translatable("crafting.braritec_rpg.no_space"), true);
                }
                if (plan.status() == CraftingGridPlan.Status.NO_SPACE)
                    player.sendSystemMessage(Component.translatable("crafting.braritec_rpg.no_space"), true);
                refresh(); return RecipeBookMenu.PostPlaceAction.NOTHING;
            }
            // The commit check also requires the stores to equal a fresh resolution. Any change in
            // storage, locks or validity after planning makes the check false.
            beginPlacingRecipe(); try {
                plan.commit(() -> stillValid(player) && locks == platform.locks(player) && stores.equals(platform.resolve(player, table, archive)));
            } finally { finishPlacingRecipe(level, holder); }
            // Returns NOTHING because the grid was filled here. broadcastChanges then syncs the
            // slots, and its own refresh stays throttled.
            refresh(); broadcastChanges(); return RecipeBookMenu.PostPlaceAction.NOTHING;
        }
    }
}
