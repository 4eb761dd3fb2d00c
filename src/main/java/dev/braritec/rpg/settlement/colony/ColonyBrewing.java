/*
 * Keeps a colony's brewing stands producing turret ammunition, catapult potions and master
 * preparations by turning stand contents into queued worker jobs. plan scans each registered
 * station, works out which goal the stand serves and how far its three bottles have progressed,
 * and enqueues one job named "brewing/<goal>/<action>". When a worker takes a job, reserve
 * rechecks the stand and withdraws the needed items from town stores. At the stand, perform checks
 * the carried cargo again and hands a copied town plus the stand's new slot contents to
 * ColonyCommit. The goal of each stand is kept in town.strings under "brewing_goal/<pos>" between
 * passes and is cleared on collection.
 */
package dev.braritec.rpg.settlement.colony;

import dev.braritec.rpg.industry.mastery.MasterPreparations;
import dev.braritec.rpg.industry.siege.catapult.CatapultPayload;
import dev.braritec.rpg.industry.turret.TurretAmmunition;
import dev.braritec.rpg.settlement.brewing.BrewAccess;
import dev.braritec.rpg.settlement.brewing.BrewMenu;
import dev.braritec.rpg.settlement.brewing.BrewService;
import dev.braritec.rpg.settlement.mixin.BrewStandAccessor;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Holder;
import net.minecraft.core.component.DataComponents;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.inventory.BrewingStandMenu;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.alchemy.Potion;
import net.minecraft.world.item.alchemy.PotionContents;
import net.minecraft.world.item.alchemy.Potions;
import net.minecraft.world.item.component.CustomData;
import net.minecraft.world.level.block.entity.BrewingStandBlockEntity;

public final class ColonyBrewing {
    private static final String PREFIX = "brewing/", GOAL = "brewing_goal/";

    /**
     * Each goal is a chain: bases[i] is the potion expected in the bottles at stage i, reagents[i]
     * is the ingredient that turns it into the next stage, and stage bases.size() means the
     * finished product. Declaration order is also the priority when an empty stand picks a goal.
     */
    private enum Goal {
        /**
         * With neither payload nor preparation, finished falls back to TurretAmmunition and demand
         * falls back to turret needs.
         */
        HARMING(null, List.of(Potions.WATER, Potions.AWKWARD, Potions.HEALING, Potions.HARMING), List.of(Items.NETHER_WART, Items.GLISTERING_MELON_SLICE, Items.FERMENTED_SPIDER_EYE, Items.GUNPOWDER)),
        HEALING(CatapultPayload.HEALING, List.of(Potions.WATER, Potions.AWKWARD, Potions.HEALING), List.of(Items.NETHER_WART, Items.GLISTERING_MELON_SLICE, Items.GUNPOWDER)),
        REGENERATION(CatapultPayload.REGENERATION, List.of(Potions.WATER, Potions.AWKWARD, Potions.REGENERATION), List.of(Items.NETHER_WART, Items.GHAST_TEAR, Items.GUNPOWDER)),
        FIRE_RESISTANCE(CatapultPayload.FIRE_RESISTANCE, List.of(Potions.WATER, Potions.AWKWARD, Potions.FIRE_RESISTANCE), List.of(Items.NETHER_WART, Items.MAGMA_CREAM, Items.GUNPOWDER)),
        STEADFAST(MasterPreparations.Kind.STEADFAST),
        TEMPER(MasterPreparations.Kind.TEMPER),
        INTERFERENCE(MasterPreparations.Kind.INTERFERENCE),
        SATURATION(MasterPreparations.Kind.SATURATION),
        ACCLIMATION(MasterPreparations.Kind.ACCLIMATION),
        SERENITY(MasterPreparations.Kind.SERENITY);

        final CatapultPayload payload;
        final List<Holder<Potion>> bases;
        final List<Item> reagents;
        final MasterPreparations.Kind preparation;

        Goal(CatapultPayload payload, List<Holder<Potion>> bases, List<Item> reagents) {
            this.payload = payload; this.bases = bases; this.reagents = reagents; this.preparation = null;
        }

        /**
         * Preparation goals take two steps, nether wart on water and then the kind's own
         * ingredient on the awkward base, so their finished stage is 2.
         */
        Goal(MasterPreparations.Kind preparation) {
            this.payload = null; this.preparation = preparation; this.bases = List.of(Potions.WATER, Potions.AWKWARD);
            this.reagents = List.of(Items.NETHER_WART, preparation.ingredient);
        }

