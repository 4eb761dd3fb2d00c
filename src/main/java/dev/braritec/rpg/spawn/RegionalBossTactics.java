/*
 * Runs a regional boss's attack cycle as a high-priority goal: it approaches a legal target,
 * commits to one telegraphed pattern, winds up, then strikes and recovers. Each tick takes exactly
 * one path in a fixed order: the field count runs first, then dash, windup, flank, recovery, chase
 * or investigate, and finally the start of a new attack. The pattern's rule name, origin, marked
 * spot and direction are fixed when the attack starts and stay fixed through warning, impact and
 * recovery. Lane geometry, ring radii and nearby supporting monsters decide who is hit, and struck
 * UUIDs stop a target from being hit twice in one attack.
 */
package dev.braritec.rpg.spawn;

import dev.braritec.rpg.challenge.DesignedEncounterRhythm;
import dev.braritec.rpg.challenge.GeneralChallengeRuntime;
import dev.braritec.rpg.creature.CreatureAccess;
import dev.braritec.rpg.enemy.EnemyRuntime;
import dev.braritec.rpg.industry.CombatSignals;
import dev.braritec.rpg.industry.siege.BallistaControlState;
import dev.braritec.rpg.industry.ui.ActionStatus;
import dev.braritec.rpg.mobai.life.LoadedMobNavigation;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.EnumSet;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;
import java.util.WeakHashMap;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.tags.FluidTags;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.OwnableEntity;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.ai.goal.Goal;
import net.minecraft.world.entity.monster.Monster;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;

/**
 * Gives regional bosses short, telegraphed attack patterns.
 */
public final class RegionalBossTactics extends Goal {

    /**
     * Mobs that already have the goal, kept in weak keys so removed mobs are not held; it lets
     * install be called repeatedly without stacking goals.
     */
    private static final Set<Mob> INSTALLED = Collections.newSetFromMap(new WeakHashMap<>());


    /**
     * A ground strip starting at start, running length blocks along direction (assumed unit,
     * horizontal), and reaching width blocks to either side.
     */
    public record Lane(Vec3 start, Vec3 direction, double length, double width) {
    }

    public static void install(Mob mob) {
        if (INSTALLED.add(mob)) {
            // Priority -2 runs ahead of ordinary goals, and MOVE and LOOK let it override their
            // pathing and aiming.
            mob.getGoalSelector().addGoal(-2, new RegionalBossTactics(mob));
        }
    }

    private final Mob mob;
    /**
     * Ticks left before the telegraphed strike lands; it is set to 40 or 60 when an attack starts.
     */
    private int windup;
    /**
     * Cooldown ticks after a strike during which the boss stands still; a new attack can only
     * begin once it reaches zero.
     */
    private int recovery = 60;

    /**
     * Ticks left on a lingering area effect; impact repeats every 10 ticks while it counts down.
     */
    private int field;
    private int sequence;
    private int dash;
    /**
     * Stage captured at attack start so that phase changes mid-attack don't alter the pattern's
     * shape; zero means use the live phase.
     */
    private int committedStage;
    private int flankTicks;
    /**
     * The previous attack's marked spot, reused as a second patch when it is still close enough.
     */
    private Vec3 secondary = Vec3.ZERO;
    private Vec3 flank = Vec3.ZERO;
    private boolean remembered;
    private boolean recoveryAnnounced;
    private Vec3 origin = Vec3.ZERO;
    private Vec3 marked = Vec3.ZERO;
    private Vec3 direction = Vec3.ZERO;
    private UUID victim;
    private Vec3 lastSeen = Vec3.ZERO;
    private int investigate;
    /**
     * UUIDs damaged or pushed in the current attack; they are cleared only when a new attack
     * starts, so field re-impacts skip them.
     */
    private final Set<UUID> struck = new HashSet<>();
    /**
     * Empty until the first attack, which keeps the recovery notice from showing before anything
     * happened.
     */
    private String rule = "";

    public RegionalBossTactics(Mob mob) {
        this.mob = mob;
        setFlags(EnumSet.of(Flag.MOVE, Flag.LOOK));
    }

