/*
 * Caps how many escorts a captain can field at once: at most 8 units and 24 points, with each unit
 * costing 1 to 24. choose picks a deterministic subset in UUID order. select, defensePool and
 * active apply that choice to live mobs so only the chosen members of a group act, while
 * roomForTemporary checks whether one more unit of a given cost still fits.
 */
package dev.braritec.rpg.industry;

import dev.braritec.rpg.creature.bestiary.BestiaryConstruct;
import dev.braritec.rpg.industry.city.GolemCatalog;
import dev.braritec.rpg.industry.city.MaterialGolem;
import dev.braritec.rpg.industry.forging.CreativeMobContexts;
import dev.braritec.rpg.industry.pets.PetService;
import dev.braritec.rpg.industry.pets.RefugeService;
import dev.braritec.rpg.industry.spell.BoneGuardian;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.UUID;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.PathfinderMob;
import net.minecraft.world.entity.animal.golem.IronGolem;
import net.minecraft.world.entity.animal.wolf.Wolf;

/** Total standing escort budget for one captain. */
public final class TroopBudget {
    public static final int POINTS = 24;
    public static final int MAX_UNITS = 8;

    public record Candidate(UUID id, int cost) {
        public Candidate {
            // Rejects a null id or a cost outside 1..24, so select throws if cost returns more
            // than 24 for a standing mob.
            if (id == null || cost < 1 || cost > POINTS) throw new IllegalArgumentException("Invalid troop cost");
        }
    }

    /** Deterministically choose units in UUID order within the point and unit limits. */
    public static List<UUID> choose(List<Candidate> candidates) {
        ArrayList<UUID> out = new ArrayList<>();
        int used = 0;
        // Identical records collapse into one; if a UUID appears again with a different cost, the
        // copy met first after sorting is used and later copies are skipped.
        for (Candidate c : candidates.stream().distinct().sorted(Comparator.comparing(Candidate::id)).toList()) {
            if (out.contains(c.id())) continue;
            // Greedy: a unit that would overflow is skipped, but cheaper later units may still
            // fit. With costs 20, 5 and 4 in UUID order, 20 and 4 are taken for 24 points.
            if (used + c.cost() <= POINTS && out.size() < MAX_UNITS) { out.add(c.id()); used += c.cost(); }
        }
        return List.copyOf(out);
    }

    public static int cost(PathfinderMob mob) {
        // Bone guardians cost 2, constructs report their own cost, iron golems take theirs from
        // the golem catalog, and everything else costs 1.
        return mob instanceof BoneGuardian ? 2 : mob instanceof BestiaryConstruct b ? b.troopCost()
            : mob instanceof IronGolem g ? GolemCatalog.spec(g).cost() : 1;
    }

    public static boolean roomForTemporary(ServerPlayer player, PathfinderMob existing, int cost) {
        if (cost < 1 || cost > POINTS) return false;
        // Keyed by UUID, so a mob that is both on the roster and nearby counts only once.
        LinkedHashMap<UUID, PathfinderMob> units = new LinkedHashMap<>();
        TroopPlatform platform = TroopPlatform.get();
        if (platform != null) for (PathfinderMob mob : platform.roster(player)) {
            if (mob != existing && mob.isAlive() && standing(mob)) units.put(mob.getUUID(), mob);
        }
        for (PathfinderMob mob : player.level().getEntitiesOfClass(PathfinderMob.class,
                player.getBoundingBox().inflate(32.0D), m -> m != existing && m.isAlive() && standing(m) && (
                    m instanceof IronGolem g && g.isPlayerCreated()
                    || m instanceof Wolf w && w.isTame() && w.getOwnerReference() != null && player.getUUID().equals(w.getOwnerReference().getUUID())
                    || m instanceof BestiaryConstruct b && player.getUUID().equals(b.creator()) || m instanceof BoneGuardian))) {
            units.put(mob.getUUID(), mob);
            // Stops as soon as eight units are counted, since no new unit could join.
            if (units.size() >= MAX_UNITS) return false;
        }
        // Example: five units at 4 points each use 20, so a new unit costing 4 fits and one
        // costing 5 does not.
        return units.size() < MAX_UNITS && units.values().stream().mapToInt(TroopBudget::cost).sum() + cost <= POINTS;
    }

    public static boolean supported(PathfinderMob m) {
        return !RefugeService.bound(m) && (
            m instanceof IronGolem g && g.isPlayerCreated() || m instanceof Wolf w && w.isTame());
    }
    /**
     * A unit does not stand if it is pet-enabled, dead, without AI or riding something, or if its
     * order ceases fire, waits or retreats.
     */
    public static boolean standing(PathfinderMob m) {
        if (PetService.enabled(m)) return false;
        if (!m.isAlive() || m.isNoAi() || m.isPassenger()) return false;
        if (m.level() instanceof ServerLevel l) {
            TroopOrders.Order o = TroopOrders.get(l).order(m.getUUID());
            if (o != null && (o.cease() || o.command() == TroopCommand.WAIT.ordinal() || o.command() == TroopCommand.RETREAT.ordinal())) return false;
        }
        return true;
    }
    public static List<PathfinderMob> select(List<PathfinderMob> all) {
        HashSet<UUID> ids = new HashSet<>(choose(all.stream().filter(TroopBudget::standing)
            .map(m -> new Candidate(m.getUUID(), cost(m))).toList()));
        return all.stream().filter(m -> ids.contains(m.getUUID())).sorted(Comparator.comparing(Entity::getUUID)).toList();
    }
    /** The platform-known peer group, a nearby group for constructs, or null when neither applies. */
    public static List<PathfinderMob> defensePool(PathfinderMob m) {
        TroopPlatform p = TroopPlatform.get();
        List<PathfinderMob> pool = p == null ? null : p.defenseGroup(m);
        if (pool != null) return pool;
        if (m instanceof BestiaryConstruct b && m.level() instanceof ServerLevel l) {
            // A construct with no creator has no peers and gets an empty list rather than null.
            if (b.creator() == null) return List.of();
            return l.getEntitiesOfClass(PathfinderMob.class, m.getBoundingBox().inflate(32),
                v -> v instanceof BestiaryConstruct g && b.creator().equals(g.creator())
                    || v instanceof MaterialGolem material && b.creator().equals(material.creator())
                    || v instanceof Wolf w && w.isTame() && w.getOwnerReference() != null
                        && b.creator().equals(w.getOwnerReference().getUUID()));
        }
        return null;
    }
    public static boolean active(PathfinderMob m) {
        if (CreativeMobContexts.owned(m)
            && !CreativeMobContexts.validOwner(m)) return false;
        // Mobs outside the budget, or on the client side, are never limited here.
        if (!supported(m) || !(m.level() instanceof ServerLevel)) return true;
        if (!standing(m)) return false;
        List<PathfinderMob> pool = defensePool(m);
        // With no group the mob acts freely; otherwise it acts only if the budget selection of its
        // group includes it.
        return pool == null || select(pool).contains(m);
    }
    private TroopBudget() {}
}
