/*
 * Queues and carries out colony fishing and shearing. plan resets a per-day fish counter. When the
 * charter enables the activity, stores are short and a usable tool exists, it enqueues one job for
 * the first nearby candidate not already busy, then passes on to tool-repair planning. perform
 * runs when a worker reaches the entity named by the job's recipe UUID: it rechecks the target and
 * collects loot into a list. It then commits a copied town in which the job moves to RETURN,
 * carrying the load and a worn tool, together with an entity change for the target.
 */
package dev.braritec.rpg.settlement.colony;

import dev.braritec.rpg.industry.husbandry.HusbandryData;
import dev.braritec.rpg.industry.linked.LinkedFish;
import dev.braritec.rpg.settlement.mixin.ColonyShearingAccess;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.tags.ItemTags;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.animal.fish.AbstractFish;
import net.minecraft.world.entity.animal.fish.Cod;
import net.minecraft.world.entity.animal.fish.Salmon;
import net.minecraft.world.entity.animal.sheep.Sheep;
import net.minecraft.world.entity.npc.villager.Villager;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.storage.loot.BuiltInLootTables;
import net.minecraft.world.phys.AABB;

/** Plans and performs colony fishing and sheep shearing. */
public final class ColonyFieldwork {
    private ColonyFieldwork() {}

    public static void plan(ServerLevel l, ColonyTown t, ColonyConfig cfg, long now) {
        // Days are 24000 ticks; e.g. tick 50000 is day 2, and the first plan call on a new day
        // zeroes fish_count.
        long day = Math.floorDiv(now, 24000);
        if (t.number("field_day") != day) {
            t.numbers.put("field_day", day);
            t.numbers.put("fish_count", 0L);
        }
        // Fishing is planned while fewer than 8 cod plus salmon are stored and fewer than 6 fish
        // were taken today.
        if (t.charter.activities().contains("fishing")
                && t.count(Items.COD) + t.count(Items.SALMON) < 8
                && t.number("fish_count") < 6L && t.usable(Items.FISHING_ROD) > 0) {
            // Candidates are unnamed fish not from buckets, within 24 blocks of the town centre at
            // permitted positions, limited to cod, salmon or LinkedFish and capped at 12.
            List<AbstractFish> fish = l.getEntitiesOfClass(AbstractFish.class,
                            new AABB(t.charter.center()).inflate(24.0),
                            f -> f.isAlive() && !f.hasCustomName() && !f.fromBucket()
                                    && ColonyRuntime.permitted(l, t, f.blockPosition(), false))
                    .stream().filter(f -> f instanceof Cod || f instanceof Salmon || f instanceof LinkedFish)
                    .limit(12).toList();
            // Only the first candidate without a busy claim is enqueued, so each call adds at most
            // one fishing job; the fish/<uuid> claim keeps two jobs off one fish.
            for (AbstractFish f : fish) if (!t.busy("fish/" + f.getUUID())) {
                ColonyPlanner.enqueue(t, "fishing", ColonyRuntime.depot(t), f.blockPosition(),
                        f.getUUID().toString(), "fish/" + f.getUUID(), 3, now, cfg);
                break;
            }
        }
        if (t.charter.activities().contains("gathering") && ColonyRecipes.countTag(t, ItemTags.WOOL) < 12
                && t.usable(Items.SHEARS) > 0) {
            // Sheep must be adult, unsheared, unleashed, registered as a town animal, and either
            // unkept or kept by the charter's actor.
            List<Sheep> sheep = l.getEntitiesOfClass(Sheep.class, new AABB(t.charter.center()).inflate(24.0),
                    s -> s.isAlive() && !s.isBaby() && !s.isSheared() && !s.isLeashed()
                            && t.strings.containsKey("animal/" + s.getUUID())
                            && (HusbandryData.of(s).keeper == null
                                    || HusbandryData.of(s).keeper.equals(t.charter.actor()))
                            && ColonyRuntime.permitted(l, t, s.blockPosition(), false))
                    .stream().limit(8).toList();
            for (Sheep s : sheep) if (!t.busy("sheep/" + s.getUUID())) {
                ColonyPlanner.enqueue(t, "husbandry", ColonyRuntime.depot(t), s.blockPosition(),
                        s.getUUID().toString(), "sheep/" + s.getUUID(), 3, now, cfg);
                break;
            }
        }
        ColonyToolRepair.plan(l, t, cfg, now);
    }

    public static boolean perform(ServerLevel l, ColonyTown t, Villager worker, ColonyWork w) {
        Entity target;
        // The job's recipe field carries the target entity UUID; a malformed value fails the job
        // instead of throwing.
        try { target = l.getEntity(UUID.fromString(w.recipe())); } catch (IllegalArgumentException e) { return false; }
        // Named targets are refused unless they are sheep registered to the town; the worker must
        // also see the target and be within 4.5 blocks, since 20.25 is 4.5 squared.
        if (target == null || !target.isAlive() || target.hasCustomName() && !(target instanceof Sheep s
                && t.strings.containsKey("animal/" + s.getUUID()))
                || !worker.hasLineOfSight(target) || worker.distanceToSqr(target) > 20.25
                || !ColonyRuntime.permitted(l, t, target.blockPosition(), false) || t.strings.size() > 7900) return false;
        ArrayList<ItemStack> load = new ArrayList<>();
        String action;
        // Shearing runs the shear loot table through the mixin accessor with the job's tool,
        // collecting a copy of each drop into load.
        if (target instanceof Sheep sheep && w.type().equals("husbandry")) {
            UUID keeper = HusbandryData.of(sheep).keeper;
            if (!w.tool().is(Items.SHEARS) || sheep.isSheared() || sheep.isBaby() || sheep.isLeashed()
                    || !t.strings.containsKey("animal/" + sheep.getUUID())
                    || keeper != null && !keeper.equals(t.charter.actor())) return false;
            ((ColonyShearingAccess) sheep).forest$prepareShearing(l, BuiltInLootTables.SHEAR_SHEEP, w.tool(),
                    (world, stack) -> load.add(stack.copy()));
            action = "shear";
        } else if (target instanceof AbstractFish fish && w.type().equals("fishing")) {
            // The daily cap of 6 is checked again here because other jobs may have landed since
            // planning; a fish ColonyProduction reports as consumed is also refused.
            if (!w.tool().is(Items.FISHING_ROD) || fish.fromBucket() || t.number("fish_count") >= 6
                    || ColonyProduction.consumed(l, fish)) return false;
            // Rolls the fish's own loot table as if the worker killed it, adding copies of the
            // results to load.
            fish.getLootTable().ifPresent(key -> fish.dropFromLootTable(l,
                    worker.damageSources().mobAttack(worker), false, key, stack -> load.add(stack.copy())));
            action = "fish";
        } else return false;
        // An empty haul, or one of more than 12 stacks, aborts before any state changes.
        if (load.isEmpty() || load.size() > 12) return false;
        // All updates go into a copy, so t changes only through ColonyCommit.begin; the production
        // entry tags the target with the town and job id.
        ColonyTown after = ColonyCommit.copy(l, t);
        String stamp = t.charter.town() + ":" + w.id();
        after.strings.put("production/" + target.getUUID(), action + "/" + stamp);
        if (action.equals("fish")) after.numbers.merge("fish_count", 1L, Long::sum);
        after.work.put(w.id(), w.cargo(List.copyOf(load), ColonyExecution.wear(w.tool())).state("RETURN", 0));
        return ColonyCommit.begin(l, t, after, List.of(), List.of(),
                List.of(new ColonyCommit.EntityChange(target.getUUID(), target.blockPosition(), action, stamp)));
    }
}