    @Override
    public void start() {
        flankTicks = 0;
        committedStage = 0;
        dash = 0;
        field = 0;
        windup = 0;
        // Staggers the first cooldown by UUID: floorMod gives 0 to 2, so 60, 80 or 100 ticks.
        recovery = 60 + Math.floorMod(mob.getUUID().hashCode(), 3) * 20;
        mob.getNavigation().stop();
    }

    @Override
    public boolean requiresUpdateEveryTick() {
        return true;
    }

    /**
     * A target counts only when alive, in the same level, attackable, not allied and within 24
     * blocks (576 squared); a player must also be eligible for this boss's arena.
     */
    private boolean legal(LivingEntity target) {
        RegionalBossArena.view(mob);
        return target != null && target.isAlive() && target.level() == mob.level()
                && mob.canAttack(target) && !mob.isAlliedTo(target)
                && mob.distanceToSqr(target) <= 576.0
                && (!(target instanceof ServerPlayer player) || RegionalBossArena.eligible(player, mob));
    }

    @Override
    public boolean canUse() {
        return RegionalBossArena.view(mob) != null && legal(mob.getTarget());
    }

    @Override
    public boolean canContinueToUse() {
        return canUse();
    }

    @Override
    public void stop() {
        flankTicks = 0;
        committedStage = 0;
        dash = 0;
        field = 0;
        windup = 0;
        recovery = 60;
        victim = null;
        mob.getNavigation().stop();
    }

    private int liveStage() {
        RegionalBossArena.View view = RegionalBossArena.view(mob);
        return view == null ? 1 : view.phase();
    }

    private int stage() {
        // During an attack the committed stage wins; between attacks the live phase is used, or 1
        // when there is no arena view.
        return committedStage > 0 ? committedStage : liveStage();
    }

    /**
     * Picks the pattern name: the arena id, except the convergence archon borrows other bosses'
     * patterns. It uses sequence before it is incremented.
     */
    private String select() {
        RegionalBossArena.View view = RegionalBossArena.view(mob);
        String boss = view == null ? "" : view.id();
        if (boss.equals("convergence_archon")) {
            // The cycle length is capped at the stage, so stage 1 always gives withered_pharaoh,
            // stage 2 alternates pharaoh and ash_herald, and stage 3 or more cycles through all
            // three.
            return switch (sequence % Math.min(3, stage())) {
                case 1 -> "ash_herald";
                case 2 -> "void_castellan";
                default -> "withered_pharaoh";
            };
        }
        return boss;
    }

