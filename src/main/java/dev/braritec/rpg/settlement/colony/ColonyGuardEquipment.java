/*
 * Handles a colony guard's sword around patrol duty. recover finds an unassigned QUEUED
 * logistics_return job keyed to this guard and, once the guard can reach its source, replaces it
 * under the same id with a patrol job carrying a copy of the sword. rest and returnTool move an
 * equipment job to RETURN and carry its sword to the nearest bound depot that has room. Progress
 * lives in town.work and blocking reasons in town.strings under guard_blocked/ plus the UUID. Each
 * change marks ColonyState dirty.
 */
package dev.braritec.rpg.settlement.colony;

import dev.braritec.rpg.settlement.diplomacy.DiplomacyService;

import java.util.Comparator;
import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.tags.ItemTags;
import net.minecraft.world.entity.npc.villager.Villager;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;

final class ColonyGuardEquipment {
    /**
     * Null work with waiting true means a sword return is pending but not yet collected. Null with
     * waiting false means none is pending.
     */
    record Recovery(ColonyWork work, boolean waiting) {}

    private static void dirty(ServerLevel level) {
        ColonyState.get(level.getServer()).setDirty();
    }

    /**
     * The block center must be within 3 blocks (squared distance 9), with a clear collider line
     * from the eyes or a hit on that block. A guard 2 blocks across and 2 down is at squared
     * distance 8 and passes the distance test.
     */
    private static boolean reaches(ServerLevel level, Villager guard, BlockPos point) {
        if (point.distToCenterSqr(guard.position()) > 9.0) return false;
        BlockHitResult hit = level.clip(new ClipContext(
                guard.getEyePosition(),
                Vec3.atCenterOf(point),
                ClipContext.Block.COLLIDER,
                ClipContext.Fluid.NONE,
                guard));
        return hit.getType() == HitResult.Type.MISS || hit.getBlockPos().equals(point);
    }

    /** Turns a queued sword return for this guard into patrol work once the guard reaches its source. */
    static Recovery recover(ServerLevel level, ColonyTown town, Villager guard) {
        String key = "guard/" + guard.getStringUUID();
        // Only a no-cargo, one-sword job with no worker qualifies, and among several the smallest
        // id wins.
        ColonyWork pending = town.live().stream()
                .filter(w -> w.type().equals("logistics_return") && w.worker().isEmpty()
                        && w.sourceKey().equals(key) && w.phase().equals("QUEUED")
                        && w.cargo().isEmpty() && w.tool().is(ItemTags.SWORDS) && w.tool().getCount() == 1)
                .min(Comparator.comparingLong(ColonyWork::id))
                .orElse(null);
        if (pending == null) return new Recovery(null, false);
        // Wait while the source is unloaded or outside the defender's area.
        if (!level.hasChunkAt(pending.source())
                || !DiplomacyService.defenderArea(guard, level, town, pending.source())) {
            town.strings.put("guard_blocked/" + guard.getUUID(), "waiting_weapon_return");
            return new Recovery(null, true);
        }
        // Before the retry time the guard just waits, and the blocked status stays as it was.
        if (pending.retry() > ColonyRuntime.now(level)) return new Recovery(null, true);
        if (!reaches(level, guard, pending.source())) {
            town.strings.put("guard_blocked/" + guard.getUUID(), "recovering_gear");
            // Retry navigation once every 20 ticks.
            if (guard.tickCount % 20 == 0 && !ColonyRuntime.navigate(guard, pending.source()))
                town.strings.put("guard_blocked/" + guard.getUUID(), "weapon_route");
            return new Recovery(null, true);
        }

        // Reusing the pending id makes the put below overwrite the return job. Attempts and
        // created carry over, and the patrol targets the charter center.
        ColonyWork patrol = new ColonyWork(
                pending.id(), "patrol", guard.getStringUUID(), pending.source(), town.charter.center(), "",
                "GUARD", 0, pending.attempts(), 0L, "", List.of(), pending.tool().copy(), key,
                0, pending.created());
        town.work.put(patrol.id(), patrol);
        town.strings.remove("pickups/" + patrol.id());
        dirty(level);
        return new Recovery(patrol, false);
    }

    /** Moves the equipment work into the return phase and brings the tool back to a store. */
    static boolean rest(ServerLevel level, ColonyTown town, Villager guard, ColonyWork equipment) {
        // Only a null job gives false, because returnTool reports true on every path.
        if (equipment == null) return false;
        // The phase is switched to RETURN and stored once, so later calls go straight to
        // returning.
        if (!equipment.phase().equals("RETURN")) {
            equipment = equipment.state("RETURN", 0);
            town.work.put(equipment.id(), equipment);
            dirty(level);
        }
        return returnTool(level, town, guard, equipment);
    }

    /** Brings the guard's tool to the nearest fitting store; always returns true. */
    static boolean returnTool(ServerLevel level, ColonyTown town, Villager guard, ColonyWork equipment) {
        if (!equipment.cargo().isEmpty()) {
            // Carried cargo is released instead of being stored here.
            ColonyExecution.release(level, town, guard.getStringUUID(), guard.blockPosition(), "guard_relieving");
            return true;
        }
        // A job with no tool has nothing to store, so it is marked returned at once.
        if (equipment.tool().isEmpty()) {
            town.work.put(equipment.id(), equipment.returned());
            ColonyExecution.clearVisual(guard);
            dirty(level);
            return true;
        }

        List<ItemStack> cargo = List.of(equipment.tool());
        // A store qualifies only if it is not retired, is loaded and permitted, holds a depot
        // bound to this town and this store id, and fits the sword. The nearest by squared
        // distance wins.
        ColonyStore store = town.stores.values().stream()
                .filter(s -> !s.retired && level.hasChunkAt(s.pos)
                        && ColonyRuntime.permitted(level, town, s.pos, false)
                        && level.getBlockEntity(s.pos) instanceof ColonyDepotEntity depot
                        && depot.town.equals(town.charter.town()) && depot.binding.equals(s.id) && town.fitsAt(s, cargo))
                .min(Comparator.comparingDouble(s -> s.pos.distToCenterSqr(guard.position())))
                .orElse(null);
        if (store == null) {
            town.strings.put("guard_blocked/" + guard.getUUID(), "return_store_full");
            return true;
        }
        if (!reaches(level, guard, store.pos)) {
            town.strings.put("guard_blocked/" + guard.getUUID(), "returning_gear");
            // Retry navigation once every 20 ticks.
            if (guard.tickCount % 20 == 0 && !ColonyRuntime.navigate(guard, store.pos))
                town.strings.put("guard_blocked/" + guard.getUUID(), "weapon_route");
            return true;
        }
        // If the store refuses the sword, nothing changes and the next call tries again.
        if (!town.putAt(store, cargo)) return true;

        town.work.put(equipment.id(), equipment.returned());
        ColonyExecution.clearVisual(guard);
        town.strings.remove("guard_blocked/" + guard.getUUID());
        dirty(level);
        return true;
    }

    private ColonyGuardEquipment() {}
}
