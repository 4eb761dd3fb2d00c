/*
 * Gives veteran mobs tactical movement and aiming. A family string derived from an entity id
 * decides whether install adds a Reposition goal that strafes toward, closes on or backs off from
 * a visible target. The static helpers are called by other combat code, and each first checks
 * ArmorSpawnDirector.veteran and line of sight, returning a plain default otherwise. commit,
 * creatureApproach and summonPosition compute aim or destination points, allyOrder sorts allies,
 * and beforeCommit runs a short side-step tracked per mob in STEPS. Candidate points pass through
 * usable, which requires loaded chunks, a solid floor and room for the mob's box.
 */
package dev.braritec.rpg.spawn;

import dev.braritec.rpg.creature.CreatureAccess;
import dev.braritec.rpg.creature.CreatureKind;
import dev.braritec.rpg.creature.ForestCreature;
import dev.braritec.rpg.creature.bestiary.BestiaryKind;
import dev.braritec.rpg.creature.bestiary.BestiaryMonster;
import dev.braritec.rpg.mobai.life.LoadedMobNavigation;

import java.util.Comparator;
import java.util.EnumSet;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.WeakHashMap;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.ai.goal.Goal;
import net.minecraft.world.entity.monster.Monster;
import net.minecraft.world.entity.monster.skeleton.AbstractSkeleton;
import net.minecraft.world.phys.Vec3;

/** Tactical movement and targeting for veteran mobs, gated on line of sight to the target. */
public final class ArmorVeteranTactics {
    /**
     * Per-mob side-step timing: finish is the tick the current step ends, next is the earliest
     * tick a new one may start, and position is its target block.
     */
    private record Step(long finish, long next, BlockPos position) {}
    /**
     * Weak keys let removed mobs drop out of this static map, which is shared by all mobs.
     */
    private static final Map<Mob, Step> STEPS = new WeakHashMap<>();
    /**
     * Maps a vanilla id path to a tactic family; paths absent here get the empty family and no
     * goal.
     */
    private static final Map<String, String> VANILLA = Map.ofEntries(
            Map.entry("zombie", "melee"), Map.entry("husk", "melee"), Map.entry("drowned", "melee"),
            Map.entry("wither_skeleton", "melee"), Map.entry("piglin", "melee"), Map.entry("zombified_piglin", "melee"),
            Map.entry("hoglin", "melee"), Map.entry("zoglin", "melee"), Map.entry("skeleton", "archer"),
            Map.entry("stray", "archer"), Map.entry("bogged", "archer"), Map.entry("pillager", "archer"),
            Map.entry("witch", "caster"), Map.entry("blaze", "caster"), Map.entry("spider", "mobile"),
            Map.entry("cave_spider", "mobile"), Map.entry("slime", "mobile"), Map.entry("magma_cube", "mobile"),
            Map.entry("creeper", "fuse"));

    /**
     * Strips a fixed namespace prefix (10 characters for "minecraft:", 15 for "braritec_rpg:")
     * and looks the rest up, so "minecraft:stray" gives "archer". Other namespaces and unknown
     * paths give an empty string.
     */
    public static String family(String id) {
        if (id.startsWith("minecraft:")) return VANILLA.getOrDefault(id.substring(10), "");
        if (!id.startsWith("braritec_rpg:")) return "";
        String path = id.substring(15);
        if (path.equals("troll")) return "troll";
        if (path.equals("goblin")) return "goblin";
        if (path.equals("werewolf")) return "werewolf";
        if (path.equals("mimic")) return "mimic";
        // A hostile, non-internal bestiary kind with a matching id yields its ability name in
        // lower case.
        for (BestiaryKind kind : BestiaryKind.values()) if (kind.role == BestiaryKind.Role.HOSTILE
                && kind.origin != BestiaryKind.Origin.INTERNAL && kind.id.equals(path)) return kind.ability.name().toLowerCase(Locale.ROOT);
        return "";
    }

    public static void install(Mob mob, String family) {
        // ForestCreature and BestiaryMonster mobs are skipped entirely.
        if (mob instanceof ForestCreature || mob instanceof BestiaryMonster) return;
        // Only these five families add a goal, so troll, goblin and ability-named families leave
        // the mob unchanged. The noneMatch check keeps repeated calls from stacking goals, and
        // fuse mobs get priority 3 instead of 1.
        if (Set.of("melee", "archer", "caster", "mobile", "fuse").contains(family)
                && mob.getGoalSelector().getAvailableGoals().stream().noneMatch(g -> g.getGoal() instanceof Reposition))
            mob.getGoalSelector().addGoal(family.equals("fuse") ? 3 : 1, new Reposition(mob, family));
    }