    @Override
    public void tick() {
        if (!(mob.level() instanceof ServerLevel level) || mob.isNoAi()) {
            return;
        }
        LivingEntity target = mob.getTarget();
        if (!legal(target)) {
            return;
        }
        // This runs before the returns below, so a lingering field keeps pulsing during recovery.
        // From 40 it fires at 30, 20, 10 and 0.
        if (field > 0) {
            field--;
            if (field % 10 == 0) {
                warning(level);
                impact(level);
            }
        }
        // Dash: 8 ticks at 0.35 blocks per tick, about 2.8 blocks, along the locked direction.
        if (dash > 0) {
            mob.getNavigation().stop();
            Vec3 step = direction.scale(0.35);
            BlockPos stepAt = BlockPos.containing(mob.position().add(step));
            // Aborts on a blocked cell, a missing solid floor or a collision. An aborted dash
            // returns without any impact.
            if (!CreatureAccess.allows(level, stepAt, null)
                    || !level.getBlockState(stepAt.below()).isSolid()
                    || !level.noCollision(mob, mob.getBoundingBox().move(step))) {
                dash = 0;
                return;
            }
            mob.setDeltaMovement(step.x, mob.getDeltaMovement().y, step.z);
            if (--dash == 0) {
                impact(level);
                // A dash that hits no one is punished with a longer cooldown of at least 70 ticks.
                if (struck.isEmpty()) {
                    recovery = Math.max(recovery, 70);
                }
                mob.setDeltaMovement(0.0, mob.getDeltaMovement().y, 0.0);
            }
            return;
        }
        if (windup > 0) {
            // An active seal during a raid lord windup cancels the attack and leaves the boss
            // weakened, with a 70-tick recovery.
            if (rule.equals("raid_lord") && RegionalBossArena.active(mob, "seal")) {
                windup = 0;
                field = 0;
                recovery = 70;
                mob.getNavigation().stop();
                mob.addEffect(new MobEffectInstance(MobEffects.WEAKNESS, 40, 0));
                return;
            }
            mob.getNavigation().stop();
            mob.setDeltaMovement(0.0, mob.getDeltaMovement().y, 0.0);
            // The check comes before the decrement, so a 40-tick windup warns at 40, 30, 20 and
            // 10.
            if (windup % 10 == 0) {
                warning(level);
            }
            if (--windup == 0) {
                // The end hunter strikes at the end of its dash instead of here.
                if (rule.equals("end_hunter")) {
                    dash = 8;
                } else {
                    impact(level);
                    if (Set.of("swamp_queen","ash_herald","magma_heart","web_matriarch").contains(rule)
                            && !(rule.equals("ash_herald") && RegionalBossArena.active(mob, "ember"))) {
                        field = 40;
                    }
                }
                // Coordinated patterns rest at least 70 ticks, and the others at least 50, without
                // shortening a longer recovery already set by impact.
                recovery = Math.max(recovery, rule.equals("raid_lord") || rule.equals("bastion_general") ? 70 : 50);
            }
            return;
        }
        // Flank move after an end hunter recovery: it re-paths every 10 ticks and ends after 30
        // ticks, on arrival within 1 block, or when the spot becomes unloaded or disallowed.
        if (flankTicks > 0) {
            if (!level.hasChunkAt(BlockPos.containing(flank)) || !CreatureAccess.allows(level,
                    BlockPos.containing(flank), null)) {
                flankTicks = 0;
                mob.getNavigation().stop();
                return;
            }
            if (flankTicks % 10 == 0) {
                LoadedMobNavigation.moveExact(mob, BlockPos.containing(flank), 0.8);
            }
            if (--flankTicks == 0 || mob.position().distanceToSqr(flank) < 1.0) {
                flankTicks = 0;
                mob.getNavigation().stop();
            }
            return;
        }
        if (recovery > 0) {
            // Sends the recovery notice once per attack, after any field has finished, to legal
            // players within 16 blocks who can see the boss.
            if (field == 0 && !recoveryAnnounced && !rule.isEmpty()) {
                recoveryAnnounced = true;
                for (ServerPlayer observer : level.getEntitiesOfClass(ServerPlayer.class,
                        mob.getBoundingBox().inflate(16.0),
                        candidate -> legal(candidate) && mob.hasLineOfSight(candidate))) {
                    new ActionStatus(ActionStatus.Category.WORKING, "boss_recovery",
                            Component.translatable("identity.braritec_rpg.boss.recovery", mob.getDisplayName()))
                            .notice(observer, "boss_recovery");
                }
            }
            recovery--;
            mob.getNavigation().stop();
            if (recovery % 10 == 0) {
                CombatSignals.ring(level, mob.position(), 0.8, ParticleTypes.CRIT);
            }
            // In later phases the end hunter repositions 3 blocks sideways of the last marked
            // spot. The side flips with sequence parity and uses the perpendicular (-z, x) of the
            // attack direction.
            if (recovery == 0 && rule.equals("end_hunter") && liveStage() > 1) {
                Vec3 side = new Vec3(-direction.z, 0.0, direction.x)
                        .scale(sequence % 2 == 0 ? 3.0 : -3.0);
                BlockPos spot = BlockPos.containing(marked.add(side));
                if (level.hasChunkAt(spot) && GeneralChallengeRuntime.safe(level, spot)
                        && CreatureAccess.allows(level, spot, null)) {
                    flank = Vec3.atBottomCenterOf(spot);
                    flankTicks = 30;
                    CombatSignals.line(level, mob.position(), flank, ParticleTypes.CRIT);
                }
            }
            return;
        }
        // Out of sight, the boss walks to the last seen position for up to 60 ticks, re-pathing
        // every 20, and then stops.
        if (!mob.hasLineOfSight(target)) {
            if (investigate > 0) {
                investigate--;
                if (mob.tickCount % 20 == 0) {
                    LoadedMobNavigation.moveExact(mob, BlockPos.containing(lastSeen), 0.8);
                }
            } else {
                mob.getNavigation().stop();
            }
            return;
        }
        lastSeen = target.position();
        investigate = 60;
        // It closes in when farther than 10 blocks, or 6 blocks for the end hunter pattern,
        // re-pathing every 10 ticks.
        if (mob.distanceToSqr(target) > 100.0
                || (select().equals("end_hunter") && mob.distanceToSqr(target) > 36.0)) {
            if (mob.tickCount % 10 == 0) {
                LoadedMobNavigation.moveExact(mob, target.blockPosition(), 0.8);
            }
            return;
        }
        // A false result from the encounter rhythm holds off the attack this tick, and it is tried
        // again on a later tick.
        if (!DesignedEncounterRhythm.begin(level, mob)) {
            return;
        }
        recoveryAnnounced = false;
        committedStage = liveStage();
        // The old marked spot must be saved before marked is overwritten below.
        secondary = marked;
        rule = select();
        sequence++;
        origin = mob.position();
        marked = target.position();
        // The direction is flattened to the horizontal plane and normalized. If the target stands
        // exactly at the origin, the normalize call gets a zero vector.
        direction = marked.subtract(origin).multiply(1.0, 0.0, 1.0).normalize();
        victim = target.getUUID();
        struck.clear();
        windup = 40;
        // The previous spot is reused only from the second attack on, when it lies within 10
        // blocks of the boss, is more than 1 block from the new mark, and its chunk is loaded.
        remembered = sequence > 1 && secondary.distanceToSqr(origin) <= 100.0
                && secondary.distanceToSqr(marked) > 1.0
                && level.hasChunkAt(BlockPos.containing(secondary));
        mob.getNavigation().stop();
        mob.getLookControl().setLookAt(target, 20.0F, 20.0F);
        // The second half of each 40-tick game-time cycle adds 20 ticks, so windups last 40 or 60
        // ticks.
        if (level.getGameTime() % 40L >= 20L) {
            windup += 20;
        }
        // Tells each legal, visible player within 16 blocks the stage and pattern. The void
        // castellan shows its pull direction instead of its pattern name.
        for (ServerPlayer player : level.getEntitiesOfClass(ServerPlayer.class,
                mob.getBoundingBox().inflate(16.0),
                candidate -> legal(candidate) && mob.hasLineOfSight(candidate))) {
            player.sendOverlayMessage(Component.translatable(
                    "identity.braritec_rpg.boss.phase_signal",
                    stage(),
                    Component.translatable(rule.equals("void_castellan")
                            ? "paths.braritec_rpg.boss.void_" + (outward() ? "outward" : "inward")
                            : "purpose.braritec_rpg.boss." + rule)));
        }
        mob.playSound(SoundEvents.TRIAL_SPAWNER_DETECT_PLAYER, 0.7F, 0.7F);
        // Passes the arena the chosen rule, sequence, stage and marked spot before the first
        // warning.
        RegionalBossArena.prepare(mob, rule, sequence, stage(), marked);
        warning(level);
    }

