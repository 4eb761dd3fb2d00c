/*
 * Feeds residents and stages small social encounters. mealDuty picks the nearest store with food
 * for a villager without live work. It walks the villager there, then submits a ColonyCommit that
 * holds a copied town with the food removed and a before/after transfer of the villager's 8 slots.
 * tick moves a saved cursor through residents, lets them eat carried food to heal, and in a
 * daytime window pairs nearby villagers for greetings. Both methods keep per-villager counters in
 * t.numbers keyed by UUID.
 */
package dev.braritec.rpg.settlement.colony;

import dev.braritec.rpg.industry.mill.MillCatalog;
import dev.braritec.rpg.settlement.CivicIdentity;
import dev.braritec.rpg.settlement.CivicRuntime;

import java.util.Comparator;
import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.SimpleContainer;
import net.minecraft.world.entity.npc.villager.Villager;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.phys.Vec3;

/** Villager sustenance and small observable social encounters. */
public final class ColonySocial {
    private ColonySocial() {
    }

    public static boolean mealDuty(Villager v, ServerLevel l, ColonyTown t, ColonyConfig cfg) {
        // Villagers with live work are skipped, so a meal trip never takes over from a job.
        if (t.live().stream().anyMatch(w -> w.worker().equals(v.getUUID().toString())))
            return false;
        String key = "meal/" + v.getUUID();
        // The day number uses 24000 ticks per day, so tick 50000 is day 2.
        long day = Math.floorDiv(ColonyRuntime.now(l), 24000);
        // Three flatbread count as one bread by integer division, so 1 bread plus 5 flatbread
        // gives 2.
        int bread = v.getInventory().countItem(Items.BREAD)
                + v.getInventory().countItem(MillCatalog.item("hearth_flatbread")) / 3;
        // Recovering means below 70% of max health with no bread equivalent on hand.
        boolean recovering = v.getHealth() < v.getMaxHealth() * .7F && bread == 0;
        // The recovery count only applies to its recorded day and reads as 0 on a new day.
        long recoveryCount = t.number("recovery_day/" + v.getUUID()) == day
                ? t.number("recovery_count/" + v.getUUID()) : 0L;
        // Skips a villager that carries 3 or more bread equivalents. Also skips one already fed
        // today, unless it is recovering with recovery meals left.
        if (bread >= 3 || (t.numbers.containsKey(key) && t.number(key) >= day
                && (!recovering || recoveryCount >= cfg.recoveryMealsPerDay())))
            return false;
        // Finds the nearest store by squared distance that is loaded, permitted, and holds
        // ordinary bread or at least 3 ordinary flatbread.
        ColonyStore store = t.stores.values().stream().filter(s -> !s.retired && l.hasChunkAt(s.pos)
                        && ColonyRuntime.permitted(l, t, s.pos, false)
                        && (s.items.stream().anyMatch(i -> i.is(Items.BREAD) && ColonyTown.ordinary(i)) || s.items
                        .stream()
                        .filter(i -> i.is(MillCatalog.item("hearth_flatbread")) && ColonyTown.ordinary(i))
                        .mapToInt(ItemStack::getCount).sum() >= 3))
                .min(Comparator.comparingDouble(s -> v.blockPosition().distSqr(s.pos))).orElse(null);
        if (store == null) {
            t.strings.put("need_food/" + v.getUUID(), "baker_replenishing");
            return false;
        }
        // 9 is squared distance, which is 3 blocks from the store centre. Beyond that, the
        // villager heads to the first permitted air block beside the store that navigation
        // accepts. A true result means the walk started, not that food was taken.
        if (v.distanceToSqr(Vec3.atCenterOf(store.pos)) > 9) {
            for (Direction d : Direction.Plane.HORIZONTAL) {
                BlockPos approach = store.pos.relative(d);
                if (ColonyRuntime.permitted(l, t, approach, false) && l.getBlockState(approach).isAir()
                        && ColonyRuntime.navigate(v, approach))
                    return true;
            }
            t.strings.put("need_food/" + v.getUUID(), "no_path");
            return false;
        }
        // Pending transfers are capped at 128, but a villager that already has an entry can still
        // replace it.
        if (t.transfers.size() >= 128 && !t.transfers.containsKey(v.getUUID().toString()))
            return false;
        Item meal = store.items.stream().filter(i -> i.is(Items.BREAD) && ColonyTown.ordinary(i))
                .mapToInt(ItemStack::getCount).sum() >= (recovering ? 1 : Math.min(cfg.foodPerResidentDay(), 3 - bread))
                ? Items.BREAD
                : MillCatalog.item("hearth_flatbread");
        // Bread is preferred, and flatbread is served in portions of 3.
        int portion = meal == Items.BREAD ? 1 : 3;
        List<ItemStack> before = ColonyCommit.contents(v.getInventory());
        // A scratch 8-slot copy tests whether the food fits without changing the real inventory.
        // Its contents become the transfer's after-image.
        SimpleContainer temporary = new SimpleContainer(8);
        for (int slot = 0; slot < 8; slot++)
            temporary.setItem(slot, before.get(slot).copy());
        // A recovering villager gets one portion. Otherwise it gets up to the daily allowance, but
        // never more than brings it to 3 bread equivalents. For example, bread 1 with an allowance
        // of 4 and flatbread as the meal gives min(4, 2) * 3 = 6 flatbread.
        int quantity = (recovering ? 1 : Math.min(cfg.foodPerResidentDay(), 3 - bread)) * portion;
        if (!temporary.addItem(new ItemStack(meal, quantity)).isEmpty()) return false;
        ColonyTown after = ColonyCommit.copy(l, t);
        // Food is removed from the copied store only, so the live town stays unchanged until the
        // commit applies.
        ColonyStore depot = after.stores.get(store.id);
        int remaining = quantity;
        for (ItemStack stack : depot.items)
            if (remaining > 0 && stack.is(meal) && ColonyTown.ordinary(stack)) {
                int amount = Math.min(remaining, stack.getCount()); stack.shrink(amount);
                remaining -= amount;
            }
        // Gives up if the ordinary stacks in the store copy cannot cover the full quantity.
        if (remaining != 0) return false;
        // The stamp combines the town with the next commit revision and is shared by the transfer
        // and the entity change.
        String stamp = t.charter.town() + ":" + (t.number("commit_revision") + 1);
        after.transfers.put(v.getUUID().toString(), new ColonyResidentTransfer(stamp, before,
                ColonyCommit.contents(temporary)));
        after.numbers.put(key, day);
        if (recovering) {
            after.numbers.put("recovery_day/" + v.getUUID(), day);
            after.numbers.put("recovery_count/" + v.getUUID(), recoveryCount + 1);
        }
        after.strings.remove("need_food/" + v.getUUID());
        return ColonyCommit.begin(l, t, after, List.of(), List.of(),
                List.of(new ColonyCommit.EntityChange(v.getUUID(), v.blockPosition(), "meal", stamp)));
    }

