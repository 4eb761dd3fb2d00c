/*
 * Schedules colony jobs for fermenter blocks, which are either tanning racks or other fermenters,
 * and reports their status. plan visits up to 128 stations. For each usable one it queues a
 * collect job when output slots 4 to 8 hold anything, or records a support problem or current
 * progress. Otherwise it queues a fill job for the first recipe under its stock goal whose cost
 * the town can pay. reserve takes the recipe cost from town stock (nothing for collect jobs).
 * perform either empties the outputs into cargo or writes recipe inputs into slots from 0, staging
 * town and block changes through one ColonyCommit. diagnostic reads the status keys that plan
 * resets on every call.
 */
package dev.braritec.rpg.settlement.colony;

import dev.braritec.rpg.industry.ferment.FermentCatalog;
import dev.braritec.rpg.industry.ferment.FermentConfig;
import dev.braritec.rpg.industry.ferment.FermentEntity;
import dev.braritec.rpg.industry.ferment.FermentMenu;
import dev.braritec.rpg.industry.ferment.FermentRecipes;
import dev.braritec.rpg.industry.ferment.FermentRuntime;
import dev.braritec.rpg.industry.tanning.TanningRuntime;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;

public final class ColonyMaturation {
    private ColonyMaturation() {}
    public static boolean handles(String recipe) { return recipe.startsWith("maturation/"); }
    /**
     * True for the rack collect job and for any maturation recipe that FermentRecipes.tanning
     * classifies as tanning.
     */
    public static boolean tailoring(String recipe) { return recipe.equals("maturation/tanning_collect") || recipe.startsWith("maturation/") && FermentRecipes.tanning(recipe.substring("maturation/".length())); }
    /**
     * An explicit town target wins. Otherwise racks default to 0, and other fermenters default to
     * the configured community stock target, or FermentConfig.DEFAULT when no config is loaded.
     */
    private static int goal(ColonyTown town, FermentEntity fermenter, FermentRecipes.Recipe recipe) { return town.targets.getOrDefault(ColonyRecipes.id(recipe.result()), TanningRuntime.rack(fermenter) ? 0 : FermentConfig.get(fermenter.getLevel().getServer()).orElse(FermentConfig.DEFAULT).communityStockTarget()); }

    /**
     * A recipe counts as in progress if a live job names it or carries its result, or if any
     * usable station selects it or holds its result in an output slot. plan checks this only for
     * racks, so two racks do not start the same recipe.
     */
    private static boolean pending(ServerLevel level, ColonyTown town, FermentRecipes.Recipe recipe) {
        if (town.live().stream().anyMatch(work -> work.recipe().equals("maturation/" + recipe.id()) || work.cargo().stream().anyMatch(stack -> stack.is(recipe.result())))) return true;
        for (String key : town.strings.keySet().stream().filter(item -> item.startsWith("station/")).limit(128).toList()) {
            var position = net.minecraft.core.BlockPos.of(Long.parseLong(key.substring(8))); var fermenter = jar(level, town, position); if (fermenter == null) continue;
            if (recipe.equals(FermentRecipes.select(fermenter))) return true;
            // slots 4-8 hold finished output
            for (int i = 4; i < 9; i++) if (fermenter.getItem(i).is(recipe.result())) return true;
        }
        return false;
    }

    private static FermentEntity jar(ServerLevel level, ColonyTown town, net.minecraft.core.BlockPos position) {
        // Null unless the chunk is loaded, the station is authorized and permitted, and the block
        // entity is a FermentEntity that allows operation and is owned by the charter actor.
        return level.hasChunkAt(position) && ColonyExecution.authorizedStation(town, position) && ColonyRuntime.permitted(level, town, position, false) && level.getBlockEntity(position) instanceof FermentEntity jar && jar.operationAllowed() && jar.owner.equals(town.charter.actor()) ? jar : null;
    }