    /**
     * Up to two living, unowned monsters within 8 blocks that share the boss's target, are visible
     * to it and have no regional status. They are sorted by distance, with UUID breaking ties so
     * the order stays the same every time.
     */
    private List<Mob> supports(ServerLevel level) {
        return level.getEntitiesOfClass(Mob.class, mob.getBoundingBox().inflate(8.0),
                        candidate -> candidate != mob && candidate instanceof Monster monster
                                && (!(monster instanceof OwnableEntity owned)
                                || owned.getOwnerReference() == null)
                                && candidate.isAlive() && candidate.getTarget() == mob.getTarget()
                                && mob.hasLineOfSight(candidate) && EnemyRuntime.regional(candidate) == null)
                .stream()
                .sorted(Comparator.<Mob>comparingDouble(mob::distanceToSqr).thenComparing(Mob::getUUID))
                .limit(2L)
                .toList();
    }

    /**
     * Draws the telegraph for the current rule with the same geometry that impact tests, so the
     * particles match the hit area.
     */
    private void warning(ServerLevel level) {
        switch (rule) {
            case "ice_king" -> {
                for (Vec3 spot : patches()) {
                    // The ring radius sqrt(2) matches the ice king hit test of squared distance
                    // under 2.
                    CombatSignals.ring(level, spot, Math.sqrt(2.0), ParticleTypes.SNOWFLAKE);
                    level.sendParticles(ParticleTypes.SNOWFLAKE, spot.x, spot.y + 3.0, spot.z, 6, 0.6, 0.1, 0.6, 0.0);
                }
            }
            case "raid_lord" -> {
                for (Mob ally : supports(level)) {
                    CombatSignals.line(level, mob.getEyePosition(), ally.getEyePosition(), ParticleTypes.ENCHANT);
                }
                CombatSignals.ring(level, origin, 3.0, ParticleTypes.CRIT);
            }
            case "withered_pharaoh", "web_matriarch", "bastion_general", "end_hunter" -> {
                for (Lane lane : lanes()) {
                    CombatSignals.line(level, lane.start().add(0, 0.1, 0),
                            lane.start().add(lane.direction().scale(lane.length())).add(0, 0.1, 0),
                            ParticleTypes.CRIT);
                }
            }
            case "ash_herald" -> CombatSignals.ring(level, fieldCenter(), 2 + stage(), ParticleTypes.SMOKE);
            // When cooled, the magma ring shrinks to radius 1 with cloud particles, signalling
            // that the strike will fizzle.
            case "magma_heart" -> CombatSignals.ring(level, origin, cooled(level) ? 1.0 : 2 + stage(),
                    cooled(level) ? ParticleTypes.CLOUD : ParticleTypes.FLAME);
            case "void_castellan" -> {
                CombatSignals.ring(level, fieldCenter(), 2.0, ParticleTypes.END_ROD);
                CombatSignals.ring(level, fieldCenter(), 7.0, ParticleTypes.END_ROD);
            }
            default -> {
                for (Vec3 spot : patches()) {
                    CombatSignals.ring(level, spot, 2.0, ParticleTypes.SPORE_BLOSSOM_AIR);
                }
            }
        }
    }