    /** Leads only horizontal movement of a target in line of sight, and never lets the aim point float in the air. */
    public static Vec3 commit(Mob mob, BestiaryKind kind, LivingEntity target) {
        Vec3 at = target.position();
        // Non-veterans, or a veteran that cannot see the target, get the target's plain position.
        if (!ArmorSpawnDirector.veteran(mob) || !mob.hasLineOfSight(target)) return at;
        Vec3 motion = target.getDeltaMovement().multiply(1, 0, 1);
        // Caps horizontal speed at 0.4 blocks per tick: motion (0.3, 0, 0.4) has squared length
        // 0.25 > 0.16, so it becomes (0.24, 0, 0.32).
        if (motion.lengthSqr() > 0.16) motion = motion.normalize().scale(0.4);
        // Lead is counted in ticks per ability, and negative values aim behind the target. With
        // ICE, lead 5 turns (0.24, 0, 0.32) into an offset of (1.2, 0, 1.6).
        double lead = switch (kind.ability) { case ICE -> 5; case LEAP, CHARGE -> 3; case SOUL_FIRE -> -3; case ROOTS -> 4; case SNARE -> -5; case SMASH, PILLARS -> 2; default -> 0; };
        Vec3 point = at.add(motion.scale(lead));
        BlockPos pos = BlockPos.containing(point);
        // The led point is kept only when its chunks are loaded, the block below is solid and its
        // own block has no collision shape; otherwise the current target position is used.
        return mob.level() instanceof ServerLevel l && l.hasChunkAt(pos) && l.hasChunkAt(pos.below())
                && l.getBlockState(pos.below()).isSolid() && l.getBlockState(pos).getCollisionShape(l, pos).isEmpty() ? point : at;
    }

    /** Veterans prefer shooters first, then the most wounded allies, then the nearest. */
    public static Comparator<Monster> allyOrder(Mob caster) {
        // Fallback order puts the nearest first, with the UUID breaking distance ties so the order
        // is total.
        Comparator<Monster> normal = Comparator.<Monster>comparingDouble(caster::distanceToSqr).thenComparing(Entity::getUUID);
        if (!ArmorSpawnDirector.veteran(caster)) return normal;
        // Skeletons, iceologers and wraiths take key 0 and sort ahead of all others, then a lower
        // health fraction comes first. Math.max keeps the divisor at least 1.
        return Comparator.<Monster>comparingInt(m -> m instanceof AbstractSkeleton || (m instanceof BestiaryMonster b
                        && Set.of(BestiaryKind.ICEOLOGER, BestiaryKind.WRAITH).contains(b.kind)) ? 0 : 1)
                .thenComparingDouble(m -> m.getHealth() / Math.max(1F, m.getMaxHealth())).thenComparing(normal);
    }

    public static BlockPos summonPosition(Mob caster, LivingEntity target) {
        // The default is two blocks along +x from the caster, also used when there is no visible
        // target.
        if (!ArmorSpawnDirector.veteran(caster) || target == null || !caster.hasLineOfSight(target)) return caster.blockPosition().offset(2, 0, 0);
        // This is the horizontal direction from the target to the caster, so the summon lands two
        // blocks further from the target.
        Vec3 away = caster.position().subtract(target.position()).multiply(1, 0, 1).normalize();
        return BlockPos.containing(caster.position().add(away.scale(2)));
    }

    /** Flank point beside the target, falling back to the target's own position when it is not usable. */
    public static BlockPos creatureApproach(ForestCreature mob, LivingEntity target) {
        // Within 3 blocks (squared distance under 9) the mob goes straight for the target.
        if (!ArmorSpawnDirector.veteran(mob) || !mob.hasLineOfSight(target) || mob.distanceToSqr(target) < 9) return target.blockPosition();
        Vec3 delta = target.position().subtract(mob.position()).multiply(1, 0, 1).normalize();
        double offset = mob.kind == CreatureKind.GOBLIN ? 2 : mob.kind == CreatureKind.TROLL ? 1.2 : 1.6;
        // (-dz, dx) is the horizontal direction turned a quarter turn, so the point sits beside
        // the target at the kind's offset, for example 2 blocks for a goblin.
        BlockPos point = BlockPos.containing(target.position().add(-delta.z * offset, 0, delta.x * offset));
        return usable(mob, point) ? point : target.blockPosition();
    }