        String id() { return name().toLowerCase(Locale.ROOT); }

        boolean finished(ItemStack stack) {
            return preparation != null ? stack.is(Items.POTION) && MasterPreparations.kind(stack) == preparation
                    : payload == null ? TurretAmmunition.accepts(stack) : payload.accepts(stack);
        }

        /**
         * Returns how many more finished items are wanted, never negative. For turret ammunition,
         * ammo already carried by live turret jobs is subtracted so it isn't brewed twice.
         */
        int demand(ServerLevel level, ColonyTown town) {
            if (preparation != null) return Math.max(0, target(town, preparation) - stock(town, preparation));
            if (payload != null) return Math.max(0, ColonyCatapults.demand(level, town, payload)
                    - ColonyCatapults.stock(town, payload));
            int travelling = town.live().stream().filter(work -> ColonyTurrets.handles(work.recipe()))
                    .flatMap(work -> work.cargo().stream()).filter(TurretAmmunition::accepts).mapToInt(ItemStack::getCount).sum();
            return Math.max(0, ColonyTurrets.demand(level, town) - travelling);
        }
    }

    /**
     * The stored target is clamped into 0..12 whatever number the town holds.
     */
    public static int target(ColonyTown town, MasterPreparations.Kind kind) { return Math.clamp(town.number("preparation_target/" + kind.id), 0, 12); }

    /**
     * Counts preparation potions of this kind across all stores not marked retired.
     */
    public static int stock(ColonyTown town, MasterPreparations.Kind kind) {
        return town.stores.values().stream().filter(state -> !state.retired).flatMap(state -> state.items.stream())
                .filter(stack -> stack.is(Items.POTION) && MasterPreparations.kind(stack) == kind).mapToInt(ItemStack::getCount).sum();
    }

    /**
     * Cycles a manager's target through 0, 3, 6, 12 and back to 0; a value in between moves to the
     * next step, so 4 becomes 6 and 12 becomes 0. Returns false without change when the player may
     * not manage the town or its commit is locked.
     */
    public static boolean target(ServerPlayer player, ColonyTown town, MasterPreparations.Kind kind) {
        if (!ColonyRuntime.mayManage(player, town.charter.town())
                || ColonyCommit.locked(player.level().getServer(), town.charter.town())) return false;
        int old = target(town, kind), next = old < 3 ? 3 : old < 6 ? 6 : old < 12 ? 12 : 0;
        town.numbers.put("preparation_target/" + kind.id, (long) next);
        ColonyState.get(player.level().getServer()).setDirty();
        return true;
    }

    /**
     * Decoded job recipe: the goal and the remaining action, such as "fill", "load", "fuel",
     * "collect" or "stage_<n>".
     */
    private record Step(Goal goal, String action) {}

    /**
     * Expects a recipe starting with PREFIX, as handles checks. "brewing/healing/stage_1" gives
     * HEALING with "stage_1". A recipe with no further slash, such as "brewing/collect", is read
     * as HARMING. An unknown goal name gives null, which callers treat as an invalid job.
     */
    private static Step step(String recipe) {
        String rest = recipe.substring(PREFIX.length());
        int split = rest.indexOf('/');
        if (split < 0) return new Step(Goal.HARMING, rest);
        for (Goal goal : Goal.values()) if (goal.id().equals(rest.substring(0, split)))
            return new Step(goal, rest.substring(split + 1));
        return null;
    }

    public static boolean handles(String id) { return id.startsWith(PREFIX); }

    /**
     * Returns the stand only if its chunk is loaded, the town may use the position and the block
     * entity is a brewing stand. Otherwise it returns null, and every caller then skips or fails
     * the job.
     */
    private static BrewingStandBlockEntity stand(ServerLevel level, ColonyTown town, BlockPos pos) {
        return level.hasChunkAt(pos) && ColonyExecution.authorizedStation(town, pos)
                && ColonyRuntime.permitted(level, town, pos, false) && !ColonyCommit.blocks(level, pos)
                && level.getBlockEntity(pos) instanceof BrewingStandBlockEntity stand ? stand : null;
    }

