/*
 * Adds extra AI goals to mobs and reacts to damage so that nearby mobs turn on the attacker.
 * install adds an ecology hunt target goal when the catalog has a profile for the mob's type. For
 * eligible monsters it also adds an observe goal and an investigate goal, which share one
 * MobTacticalMemory, plus an optional counter goal. afterDamage follows owner links back to a
 * living attacker, then sets either nearby compatible monsters or nearby iron golems on it. Two
 * static UUID-keyed cooldown maps are shared across all levels and keep their entries until
 * clearRuntime or size-triggered pruning removes them.
 */
package dev.braritec.rpg.mobai;

import dev.braritec.rpg.creature.Variants;
import dev.braritec.rpg.industry.spell.Necromancy;
import dev.braritec.rpg.mixin.MobGoalSelectorAccessor;

import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.tags.DamageTypeTags;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.OwnableEntity;
import net.minecraft.world.entity.TraceableEntity;
import net.minecraft.world.entity.ai.goal.WrappedGoal;
import net.minecraft.world.entity.animal.golem.IronGolem;
import net.minecraft.world.entity.monster.Monster;
import net.minecraft.world.entity.npc.villager.AbstractVillager;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.phys.AABB;

public final class MobIntelligenceService {
    /**
     * 120 ticks, which is six seconds at the standard 20 ticks per second; a sighting stays
     * readable this long after its last refresh.
     */
    private static final int MEMORY_TICKS = 20 * 6;
    private static final int ALLY_RADIUS = 12;
    private static final int MAX_ALLIES = 6;
    private static final int SHARE_COOLDOWN_TICKS = 40;
    private static final int GOLEM_RADIUS = 16;
    private static final int MAX_GOLEMS = 2;
    private static final int MAX_OWNER_DEPTH = 8;
    /**
     * Maps a damaged monster's UUID to the game time before which it may not rally allies again.
     */
    private static final Map<UUID, Long> SHARE_COOLDOWNS = new HashMap<>();
    /**
     * Maps a target's UUID to the tick of its next allowed volley.
     */
    private static final Map<UUID, Long> ANTI_CHEESE_VOLLEYS = new HashMap<>();
    private static boolean initialized;

    private MobIntelligenceService() {}

    /**
     * Empties both cooldown maps; otherwise entries leave only through the size-triggered pruning,
     * so this is the only full reset.
     */
    public static void clearRuntime() {
        SHARE_COOLDOWNS.clear();
        ANTI_CHEESE_VOLLEYS.clear();
    }

    /** Installs all data-driven intelligence layers. Safe to call repeatedly. */
    public static void install(Mob mob) {
        // Necromancy-marked mobs and mobs whose movement Variants owns get no goals at all, not
        // even the ecology goal.
        if (Necromancy.marked(mob) || Variants.ownsMovement(mob)) return;
        var ecology = MobEcologyCatalog.profile(entityId(mob));
        // A null profile means the type has no ecology entry; the instanceof scan keeps repeated
        // installs from stacking a second hunt goal.
        if (ecology != null && targetGoals(mob).stream().noneMatch(goal -> goal.getGoal() instanceof EcologicalHuntGoal)) {
            ((MobGoalSelectorAccessor) mob).braritecRpg$getTargetSelector().addGoal(7, new EcologicalHuntGoal(mob, ecology));
        }
        if (!(mob instanceof Monster) || !tacticalMemoryEligible(mob)) return;
        // The observer is the marker that the memory goals are already present, so a repeated call
        // returns here and the counter goal is not checked again.
        if (goals(mob).stream().anyMatch(goal -> goal.getGoal() instanceof ObserveVisibleTargetGoal)) return;
        // One memory instance is shared: the priority 0 observer writes sightings and the priority
        // 3 investigator reads them, so both must get the same object.
        var memory = new MobTacticalMemory();
        mob.getGoalSelector().addGoal(0, new ObserveVisibleTargetGoal(mob, memory, MEMORY_TICKS));
        mob.getGoalSelector().addGoal(3, new InvestigateLastSeenGoal(mob, memory));
        if (AntiCheeseCounterGoal.supports(mob)
                && goals(mob).stream().noneMatch(goal -> goal.getGoal() instanceof AntiCheeseCounterGoal)) {
            mob.getGoalSelector().addGoal(2, new AntiCheeseCounterGoal(mob));
        }
    }