    private boolean outward() {
        // From stage 2, even sequences push targets away from the field center and odd ones pull
        // them in.
        return rule.equals("void_castellan") && stage() > 1 && sequence % 2 == 0;
    }

    private List<Vec3> patches() {
        // The second patch appears only from stage 2 and only when remembered was set at attack
        // start.
        return remembered && stage() > 1 ? List.of(marked, secondary) : List.of(marked);
    }

    /**
     * The void castellan centers 2 blocks ahead from stage 3. The ash herald centers on the marked
     * spot for even sequences from stage 2. Otherwise the center is the boss's position at attack
     * start.
     */
    private Vec3 fieldCenter() {
        if (rule.equals("void_castellan") && stage() > 2) {
            return origin.add(direction.scale(2.0));
        }
        return rule.equals("ash_herald") && stage() > 1 && sequence % 2 == 0 ? marked : origin;
    }

    private List<Lane> lanes() {
        // Left-hand perpendicular of the attack direction. It is used to offset side lanes and to
        // pick which side a lane runs to.
        Vec3 side = new Vec3(-direction.z, 0, direction.x);
        ArrayList<Lane> result = new ArrayList<>();
        double length = switch (rule) {
            case "withered_pharaoh" -> 7.0;
            case "bastion_general" -> 6.0;
            case "end_hunter" -> 5.6;
            // Other rules use the distance to the mark, capped at 10 blocks.
            default -> Math.min(10.0, origin.distanceTo(marked));
        };
        double width = rule.equals("bastion_general") ? 0.75
                : rule.equals("withered_pharaoh") ? 0.65 : rule.equals("end_hunter") ? 0.9 : 0.55;
        result.add(new Lane(origin, direction, length, width));
        if (rule.equals("withered_pharaoh") && stage() > 1) {
            // From stage 2 the pharaoh adds a 4-block cross lane, whose side alternates with
            // sequence parity.
            result.add(new Lane(origin, sequence % 2 == 0 ? side : side.scale(-1.0), 4.0, 0.55));
        }
        // Each extra web lane sits 2 blocks to one side and is added only when the arena's anchor
        // on that side is not open. Stage 2 adds the left lane and stage 3 also adds the right.
        if (rule.equals("web_matriarch") && stage() > 1
                && !RegionalBossArena.anchorOpen(mob, origin, side, 1)) {
            result.add(new Lane(origin.add(side.scale(2.0)), direction, length, 0.55));
        }
        if (rule.equals("web_matriarch") && stage() > 2
                && !RegionalBossArena.anchorOpen(mob, origin, side, -1)) {
            result.add(new Lane(origin.subtract(side.scale(2.0)), direction, length, 0.55));
        }
        return result;
    }