    /**
     * A stand counts as in use while any player in the same level has a BrewMenu for its position
     * or the vanilla brewing menu for this stand open.
     */
    private static boolean inUse(ServerLevel level, BrewingStandBlockEntity stand) {
        return level.getServer().getPlayerList().getPlayers().stream().anyMatch(player ->
                player.level() == level && ((player.containerMenu instanceof BrewMenu menu
                        && menu.station().equals(stand.getBlockPos()))
                || (player.containerMenu instanceof BrewingStandMenu vanilla
                        && ((BrewAccess) vanilla).forest$stand() == stand)));
    }

    /**
     * Idle means no brew is running and ingredient slot 3 is empty, so jobs never change a stand
     * mid-brew.
     */
    private static boolean idle(BrewingStandBlockEntity stand) {
        return ((BrewStandAccessor) stand).forest$brewTime() == 0 && stand.getItem(3).isEmpty();
    }

    /**
     * Places one stack on the goal's chain. The result is the index of the matching base potion,
     * bases.size() if the stack is already the finished product, or -1 for anything else.
     */
    private static int stage(ItemStack stack, Goal goal) {
        if (stack.isEmpty()) return -1;
        if (goal.finished(stack)) return goal.bases.size();
        // Only single plain potions qualify; a stack with custom effects or any extra component is
        // ruled out.
        if (!stack.is(Items.POTION) || stack.getCount() != 1) return -1;
        PotionContents value = stack.get(DataComponents.POTION_CONTENTS);
        if (value == null || !value.customEffects().isEmpty()) return -1;
        // The potion contents are swapped for those of a plain potion so that the remaining
        // components can be compared against a fresh potion item.
        ItemStack clean = stack.copy();
        ItemStack ordinary = new ItemStack(Items.POTION);
        clean.set(DataComponents.POTION_CONTENTS, ordinary.getOrDefault(DataComponents.POTION_CONTENTS,
                PotionContents.EMPTY));
        CustomData data = clean.get(DataComponents.CUSTOM_DATA);
        // Custom data is tolerated only when the provenance tag names this very potion and nothing
        // remains beyond the provenance and automated-brew markers.
        if (data != null) {
            CompoundTag tag = data.copyTag();
            String identity = value.potion().map(holder -> holder.getRegisteredName()).orElse("");
            if (!identity.equals(tag.getStringOr("forest_profession_brew_provenance", ""))) return -1;
            tag.remove("forest_profession_brew_provenance");
            tag.remove("forest_profession_automated_brew");
            if (!tag.isEmpty()) return -1;
            clean.remove(DataComponents.CUSTOM_DATA);
        }
        if (!ItemStack.isSameItemSameComponents(clean, ordinary)) return -1;
        // Example for HEALING: water gives 0, awkward gives 1 and healing gives 2; a finished
        // payload has already returned 3 above.
        for (int i = 0; i < goal.bases.size(); i++) if (value.equals(PotionContents.createItemStack(Items.POTION,
                goal.bases.get(i)).get(DataComponents.POTION_CONTENTS))) return i;
        return -1;
    }

    /**
     * Combines the three bottle slots: -1 when all are empty, -2 when any bottle is unrecognised
     * or two bottles sit at different stages, otherwise their shared stage.
     */
    private static int stage(BrewingStandBlockEntity stand, Goal goal) {
        int found = -1;
        for (int i = 0; i < 3; i++) if (!stand.getItem(i).isEmpty()) {
            int s = stage(stand.getItem(i), goal);
            if (s < 0 || found >= 0 && found != s) return -2;
            found = s;
        }
        return found;
    }

    /**
     * Station positions are the longs encoded in "station/<long>" keys, and at most 128 are read
     * per call.
     */
    private static List<BlockPos> stations(ColonyTown town) {
        return town.strings.keySet().stream().filter(key -> key.startsWith("station/")).limit(128)
                .map(key -> BlockPos.of(Long.parseLong(key.substring("station/".length())))).toList();
    }

    /**
     * Uses the goal stored for the stand. Failing that, it guesses from the contents: a finished
     * preparation first, then regeneration or fire resistance by their product or by their own
     * stage-2 base. A healing base alone stays HARMING, because HARMING's stage 2 is the same
     * potion; HEALING is chosen only from its finished product.
     */
    private static Goal goal(ColonyTown town, BrewingStandBlockEntity stand) {
        String id = town.strings.getOrDefault(GOAL + stand.getBlockPos().asLong(), "");
        for (Goal goal : Goal.values()) if (goal.id().equals(id)) return goal;
        for (Goal goal : Goal.values()) if (goal.preparation != null) for (int i = 0; i < 3; i++)
            if (goal.finished(stand.getItem(i))) return goal;
        for (Goal goal : List.of(Goal.REGENERATION, Goal.FIRE_RESISTANCE, Goal.HEALING))
            for (int i = 0; i < 3; i++) if (goal.finished(stand.getItem(i)) || goal != Goal.HEALING
                    && stage(stand.getItem(i), goal) == 2) return goal;
        return Goal.HARMING;
    }