    /**
     * Allows at most one volley per target every 80 ticks. A claim at tick 1000 stores 1080, a
     * claim at 1079 fails, and one at 1080 succeeds. The Long.MIN_VALUE default makes the first
     * claim for a target always succeed.
     */
    static boolean claimAntiCheeseVolley(UUID targetId, long tick) {
        long next = ANTI_CHEESE_VOLLEYS.getOrDefault(targetId, Long.MIN_VALUE);
        if (next > tick) return false;
        ANTI_CHEESE_VOLLEYS.put(targetId, tick + 80L);
        // Pruning drops only windows that have already ended, so a map with many active entries
        // can stay above 512.
        if (ANTI_CHEESE_VOLLEYS.size() > 512) ANTI_CHEESE_VOLLEYS.entrySet().removeIf(entry -> entry.getValue() <= tick);
        return true;
    }

    private static Set<WrappedGoal> goals(Mob mob) {
        return mob.getGoalSelector().getAvailableGoals();
    }

    private static Set<WrappedGoal> targetGoals(Mob mob) {
        return ((MobGoalSelectorAccessor) mob).braritecRpg$getTargetSelector().getAvailableGoals();
    }

    /**
     * Reading the observer's memory through position() also clears a memory that has expired, so
     * this report has that side effect.
     */
    public static Diagnostics diagnostics(Mob mob) {
        boolean ecology = false;
        boolean observe = false;
        boolean observeRunning = false;
        boolean investigate = false;
        BlockPos lastSeen = null;
        for (WrappedGoal goal : targetGoals(mob)) {
            if (goal.getGoal() instanceof EcologicalHuntGoal) ecology = true;
        }
        for (WrappedGoal goal : goals(mob)) {
            if (goal.getGoal() instanceof ObserveVisibleTargetGoal observer) {
                observe = true;
                observeRunning = goal.isRunning();
                lastSeen = observer.memory().position(mob.level().getGameTime());
            }
            if (goal.getGoal() instanceof InvestigateLastSeenGoal) investigate = true;
        }
        LivingEntity target = mob.getTarget();
        // The target id is the namespaced type key, and both the id and visibility are null or
        // false when the mob has no target.
        return new Diagnostics(ecology, observe, observeRunning, investigate, lastSeen,
                target == null ? null : entityId(target), target != null && mob.getSensing().hasLineOfSight(target));
    }

    public record Diagnostics(
            boolean ecologyGoal,
            boolean observerGoal,
            boolean observerRunning,
            boolean investigationGoal,
            BlockPos lastSeenPosition,
            String currentTargetId,
            boolean currentTargetVisible) {
    }

    public static void afterDamage(LivingEntity victim, DamageSource source, float baseDamage,
                                   float actualDamage, boolean blocked) {
        // Ignores victims that are Necromancy-marked, damage that did nothing or was blocked, and
        // damage types tagged NO_ANGER.
        if (Necromancy.marked(victim) || actualDamage <= 0F || blocked || source.is(DamageTypeTags.NO_ANGER)) return;
        LivingEntity attacker = responsibleLiving(source);
        if (attacker == null || attacker == victim || !attacker.isAlive()) return;
        // Creative and spectator players never draw allies or golems.
        if (attacker instanceof Player player && (player.isCreative() || player.isSpectator())) return;
        if (victim instanceof Monster monster) shareThreat(monster, attacker);
        // Golems are alerted only for Monster attackers, so a player hitting a villager rallies
        // nothing here.
        if (victim instanceof AbstractVillager && attacker instanceof Monster) alertGolems(victim, attacker);
    }