    /**
     * The magma heart counts as cooled when the arena cooler is active, water is in any of the six
     * adjacent blocks, or the boss is slowed.
     */
    private boolean cooled(ServerLevel level) {
        if (RegionalBossArena.active(mob, "cooler")) {
            return true;
        }
        for (Direction direction : Direction.values()) {
            BlockPos near = mob.blockPosition().relative(direction);
            if (level.hasChunkAt(near) && level.getFluidState(near).is(FluidTags.WATER)) {
                return true;
            }
        }
        return mob.hasEffect(MobEffects.SLOWNESS);
    }

    /**
     * along projects the offset onto the direction, and across is the 2D cross product, which is
     * the perpendicular distance for a unit direction. Example: start at 0,0,0, direction 1,0,0,
     * point at 3,0,0.5 gives along 3 and across 0.5, so the point is inside a 7-long, 0.65-wide
     * lane. Targets must also be within 3 blocks vertically.
     */
    public static boolean lane(Vec3 point, Vec3 start, Vec3 direction, double length, double width) {
        Vec3 relative = point.subtract(start);
        double along = relative.dot(direction);
        double across = Math.abs(relative.x * direction.z - relative.z * direction.x);
        return along >= 0.0 && along <= length && across <= width && Math.abs(relative.y) < 3.0;
    }