    public static void plan(ServerLevel level, ColonyTown town, ColonyConfig config, long now) {
        if (!town.charter.activities().contains("logistics")) return;
        // Seeded zero targets mean tanning results are never produced until a target is raised.
        for (var recipe : FermentRecipes.tanning()) town.targets.putIfAbsent(ColonyRecipes.id(recipe.result()), 0);
        // Status keys are cleared first, so diagnostic reflects only this pass; a later station
        // overwrites an earlier one's status.
        town.strings.remove("maturation_support"); town.strings.remove("maturation_blocked"); town.strings.remove("maturation_recipe"); town.numbers.remove("maturation_missing_count"); town.numbers.remove("maturation_remaining");
        for (String key : town.strings.keySet().stream().filter(item -> item.startsWith("station/")).limit(128).toList()) {
            var position = net.minecraft.core.BlockPos.of(Long.parseLong(key.substring(8))); var fermenter = jar(level, town, position);
            // Skips disabled fermenters, those with an open menu, and those already locked by a
            // machine job.
            if (fermenter == null || !fermenter.enabled || FermentMenu.inUse(fermenter) || town.busy("machine/" + position.asLong())) continue;
            // Racks need the crafting activity and other fermenters need cooking.
            boolean rack = TanningRuntime.rack(fermenter); if (!FermentRuntime.configured(fermenter) || !town.charter.activities().contains(rack ? "crafting" : "cooking")) continue;
            boolean results = false; for (int i = 4; i < 9; i++) results |= !fermenter.getItem(i).isEmpty();
            // Output is always collected before any refill, and the station is not considered
            // further this pass.
            if (results) { ColonyPlanner.enqueue(town, "processing", position, position, rack ? "maturation/tanning_collect" : "maturation/collect", "machine/" + position.asLong(), 3, now, config); continue; }
            String support = TanningRuntime.support(fermenter); if (!support.isEmpty()) { town.strings.put("maturation_support", support); continue; }
            // Any item in input slots 0 to 2 means the fermenter is busy, so only its progress is
            // recorded.
            boolean input = false; for (int i = 0; i < 3; i++) input |= !fermenter.getItem(i).isEmpty();
            if (input) {
                // Remaining seconds round up from ticks: duration 200 and progress 150 give (50 +
                // 19) / 20 = 3. Math.max stops the value going negative.
                var selected = FermentRecipes.select(fermenter); if (selected != null) { town.strings.put("maturation_recipe", selected.id()); town.numbers.put("maturation_remaining", (long) Math.max(0, (fermenter.duration - fermenter.progress + 19) / 20)); }
                continue;
            }
            for (var recipe : FermentRecipes.all(fermenter)) {
                // Skips recipes whose stock meets the goal, and for racks any recipe already
                // pending.
                int goal = goal(town, fermenter, recipe); if (town.count(recipe.result()) >= goal || (rack && pending(level, town, recipe))) continue;
                Map.Entry<Item, Integer> missing = recipe.cost().entrySet().stream().filter(item -> town.count(item.getKey()) < item.getValue()).findFirst().orElse(null);
                // Only the first short cost entry is reported: a cost of 3 with 1 in stock records
                // 2 missing. A target of at most 64 is seeded for that item, and a missing water
                // bucket triggers a water request.
                if (missing != null) { town.strings.put("maturation_blocked", ColonyRecipes.id(missing.getKey())); town.numbers.put("maturation_missing_count", (long) missing.getValue() - town.count(missing.getKey())); town.targets.putIfAbsent(ColonyRecipes.id(missing.getKey()), Math.min(64, missing.getValue())); if (missing.getKey() == Items.WATER_BUCKET) ColonyMilling.requestWater(level, town, config, now); continue; }
                // Enqueues at most one fill job per station, since the loop breaks next.
                ColonyPlanner.enqueue(town, "processing", ColonyRuntime.depot(town), position, "maturation/" + recipe.id(), "machine/" + position.asLong(), 4, now, config); town.strings.remove("maturation_blocked");
                break;
            }
        }
    }

    public static net.minecraft.network.chat.Component diagnostic(ServerLevel level, ColonyTown town) {
        if (town == null) return ColonyRuntime.text("not_authorized");
        if (!town.string("maturation_support").isEmpty()) return FermentRuntime.text(town.string("maturation_support"));
        if (!town.string("maturation_recipe").isEmpty()) return ColonyRuntime.text("maturation_progress", new ItemStack(FermentCatalog.item(town.string("maturation_recipe"))).getHoverName(), town.number("maturation_remaining"));
        if (!town.string("maturation_blocked").isEmpty()) return ColonyRuntime.text("maturation_missing", town.number("maturation_missing_count"), new ItemStack(ColonyRecipes.resolve(town.string("maturation_blocked"))).getHoverName());
        return ColonyRuntime.text("maturation_ready");
    }