    private static void shareThreat(Monster damaged, LivingEntity attacker) {
        var family = MobIntelligenceRules.family(entityId(damaged));
        // Family NONE means the type takes no part in threat sharing, and an attacker the victim
        // counts as an ally is ignored.
        if (family == MobIntelligenceRules.Family.NONE || damaged.isAlliedTo(attacker)) return;
        long gameTime = damaged.level().getGameTime();
        // With a 40 tick cooldown, a monster hit at game time 500 rallies allies, hits from 501 to
        // 539 do nothing, and a hit at 540 rallies again.
        if (SHARE_COOLDOWNS.getOrDefault(damaged.getUUID(), Long.MIN_VALUE) > gameTime) return;
        SHARE_COOLDOWNS.put(damaged.getUUID(), gameTime + SHARE_COOLDOWN_TICKS);
        if (SHARE_COOLDOWNS.size() > 4096)
            SHARE_COOLDOWNS.entrySet().removeIf(entry -> entry.getValue() < gameTime);

        // The cast holds only for damage handled on a server level.
        ServerLevel level = (ServerLevel) damaged.level();
        // Candidates lie within 12 blocks of the victim's block on each axis. They must pass
        // sharesThreat and have no living target, so busy monsters are never retargeted.
        List<Monster> allies = level.getEntitiesOfClass(Monster.class,
                new AABB(damaged.blockPosition()).inflate(ALLY_RADIUS),
                ally -> ally != damaged && ally.isAlive() && !Necromancy.marked(ally)
                        && MobIntelligenceRules.sharesThreat(entityId(damaged), entityId(ally))
                        && (ally.getTarget() == null || !ally.getTarget().isAlive())
                        && ally.canAttack(attacker) && !ally.isAlliedTo(attacker));
        // Sorting by squared distance to the victim lets only the nearest six be retargeted.
        allies.sort(Comparator.comparingDouble(damaged::distanceToSqr));
        for (int i = 0; i < Math.min(MAX_ALLIES, allies.size()); i++) {
            allies.get(i).setTarget(attacker);
        }
    }

    /**
     * Picks idle golems within 16 blocks of the villager that can attack the attacker, and
     * retargets at most the two nearest.
     */
    private static void alertGolems(LivingEntity villager, LivingEntity attacker) {
        ServerLevel level = (ServerLevel) villager.level();
        List<IronGolem> golems = level.getEntitiesOfClass(IronGolem.class,
                new AABB(villager.blockPosition()).inflate(GOLEM_RADIUS),
                golem -> golem.isAlive() && (golem.getTarget() == null || !golem.getTarget().isAlive())
                        && golem.canAttack(attacker) && !golem.isAlliedTo(attacker));
        golems.sort(Comparator.comparingDouble(villager::distanceToSqr));
        for (int i = 0; i < Math.min(MAX_GOLEMS, golems.size()); i++) {
            golems.get(i).setTarget(attacker);
        }
    }

    /**
     * The credited entity is tried first, so an arrow's shooter wins over the arrow. The direct
     * entity is used only when the credited one leads to no living entity.
     */
    private static LivingEntity responsibleLiving(DamageSource source) {
        LivingEntity fromCause = responsibleLiving(source.getEntity());
        return fromCause != null ? fromCause : responsibleLiving(source.getDirectEntity());
    }

    /**
     * Starts at origin and follows owner links until it reaches a LivingEntity. Each step tries
     * getRootOwner and falls back to the traceable owner when that is null or the entity itself.
     * The identity set stops cycles and the walk ends at eight entities. A null owner, a
     * self-owner, a repeat or the depth limit all return null.
     */
    private static LivingEntity responsibleLiving(Entity origin) {
        Set<Entity> seen = Collections.newSetFromMap(new IdentityHashMap<>());
        Entity current = origin;
        for (int depth = 0; current != null && depth < MAX_OWNER_DEPTH && seen.add(current); depth++) {
            if (current instanceof LivingEntity living) return living;
            Entity owner = null;
            if (current instanceof OwnableEntity ownable) owner = ownable.getRootOwner();
            if ((owner == null || owner == current) && current instanceof TraceableEntity traceable) {
                owner = traceable.getOwner();
            }
            if (owner == current) break;
            current = owner;
        }
        return null;
    }

    private static boolean tacticalMemoryEligible(Mob mob) {
        // Wardens, withers and ender dragons get no tactical memory.
        String id = BuiltInRegistries.ENTITY_TYPE.getKey(mob.getType()).getPath();
        // Only the path is compared, so any namespace whose type path matches one of these is
        // excluded as well.
        return !id.equals("warden") && !id.equals("wither") && !id.equals("ender_dragon");
    }

    private static String entityId(Entity entity) {
        // The full namespaced key, used for the catalog, rule and diagnostics lookups.
        return BuiltInRegistries.ENTITY_TYPE.getKey(entity.getType()).toString();
    }
}