    private void impact(ServerLevel level) {
        // No impact at all when the boss's own block is disallowed.
        if (!CreatureAccess.allows(level, mob.blockPosition(), null)) {
            return;
        }
        boolean coordinated = Set.of("raid_lord", "bastion_general").contains(rule);
        List<Mob> supports = supports(level);
        // Coordinated patterns pay a cost when they have no supports or the seal is active. The
        // boss is weakened but, unlike a cooled magma heart, still strikes.
        boolean cost = coordinated && (supports.isEmpty() || RegionalBossArena.active(mob, "seal"));
        // A seal during a pharaoh strike slows the supports and weakens the boss, but the strike
        // still lands.
        if (rule.equals("withered_pharaoh") && RegionalBossArena.active(mob, "seal")) {
            for (Mob support : supports) {
                if (CreatureAccess.allows(level, support.blockPosition(), null)) {
                    support.addEffect(new MobEffectInstance(MobEffects.SLOWNESS, 30, 0));
                }
            }
            mob.addEffect(new MobEffectInstance(MobEffects.WEAKNESS, 40, 0));
            recovery = Math.max(recovery, 70);
        }
        // An active ember cancels the ash herald's strike and any lingering field.
        if (rule.equals("ash_herald") && RegionalBossArena.active(mob, "ember")) {
            field = 0;
            recovery = Math.max(recovery, 70);
            mob.addEffect(new MobEffectInstance(MobEffects.WEAKNESS, 40, 0));
            return;
        }
        if (cost || rule.equals("magma_heart") && cooled(level)) {
            mob.addEffect(new MobEffectInstance(MobEffects.WEAKNESS, 50, 0));
            recovery = Math.max(recovery, 60);
            if (rule.equals("magma_heart")) {
                return;
            }
        }
        if (rule.equals("raid_lord")) {
            for (Mob support : supports) {
                support.setTarget(mob.getTarget());
                CombatSignals.line(level, mob.getEyePosition(), support.getEyePosition(), ParticleTypes.ENCHANT);
            }
        }
        // From stage 2 the supports fan out: the first goes 3 blocks to one side of the origin and
        // the next 3 blocks to the other side. From stage 3 both also move 3 blocks forward.
        if (stage() > 1 && coordinated) {
            int slot = -1;
            for (Mob support : supports) {
                Vec3 lateral = new Vec3(-direction.z, 0.0, direction.x).scale(slot * 3);
                // The slot changes before the checks below, so if the first support is skipped the
                // second still takes the +1 side.
                slot = 1;
                BlockPos destination = BlockPos.containing(origin.add(lateral)
                        .add(direction.scale(stage() > 2 ? 3.0 : 0.0)));
                if (!level.hasChunkAt(destination) || !GeneralChallengeRuntime.safe(level, destination)
                        || !CreatureAccess.allows(level, destination, null)) {
                    continue;
                }
                // Replaces any earlier maneuver so that a support has only one destination at a
                // time. It expires after 40 game ticks.
                support.getGoalSelector().removeAllGoals(g -> g instanceof SupportManeuver);
                support.getGoalSelector().addGoal(-3, new SupportManeuver(
                        support, destination, level.getGameTime() + 40L));
                CombatSignals.line(level, support.position(), Vec3.atBottomCenterOf(destination), ParticleTypes.ENCHANT);
            }
        }
        // Candidates are legal entities within 12 blocks. The boss itself, supports of coordinated
        // patterns, entities already struck, entities in disallowed blocks and entities the boss
        // cannot see are skipped.
        for (LivingEntity target : level.getEntitiesOfClass(LivingEntity.class,
                mob.getBoundingBox().inflate(12.0), this::legal)) {
            if (target == mob || coordinated && supports.contains(target)
                    || struck.contains(target.getUUID())
                    || !CreatureAccess.allows(level, target.blockPosition(), null)
                    || !mob.hasLineOfSight(target)) {
                continue;
            }
            // Ring patterns measure from the field center and the others from the origin. This
            // value is squared.
            double distance = target.position().distanceToSqr(Set.of("ash_herald", "void_castellan").contains(rule)
                    ? fieldCenter() : origin);
            boolean hit = switch (rule) {
                case "withered_pharaoh", "web_matriarch" -> lanes().stream().anyMatch(lane -> lane(
                        target.position(), lane.start(), lane.direction(), lane.length(), lane.width()));
                case "bastion_general" -> lanes().stream().anyMatch(lane -> lane(
                        target.position(), lane.start(), lane.direction(), lane.length(), lane.width()));
                // The end hunter needs the target within about 2.83 blocks (squared 8) of the boss
                // after its dash, as well as inside the lane.
                case "end_hunter" -> mob.distanceToSqr(target) < 8.0 && lanes().stream().anyMatch(lane -> lane(
                        target.position(), lane.start(), lane.direction(), lane.length(), lane.width()));
                // Within 3 blocks of the origin.
                case "raid_lord" -> distance < 9.0;
                case "ice_king" -> patches().stream().anyMatch(spot -> target.position().distanceToSqr(spot) < 2.0
                        && level.clip(new ClipContext(spot.add(0.0, 4.0, 0.0), target.getEyePosition(),
                        ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, mob)).getType()
                        == HitResult.Type.MISS);
                case "swamp_queen" -> !RegionalBossArena.shelter(mob, "valve", target.position())
                        && patches().stream().anyMatch(spot -> target.position().distanceToSqr(spot) < 4.0)
                        && !level.getFluidState(target.blockPosition()).is(FluidTags.WATER);
                // Squared distance is rooted and compared with the ring radius: at stage 2 the
                // radius is 4, so targets between 3.2 and 4.8 blocks are hit.
                case "ash_herald", "magma_heart" -> Math.abs(Math.sqrt(distance) - (2 + stage())) < 0.8;
                // Between 2 and 7 blocks, which matches the two rings drawn in the warning.
                case "void_castellan" -> distance > 4.0 && distance < 49.0;
                default -> false;
            };
            if (!hit) continue;
            // The void castellan moves targets instead of damaging them. A target sheltered by an
            // anchor is skipped, and a push happens only onto loaded, allowed, solid,
            // collision-free ground when the reservation succeeds.
            if (rule.equals("void_castellan")) {
                if (RegionalBossArena.shelter(mob, "anchor", target.position())) continue;
                Vec3 move = fieldCenter().subtract(target.position()).multiply(1, 0, 1).normalize()
                        .scale(outward() ? -0.3 : 0.3);
                BlockPos dest = BlockPos.containing(target.position().add(move));
                if (level.hasChunkAt(dest) && CreatureAccess.allows(level, dest, null)
                        && level.getBlockState(dest.below()).isSolid()
                        && level.noCollision(target, target.getBoundingBox().move(move))
                        && BallistaControlState.get(level.getServer())
                        .reserve(target.getUUID(), level.getServer().overworld().getGameTime(), 0, 120)) {
                    target.push(move.x, 0, move.z); struck.add(target.getUUID());
                }
                continue;
            }
            // Damage is the boss's attack damage, with a floor of 2 when that is lower or missing.
            // A target is marked struck only when hurtServer reports the hit.
            if (target.hurtServer(level, mob.damageSources().mobAttack(mob),
                    (float) Math.max(2.0, mob.getAttribute(Attributes.ATTACK_DAMAGE) == null ? 0.0
                            : mob.getAttributeValue(Attributes.ATTACK_DAMAGE)))) {
                struck.add(target.getUUID());
                // Web and swamp hits also slow the target for 30 ticks, but only when the
                // reservation succeeds.
                if (Set.of("web_matriarch", "swamp_queen").contains(rule)
                        && BallistaControlState.get(level.getServer())
                        .reserve(target.getUUID(), level.getServer().overworld().getGameTime(), 0, 120)) target.addEffect(new MobEffectInstance(MobEffects.SLOWNESS, 30, 0));
            }
        }
    }