    /**
     * Counts bottles already headed toward a goal: matching bottles in stands assigned to it plus
     * matching cargo in live jobs. A fill or load job that carries no base bottles yet counts as
     * three, the dose it will deliver, so plan doesn't start another stand for the same demand.
     */
    private static int committed(ServerLevel level, ColonyTown town, Goal goal) {
        int count = 0;
        for (BlockPos pos : stations(town)) {
            BrewingStandBlockEntity stand = stand(level, town, pos);
            if (stand != null && goal(town, stand) == goal) for (int i = 0; i < 3; i++)
                if (stage(stand.getItem(i), goal) >= 0) count += stand.getItem(i).getCount();
        }
        for (ColonyWork work : town.live()) if (handles(work.recipe())) {
            Step step = step(work.recipe());
            if (step == null || step.goal() != goal) continue;
            int carried = 0;
            for (ItemStack stack : work.cargo()) if (stage(stack, goal) >= 0) carried += stack.getCount();
            count += carried;
            if (carried == 0 && (step.action().equals("fill") || step.action().equals("load"))) count += 3;
        }
        return count;
    }

    /**
     * Records the item blocking brewing and how many are short, at least one. It also asks the
     * town to stock that quantity unless a target for the item already exists.
     */
    private static void need(ColonyTown town, Item item, int quantity) {
        town.strings.put("brewing_blocked", ColonyRecipes.id(item));
        town.numbers.put("brewing_missing_count", (long) Math.max(1, quantity - town.count(item)));
        town.targets.putIfAbsent(ColonyRecipes.id(item), quantity);
    }

    /**
     * Collect jobs start at the stand itself; all others start at the depot, where supplies are
     * picked up. The "machine/<pos>" key lets town.busy keep a second job off the same stand.
     */
    private static void enqueue(ColonyTown town, ColonyConfig cfg, long now, BlockPos pos, Goal goal,
            String action, boolean collect) {
        ColonyPlanner.enqueue(town, "alchemy", collect ? pos : ColonyRuntime.depot(town), pos,
                PREFIX + goal.id() + "/" + action, "machine/" + pos.asLong(), 3, now, cfg);
    }

    public static void plan(ServerLevel level, ColonyTown town, ColonyConfig cfg, long now) {
        // Brewing runs only when the charter includes both logistics and alchemy.
        if (!town.charter.activities().contains("logistics") || !town.charter.activities().contains("alchemy")) return;
        // The blocked status is rebuilt on each pass, so a shortage that has been resolved stops
        // being reported.
        town.strings.remove("brewing_blocked");
        town.numbers.remove("brewing_missing_count");
        for (BlockPos pos : stations(town)) {
            BrewingStandBlockEntity stand = stand(level, town, pos);
            // Skips stands a player has open, stands mid-brew and stands that already have a job.
            if (stand == null || inUse(level, stand) || !idle(stand) || town.busy("machine/" + pos.asLong())) continue;
            Goal goal = goal(town, stand);
            int phase = stage(stand, goal);
            if (phase == -2) { town.strings.put("brewing_blocked", "mixed_batch"); continue; }
            // Finished bottles are collected first, and collection later clears the stand's goal
            // so it can be reassigned.
            if (phase == goal.bases.size()) { enqueue(town, cfg, now, pos, goal, "collect", true); continue; }
            // An empty stand takes the first goal, in declaration order, whose demand exceeds what
            // is already committed. If no goal qualifies, its stored goal is dropped.
            if (phase == -1) {
                Goal needed = null;
                for (Goal candidate : Goal.values()) if (candidate.demand(level, town) > committed(level, town, candidate)) {
                    needed = candidate; break;
                }
                if (needed == null) { town.strings.remove(GOAL + pos.asLong()); continue; }
                goal = needed; town.strings.put(GOAL + pos.asLong(), goal.id());
                // Three stored water potions allow a direct load. Otherwise a fill job turns three
                // glass bottles and a water bucket into water potions, which return to storage for
                // a later load. Missing bottles or a missing bucket are reported, and a missing
                // bucket also asks milling for water.
                if (town.countWater() >= 3) enqueue(town, cfg, now, pos, goal, "load", false);
                else if (town.count(Items.GLASS_BOTTLE) < 3) need(town, Items.GLASS_BOTTLE, 3);
                else if (town.count(Items.WATER_BUCKET) == 0) { need(town, Items.WATER_BUCKET, 1);
                    ColonyMilling.requestWater(level, town, cfg, now); }
                else enqueue(town, cfg, now, pos, goal, "fill", false);
                continue;
            }
            // Fuel is needed only when the stand has none left and no blaze powder waits in slot
            // 4.
            if (((BrewStandAccessor) stand).forest$fuel() == 0 && stand.getItem(4).isEmpty()) {
                if (town.count(Items.BLAZE_POWDER) == 0) need(town, Items.BLAZE_POWDER, 1);
                else enqueue(town, cfg, now, pos, goal, "fuel", false);
                continue;
            }
            // Here phase lies between 0 and bases.size()-1, so it picks the reagent that advances
            // the current base.
            Item reagent = goal.reagents.get(phase);
            if (town.count(reagent) == 0) { need(town, reagent, 1); continue; }
            // Every bottle must give a result with the reagent. If any does not, the stand is
            // flagged "recipe_changed" and left alone.
            boolean compatible = true;
            for (int i = 0; i < 3; i++) if (!stand.getItem(i).isEmpty()
                    && BrewService.result(level, stand.getItem(i), new ItemStack(reagent)).isEmpty()) compatible = false;
            if (compatible) enqueue(town, cfg, now, pos, goal, "stage_" + phase, false);
            else town.strings.put("brewing_blocked", "recipe_changed");
        }
    }