    /** Side-steps before committing an attack; returns true while the step is under way. */
    public static boolean beforeCommit(Mob mob, BestiaryKind kind, LivingEntity target) {
        // Only veterans with the SMASH, GUST or CLANG ability side-step, and only while they can
        // see the target.
        if (!ArmorSpawnDirector.veteran(mob)
                || !Set.of(BestiaryKind.Ability.SMASH, BestiaryKind.Ability.GUST, BestiaryKind.Ability.CLANG).contains(kind.ability)
                || !mob.hasLineOfSight(target)) return false;
        long now = mob.level().getGameTime();
        Step step = STEPS.get(mob);
        if (step != null) {
            // During an active step the mob reports stepping until it runs into a wall
            // horizontally.
            if (now < step.finish()) return !mob.horizontalCollision;
            // Between steps, a 160-tick cooldown measured from the step's start blocks new ones.
            if (now < step.next()) return false;
        }
        Vec3 forward = target.position().subtract(mob.position()).multiply(1, 0, 1).normalize();
        // The step target is 1.5 blocks to a fixed side of the mob, relative to the direction of
        // the target.
        BlockPos pos = BlockPos.containing(mob.position().add(-forward.z * 1.5, 0, forward.x * 1.5));
        if (!usable(mob, pos)) {
            // An unusable spot still records a step whose finish equals now, so the mob waits out
            // the full cooldown before trying again.
            STEPS.put(mob, new Step(now, now + 160, pos));
            return false;
        }
        // A step lasts 10 ticks, and the move at speed 0.85 is issued only once, here.
        STEPS.put(mob, new Step(now + 10, now + 160, pos));
        LoadedMobNavigation.moveExact(mob, pos, 0.85);
        return true;
    }

    /**
     * Checks that the point and its floor are in loaded chunks, that CreatureAccess.allows the
     * point, that the floor block is solid, and that the mob's bounding box moved to the block's
     * bottom centre collides with nothing.
     */
    private static boolean usable(Mob mob, BlockPos point) {
        return mob.level() instanceof ServerLevel l && l.hasChunkAt(point) && l.hasChunkAt(point.below())
                && CreatureAccess.allows(l, point, null) && l.getBlockState(point.below()).isSolid()
                && l.noCollision(mob, mob.getBoundingBox().move(Vec3.atBottomCenterOf(point).subtract(mob.position())));
    }

    /**
     * MOVE-flagged goal that walks a veteran to a one-off offset point chosen in canUse, bounded
     * by a 12-tick budget and a 160-tick cooldown held in next.
     */
    private static final class Reposition extends Goal {
        private final Mob mob; private final String family; private long next; private int remaining;
        private Vec3 destination; private LivingEntity observed;
        Reposition(Mob mob, String family) { this.mob = mob; this.family = family; setFlags(EnumSet.of(Flag.MOVE)); }
        @Override public boolean canUse() {
            if (!(mob.level() instanceof ServerLevel level) || level.getGameTime() < next) return false;
            LivingEntity target = mob.getTarget();
            // Acts only between 3 blocks (4 for fuse) and 14 blocks from a living target it can
            // see.
            if (target == null || !target.isAlive() || !mob.hasLineOfSight(target) || mob.distanceToSqr(target) > 196
                    || mob.distanceToSqr(target) < (family.equals("fuse") ? 16 : 9)) return false;
            observed = target;
            Vec3 forward = target.position().subtract(mob.position()).multiply(1, 0, 1).normalize();
            // UUID parity fixes each mob's strafe side at 2 blocks left or right, so it stays the
            // same across activations.
            Vec3 side = new Vec3(-forward.z, 0, forward.x).scale((mob.getUUID().getLeastSignificantBits() & 1L) == 0 ? 2 : -2);
            Vec3 point = switch (family) {
                case "melee", "fuse" -> mob.position().add(side).add(forward.scale(1.0));
                // Archers within 7 blocks also back off 2 blocks, casters retreat 2 and strafe 1,
                // and melee and fuse mobs strafe while closing 1 block.
                case "archer" -> mob.position().add(side).subtract(forward.scale(mob.distanceToSqr(target) < 49 ? 2 : 0));
                case "caster" -> mob.position().subtract(forward.scale(2)).add(side.scale(0.5));
                default -> mob.position().add(side);
            };
            BlockPos pos = BlockPos.containing(point);
            // If the first point fails, mobile families try the block one higher.
            if (family.equals("mobile") && !usable(mob, pos)) pos = pos.above();
            // A failed pick retries after 60 ticks instead of on every tick.
            if (!usable(mob, pos)) { next = level.getGameTime() + 60; return false; }
            destination = Vec3.atBottomCenterOf(pos);
            return true;
        }
        @Override public boolean requiresUpdateEveryTick() { return true; }
        /**
         * The 12 remaining ticks bound the move, and next is pushed 160 ticks ahead so a fresh
         * reposition waits out that cooldown.
         */
        @Override public void start() { remaining = 12; next = mob.level().getGameTime() + 160; LoadedMobNavigation.moveExact(mob, BlockPos.containing(destination), 1.0); }
        /**
         * Ends when the budget runs out, the target changes, dies or leaves sight, or navigation
         * finishes; the pre-decrement counts this call.
         */
        @Override public boolean canContinueToUse() { return --remaining > 0 && mob.getTarget() == observed && observed.isAlive() && mob.hasLineOfSight(observed) && !mob.getNavigation().isDone(); }
        /**
         * Clears the path and the observed target so that no stale entity is held.
         */
        @Override public void stop() { mob.getNavigation().stop(); observed = null; }
    }
    private ArmorVeteranTactics() {}
}