    /**
     * Temporary goal that walks a support monster to an assigned spot. It re-paths every 10 ticks
     * and gives up once expired, unloaded, disallowed, unsafe or within 1 block of the spot.
     */
    private static final class SupportManeuver extends Goal {
        private final Mob ally;
        private final BlockPos destination;
        private final long until;

        SupportManeuver(Mob ally, BlockPos destination, long until) {
            this.ally = ally;
            this.destination = destination.immutable();
            this.until = until;
            setFlags(EnumSet.of(Flag.MOVE));
        }

        @Override
        public boolean requiresUpdateEveryTick() {
            return true;
        }

        @Override
        public boolean canUse() {
            return ally.isAlive() && ally.level() instanceof ServerLevel level
                    && level.getGameTime() < until && level.hasChunkAt(destination)
                    && CreatureAccess.allows(level, destination, null)
                    && GeneralChallengeRuntime.safe(level, destination)
                    && ally.position().distanceToSqr(Vec3.atBottomCenterOf(destination)) > 1.0;
        }

        @Override
        public boolean canContinueToUse() {
            return canUse();
        }

        @Override
        public void tick() {
            if (ally.tickCount % 10 == 0) LoadedMobNavigation.moveExact(ally, destination, 0.8);
        }

        @Override
        public void stop() {
            ally.getNavigation().stop();
        }
    }
}