    /**
     * Called when a worker takes the job; it rechecks that the stand still needs this action and
     * withdraws the cost from town stores. It returns the withdrawn stacks as the job's cargo, an
     * empty list for collect, or null when the job can no longer run or the town cannot pay.
     */
    static java.util.ArrayList<ItemStack> reserve(ServerLevel level, ColonyTown town, ColonyWork work) {
        BrewingStandBlockEntity stand = stand(level, town, work.target());
        Step step = step(work.recipe());
        if (stand == null || step == null || inUse(level, stand) || !idle(stand) || goal(town, stand) != step.goal())
            return null;
        Goal goal = step.goal(); String action = step.action();
        if (action.equals("collect")) return stage(stand, goal) == goal.bases.size() ? new java.util.ArrayList<>() : null;
        if (action.equals("load")) {
            // A load proceeds only on an empty stand and only when three water potions can be
            // taken.
            java.util.List<ItemStack> dose = stage(stand, goal) == -1 ? town.takeWater(3) : null;
            return dose == null ? null : new java.util.ArrayList<>(dose);
        }
        Map<Item, Integer> cost;
        if (action.equals("fill")) { if (stage(stand, goal) != -1) return null;
            cost = Map.of(Items.GLASS_BOTTLE, 3, Items.WATER_BUCKET, 1); }
        else if (action.equals("fuel")) {
            if (((BrewStandAccessor) stand).forest$fuel() > 0 || !stand.getItem(4).isEmpty()) return null;
            cost = Map.of(Items.BLAZE_POWDER, 1); }
        else if (action.startsWith("stage_")) {
            int phase = parsePhase(action);
            if (phase < 0 || phase >= goal.reagents.size() || stage(stand, goal) != phase) return null;
            cost = Map.of(goal.reagents.get(phase), 1); }
        else return null;
        List<ItemStack> paid = town.take(cost);
        return paid == null ? null : new java.util.ArrayList<>(paid);
    }

    /**
     * Reads the number after "stage_": "stage_2" gives 2, and a non-numeric suffix gives -1.
     */
    private static int parsePhase(String action) {
        try { return Integer.parseInt(action.substring(6)); } catch (NumberFormatException invalid) { return -1; }
    }

    /**
     * Cargo must consist of ordinary stacks whose totals per item equal expected exactly; extra or
     * missing items fail.
     */
    private static boolean paid(ColonyWork work, Map<Item, Integer> expected) {
        HashMap<Item, Integer> actual = new HashMap<>();
        for (ItemStack stack : work.cargo()) {
            if (!ColonyTown.ordinary(stack)) return false;
            actual.merge(stack.getItem(), stack.getCount(), Integer::sum);
        }
        return actual.equals(expected);
    }