    static ArrayList<ItemStack> reserve(ServerLevel level, ColonyTown town, ColonyWork work) {
        // Collect jobs need no materials, so an empty list approves them while null refuses.
        if (work.recipe().endsWith("/collect") || work.recipe().endsWith("/tanning_collect")) return new ArrayList<>();
        var recipe = FermentRecipes.at(work.recipe().substring("maturation/".length())); if (recipe == null || jar(level, town, work.target()) == null) return null;
        var actual = town.take(recipe.cost()); return actual == null ? null : new ArrayList<>(actual);
    }

    static boolean perform(ServerLevel level, ColonyTown town, ColonyWork work) {
        var fermenter = jar(level, town, work.target()); if (fermenter == null || !fermenter.enabled) return false;
        if (FermentMenu.inUse(fermenter)) { town.work.put(work.id(), work.state("WORK", 0)); return true; }
        // after is a deep copy that is edited and handed to the commit, so the block itself is not
        // written here. Indexing assumes at least nine slots.
        List<ItemStack> before = ColonyCommit.contents(fermenter); var after = new ArrayList<ItemStack>(); for (var stack : before) after.add(stack.copy());
        ArrayList<ItemStack> cargo = new ArrayList<>();
        if (work.recipe().endsWith("/collect") || work.recipe().endsWith("/tanning_collect")) {
            // Output stacks move into cargo and their slots are emptied; if every slot was already
            // empty, the job returns with nothing.
            for (int i = 4; i < 9; i++) { if (!after.get(i).isEmpty()) cargo.add(after.get(i).copy()); after.set(i, ItemStack.EMPTY); }
            if (cargo.isEmpty()) { town.work.put(work.id(), work.state("RETURN", 0)); return true; }
        } else {
            // Leftover inputs abort the fill so existing ingredients are never overwritten.
            for (int i = 0; i < 3; i++) if (!after.get(i).isEmpty()) return false;
            var recipe = FermentRecipes.at(work.recipe().substring("maturation/".length()));
            if (recipe == null || !FermentRecipes.all(fermenter).contains(recipe) || !FermentRuntime.configured(fermenter) || !TanningRuntime.support(fermenter).isEmpty()) return false;
            // If the goal was reached since planning, the job returns with its materials unspent.
            int goal = goal(town, fermenter, recipe); if (town.count(recipe.result()) >= goal) { town.work.put(work.id(), work.state("RETURN", 0)); return true; }
            // Cargo is summed per item and must equal the cost exactly: stacks of 2 and 1 of one
            // item match a cost of 3. Any non-ordinary stack refuses the job.
            var paid = new LinkedHashMap<net.minecraft.world.item.Item, Integer>(); for (var stack : work.cargo()) { if (!ColonyTown.ordinary(stack)) return false; paid.merge(stack.getItem(), stack.getCount(), Integer::sum); }
            // Inputs are written as fresh stacks into slots 0 onward, in recipe order.
            if (!paid.equals(recipe.cost())) return false; for (int i = 0; i < recipe.inputs().size(); i++) { var input = recipe.inputs().get(i); after.set(i, new ItemStack(input.item(), input.count())); }
        }
        // For fill jobs, cargo stays empty, so the worker returns empty-handed after paying;
        // collect jobs return carrying the outputs.
        var next = ColonyCommit.copy(level, town); next.work.put(work.id(), work.cargo(List.copyOf(cargo), work.tool()).state("RETURN", 0));
        // The town copy and the slot change, recorded with the block state and fermenter binding,
        // go to begin together, and its result is the job's outcome.
        return ColonyCommit.begin(level, town, next, List.of(), List.of(new ColonyCommit.InventoryChange(work.target(), level.getBlockState(work.target()), before, after, fermenter.binding.toString())), List.of());
    }
}