    public static void tick(ServerLevel l, ColonyTown t, ColonyConfig cfg) {
        long now = ColonyRuntime.now(l);
        List<Villager> people = ColonyRuntime.residents(l, t);
        // The cursor moves forward by socialParticipants on each call, so later calls reach other
        // residents. floorMod wraps it over the current list size.
        int cursor = (int) t.number("meal_cursor");
        t.numbers.put("meal_cursor", (long) (cursor + cfg.socialParticipants()));
        for (int i = 0; i < Math.min(people.size(), cfg.socialParticipants()); i++) {
            Villager v = people.get(Math.floorMod(cursor + i, people.size()));
            int bread = 0;
            // Bread is counted before the flatbread step, so that step does not change this count.
            for (int slot = 0; slot < v.getInventory().getContainerSize(); slot++)
                if (v.getInventory().getItem(slot).is(Items.BREAD)) bread += v.getInventory().getItem(slot)
                        .getCount();
            Item flat = MillCatalog.item("hearth_flatbread");
            // Eats 3 flatbread at most once per 600 ticks. It heals 2 only below 70% health, and
            // it also resets the recovery-meal timer.
            if (v.getInventory().countItem(flat) >= 3
                    && now - t.number("flatbread_meal/" + v.getUUID()) >= 600) {
                int left = 3;
                for (int slot = 0; slot < v.getInventory().getContainerSize() && left > 0;
                        slot++) {
                    ItemStack stack = v.getInventory().getItem(slot);
                    if (stack.is(flat)) {
                        int used = Math.min(left, stack.getCount());
                        v.getInventory().removeItem(slot, used);
                        left -= used;
                    }
                }
                if (v.getHealth() < v.getMaxHealth() * .7F) v.heal(2);
                t.numbers.put("flatbread_meal/" + v.getUUID(), now);
                t.numbers.put("recovery_meal/" + v.getUUID(), now);
            }
            // Below 70% health, one bread heals 2, at most once per 600 ticks since the last
            // recovery meal.
            if (v.getHealth() < v.getMaxHealth() * .7F && now - t.number("recovery_meal/" + v.getUUID()) >= 600
                    && bread > 0) {
                for (int slot = 0; slot < v.getInventory().getContainerSize(); slot++)
                    if (v.getInventory().getItem(slot).is(Items.BREAD)) {
                        v.getInventory().removeItem(slot, 1);
                        v.heal(2);
                        t.numbers.put("recovery_meal/" + v.getUUID(), now);
                        break;
                    }
            }
        }
        // Encounters run at most once per socialIntervalTicks and not while under_attack is
        // positive.
        if (now - t.number("social_at") < cfg.socialIntervalTicks() || t.number("under_attack") > 0) return;
        t.numbers.put("social_at", now);
        long time = Math.floorMod(l.getDefaultClockTime(), 24000);
        // Only day-clock times from 9000 to 12000 are used.
        if (time < 9000 || time > 12000) return;
        List<Villager> neighbours = people.stream()
                .filter(v -> !v.isSleeping() && v.getTradingPlayer() == null)
                .limit(cfg.socialParticipants()).toList();
        for (Villager v : neighbours) {
            // The partner is the closest other eligible villager within 6 blocks (36 squared) and
            // in line of sight. Pairings are not exclusive.
            Villager near = neighbours.stream().filter(
                            n -> n != v && v.distanceToSqr(n) < 36 && v.hasLineOfSight(n))
                    .min(Comparator.comparingDouble(v::distanceToSqr)).orElse(null);
            if (near == null) continue;
            v.getLookControl().setLookAt(near);
            CivicIdentity a = CivicRuntime.identity(v), b = CivicRuntime.identity(near);
            // Kin means one is listed as the other's parent, or the two share a parent. Kin get a
            // heart particle and others a happy-villager particle.
            boolean kin = a.parents().contains(CivicRuntime.lineage(near).toString())
                    || b.parents().contains(CivicRuntime.lineage(v).toString())
                    || a.parents().stream().anyMatch(b.parents()::contains);
            l.sendParticles(kin ? ParticleTypes.HEART : ParticleTypes.HAPPY_VILLAGER, v.getX(), v.getY() + 1.8,
                    v.getZ(), 1, .1, .1, .1, 0);
            t.strings.put("social/" + v.getUUID(), (kin ? "family/" : "greeting/") + near.getUUID());
        }
        ColonyState.get(l.getServer()).setDirty();
    }
}