    /**
     * Runs at the stand after reserve. Returns false when the stand, goal, stage or cargo no
     * longer fits, and true once the change is handed to ColonyCommit or the worker is told to
     * wait.
     */
    static boolean perform(ServerLevel level, ColonyTown town, ColonyWork work) {
        BrewingStandBlockEntity stand = stand(level, town, work.target());
        Step step = step(work.recipe());
        if (stand == null || step == null || goal(town, stand) != step.goal()) return false;
        // The stand is busy or opened by a player: keep the worker waiting at it.
        if (inUse(level, stand) || !idle(stand)) { town.work.put(work.id(), work.state("WORK", 0)); return true; }
        Goal goal = step.goal(); String action = step.action();
        // Edits are made on a copy of the stand's slots; before and slots together describe the
        // inventory change passed to the commit.
        List<ItemStack> before = ColonyCommit.contents(stand);
        ArrayList<ItemStack> slots = new ArrayList<>(before), cargo = new ArrayList<>();
        // Fill leaves the stand untouched: the paid bottles and bucket become three water potions
        // and an empty bucket, which the worker carries back.
        if (action.equals("fill")) {
            if (stage(stand, goal) != -1 || !paid(work, Map.of(Items.GLASS_BOTTLE, 3, Items.WATER_BUCKET, 1))) return false;
            for (int i = 0; i < 3; i++) cargo.add(PotionContents.createItemStack(Items.POTION, Potions.WATER));
            cargo.add(new ItemStack(Items.BUCKET));
            ColonyTown candidate = ColonyCommit.copy(level, town);
            candidate.work.put(work.id(), work.cargo(List.copyOf(cargo), work.tool()).state("RETURN", 0));
            return ColonyCommit.begin(level, town, candidate, List.of());
        }
        if (action.equals("collect")) {
            if (stage(stand, goal) != goal.bases.size()) return false;
            // Collect empties the three bottle slots into the worker's cargo.
            for (int i = 0; i < 3; i++) { if (!slots.get(i).isEmpty()) cargo.add(slots.get(i).copy());
                slots.set(i, ItemStack.EMPTY); }
        } else if (action.equals("load")) {
            if (stage(stand, goal) != -1 || work.cargo().size() != 3 || work.cargo().stream()
                    .anyMatch(stack -> !ColonyTown.water(stack) || stack.getCount() != 1)) return false;
            // Load puts the three carried water potions into the bottle slots, and the cargo list
            // stays empty so the worker returns with nothing.
            for (int i = 0; i < 3; i++) slots.set(i, work.cargo().get(i).copy());
        } else if (action.equals("fuel")) {
            if (!paid(work, Map.of(Items.BLAZE_POWDER, 1)) || !slots.get(4).isEmpty()) return false;
            slots.set(4, new ItemStack(Items.BLAZE_POWDER));
        } else if (action.startsWith("stage_")) {
            int phase = parsePhase(action);
            if (phase < 0 || phase >= goal.reagents.size() || stage(stand, goal) != phase
                    || !paid(work, Map.of(goal.reagents.get(phase), 1))) return false;
            ItemStack reagent = new ItemStack(goal.reagents.get(phase));
            // Compatibility is checked again because the stand's contents may have changed since
            // planning.
            for (int i = 0; i < 3; i++) if (!slots.get(i).isEmpty()
                    && BrewService.result(level, slots.get(i), reagent).isEmpty()) return false;
            // The reagent is marked as automated before it goes into ingredient slot 3, where the
            // stand brews it.
            CustomData.update(DataComponents.CUSTOM_DATA, reagent, tag -> tag.putBoolean(
                    "forest_profession_automated_brew", true));
            slots.set(3, reagent);
        } else return false;
        // All changes go onto a copied town: the job switches to RETURN with the new cargo, and
        // collection also clears the stored goal.
        ColonyTown after = ColonyCommit.copy(level, town);
        if (action.equals("collect")) after.strings.remove(GOAL + work.target().asLong());
        after.work.put(work.id(), work.cargo(List.copyOf(cargo), work.tool()).state("RETURN", 0));
        return ColonyCommit.begin(level, town, after, List.of(),
                List.of(new ColonyCommit.InventoryChange(work.target(), level.getBlockState(work.target()), before, slots)), List.of());
    }

    private ColonyBrewing() {}
}
