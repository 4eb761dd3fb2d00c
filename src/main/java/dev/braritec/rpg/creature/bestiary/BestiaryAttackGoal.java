/*
 * Runs a bestiary creature's attack as a tick-driven state machine. Phase 0 approaches the target
 * and commits to an ability, 1 is the telegraphed windup, 2 is recovery, 3 is a dash or leap, and
 * 4 is a held strike after a blink. When the windup ends, perform dispatches on the chosen
 * ability. Some abilities leave a timed ground hazard or ally links, and these tick alongside
 * every phase; recovery does not end until both have run out. Kinds that LivingEnemyActions
 * supports skip all of this and are driven by that object instead.
 */
package dev.braritec.rpg.creature.bestiary;

import dev.braritec.rpg.challenge.DesignedEncounterRhythm;
import dev.braritec.rpg.creature.CreatureAccess;
import dev.braritec.rpg.industry.CombatSignals;
import dev.braritec.rpg.industry.TroopBudget;
import dev.braritec.rpg.industry.siege.BallistaControlState;
import dev.braritec.rpg.mobai.life.LivingWorldPose;
import dev.braritec.rpg.mobai.life.LoadedMobNavigation;
import dev.braritec.rpg.spawn.ArmorVeteranTactics;

import java.util.ArrayList;
import java.util.EnumSet;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.ParticleOptions;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.tags.FluidTags;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntitySpawnReason;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.PathfinderMob;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.ai.goal.Goal;
import net.minecraft.world.entity.monster.Monster;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.entity.projectile.arrow.AbstractArrow;
import net.minecraft.world.entity.projectile.arrow.Arrow;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.gamerules.GameRules;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;

public final class BestiaryAttackGoal extends Goal {
    private final PathfinderMob mob;
    private final BestiaryKind kind;
    /**
     * phase holds 0 to 4 as used in tick, and ticks counts down the current phase. pathDelay
     * limits repathing to once every 20 ticks. hazardTicks is the remaining life of a soul fire,
     * roots or snare field.
     */
    private int phase, ticks, pathDelay, hazardTicks;
    /**
     * The ability chosen at commit time; it starts as the kind's default and selects the warning,
     * the particles and the branch taken in perform.
     */
    private BestiaryKind.Ability action;
    /**
     * Count of actions performed, passed to CanonicalActions.phaseAction so a kind can rotate
     * through abilities.
     */
    private int completed;
    /**
     * The target locked in at commit; later phases check this one, and targetValid drops it if the
     * mob has switched targets since.
     */
    private LivingEntity committed;
    /**
     * at is the impact point chosen at commit. direction is the unit vector toward it, flattened
     * to the horizontal except for aquatic monsters.
     */
    private Vec3 at = Vec3.ZERO, direction = Vec3.ZERO;
    /** Separate state machine that drives the kinds LivingEnemyActions supports. */
    private final LivingEnemyActions living;
    /**
     * linkTicks is the remaining life of a LINK cast; linked holds at most two ally ids.
     */
    private int linkTicks;
    private final List<UUID> linked = new ArrayList<>();
    /**
     * Victims already hit by the current roots or snare field; cleared on each cast so every
     * victim takes one hit per cast.
     */
    private final Set<UUID> fieldHits = new HashSet<>();

    public BestiaryAttackGoal(PathfinderMob mob, BestiaryKind kind) {
        this.mob = mob; this.kind = kind; this.action = kind.ability;
        // When living is null, every tick and interrupt runs through the phase machine below.
        this.living = LivingEnemyActions.supports(kind) ? new LivingEnemyActions(mob, kind) : null;
        // Claiming MOVE and LOOK keeps other goals that need those controls from running while the
        // attack is active.
        setFlags(EnumSet.of(Flag.MOVE, Flag.LOOK));
    }
    /**
     * Runs every server tick, so every countdown in this class is measured in game ticks.
     */
    public boolean requiresUpdateEveryTick() { return true; }
    /**
     * 576 is 24 squared, so the goal only runs within 24 blocks of the target; constructs also
     * need an active TroopBudget.
     */
    public boolean canUse() {
        // Support kinds with no damage still act through their canonical profile.
        return mob.getTarget() != null && targetValid(mob.getTarget()) && (kind.damage > 0 || CanonicalActions.support(kind))
                && mob.distanceToSqr(mob.getTarget()) <= 576
                && (!(mob instanceof BestiaryConstruct construct) || TroopBudget.active(mob));
    }
    /**
     * Re-checks the start conditions every tick, so losing the target, leaving range or losing the
     * budget ends the goal and stop resets state.
     */
    public boolean canContinueToUse() { return canUse(); }
    /**
     * A construct that uses canonical ammo but has no charge is cut to a 2.0 reach; this matches
     * the BRACE choice made at commit.
     */
    private double reach() {
        return mob instanceof BestiaryConstruct construct && construct.canonicalAmmo() && !construct.hasCanonicalCharge() ? 2.0 : kind.reach();
    }
    /**
     * Compares squared distances. Wide canonical kinds with a reach of 2.0 or less may also
     * measure box to box, so with reach 2.0 the gap between the two bounding boxes only needs to
     * be within 2 blocks (4.0 squared), not the centres.
     */
    private boolean inReach(LivingEntity target) {
        final double range = reach();
        return mob.distanceToSqr(target) <= range * range
                || CanonicalBestiary.of(kind) != null && kind.width > 1.5F
                        && range <= 2.0
                        && mob.getBoundingBox().distanceToSqr(target.getBoundingBox()) <= range * range;
    }
    /**
     * Values other than 1 and 2 map to 0 for mobs outside the bestiary types. That fallback pose
     * expires two game ticks later, which is why every phase re-applies its pose each tick.
     */
    private void pose(int value) {
        if (mob instanceof BestiaryMonster m) m.pose((byte) value);
        else if (mob instanceof BestiaryConstruct c) c.pose((byte) value);
        else if (mob instanceof HornedSheep s) s.pose((byte) value);
        else LivingWorldPose.begin(mob, value == 1 ? (byte) 1 : value == 2 ? (byte) 2
                : (byte) 0, mob.level().getGameTime() + 2);
    }
    /**
     * Clears timers, links, field hits and the armor exposure. action, committed, at and completed
     * keep their values; completed carries over so the ability rotation continues.
     */
    @Override public void stop() {
        if (living != null) living.stop();
        restoreArmor();
        linkTicks = 0;
        hazardTicks = phase = ticks = 0;
        linked.clear();
        fieldHits.clear();
        pose(0);
        mob.getNavigation().stop();
    }
    /**
     * When the reservation is refused, or the actor is idle or already recovering, nothing
     * changes.
     */
    public void interrupt() {
        if (living != null) {
            living.interrupt();
            return;
        }
        // An interrupted telegraph, hazard or link drops the actor into recovery;
        // the redstone golem is not interrupted.
        if ((phase == 1 || phase == 3 || phase == 4 || hazardTicks > 0 || linkTicks > 0) && kind != BestiaryKind.REDSTONE_GOLEM
                && mob.level() instanceof net.minecraft.server.level.ServerLevel serverLevel
                && BallistaControlState.get(serverLevel.getServer()).reserve(mob.getUUID(),
                serverLevel.getServer().overworld().getGameTime(), 0, 120)) {
            // Recovery after an interruption lasts at least 40 ticks, even if the kind's own
            // recovery is shorter.
            phase = 2; ticks = Math.max(40, kind.recovery());
            linkTicks = hazardTicks = 0;
            mob.getNavigation().stop();
            linked.clear();
            // Keep only vertical motion so the actor does not coast into recovery.
            mob.setDeltaMovement(0, mob.getDeltaMovement().y, 0); pose(2);
        }
    }
    /**
     * Requires the victim to still be the mob's current target, so committed becomes invalid once
     * the mob retargets.
     */
    private boolean targetValid(LivingEntity target) {
        return target != null && target.isAlive() && mob.getTarget() == target && mob.canAttack(target)
                && !mob.isAlliedTo(target) && (!(mob instanceof BestiaryConstruct construct) || construct.mayAttack(target));
    }
    /**
     * Exposes the delegate's recovery for saving and restores it on load; both are a no-op,
     * returning 0, when nothing is delegated.
     */
    public int livingRecovery() { return living == null ? 0 : living.recoveryForSave(); }
    public void livingRecovery(int ticks) { if (living != null) living.restoreRecovery(ticks); }
    /**
     * Order matters: validity and access checks come first, then fields and links tick, and only
     * then does the current phase run, so hazards keep working during recovery.
     */
    @Override public void tick() {
        if (living != null) { living.tick(); return; }
        if (!(mob.level() instanceof ServerLevel level)) return;
        LivingEntity target = mob.getTarget();
        if (!targetValid(target)) { stop(); return; }
        // Stop acting where CreatureAccess does not allow this actor.
        if (!CreatureAccess.allows(level, mob.blockPosition(), BestiaryTypes.actor(mob))) { stop(); return; }
        tickField(level);
        tickLinks(level);
        // Recovery may count below zero while a hazard or link is still active; it ends only when
        // all three timers are done, and then lifts the golem's armor exposure.
        if (phase == 2) { pose(2); if (--ticks <= 0 && hazardTicks <= 0 && linkTicks <= 0) { phase = 0; restoreArmor(); pose(0); } return; }
        // After a blink the mob holds still for the 16 ticks set in perform, then strikes once if
        // the committed target is in melee range, and always moves on to recovery.
        if (phase == 4) { pose(1); mob.getNavigation().stop(); if (--ticks <= 0) { if (targetValid(committed) && mob.isWithinMeleeAttackRange(committed)) strike(level, committed, (float) kind.damage); phase = 2; ticks = kind.recovery(); pose(2); } return; }
        if (phase == 3) {
            pose(1); mob.getNavigation().stop();
            // The block 0.65 along the heading is checked every tick, so the movement stops before
            // it runs into a wall, off a ledge more than two blocks deep or out of loaded chunks.
            final BlockPos ahead = BlockPos.containing(mob.position().add(direction.scale(0.65)));
            // Timeout, walls, unloaded chunks, denied zones or missing ground end the movement.
            if (--ticks <= 0 || mob.horizontalCollision || !level.hasChunkAt(ahead)
                    || !CreatureAccess.allows(level, ahead, BestiaryTypes.actor(mob))
                    || !(level.getBlockState(ahead.below()).isSolid()
                    || level.getBlockState(ahead.below(2)).isSolid()
                    || mob instanceof BestiaryMonster sw && sw.aquatic() && mob.isInWater())) {
                phase = 2; ticks = kind.recovery(); pose(2); return;
            }
            // perform set ticks to 16. Since each tick decrements first, ticks drops below 10 on
            // the seventh tick, so a landing is not accepted until the leap has had those ticks to
            // leave the ground.
            final boolean airborne = action == BestiaryKind.Ability.LEAP || action == BestiaryKind.Ability.SLIME_LEAP;
            if (airborne && !mob.isInWater()) {
                // A leap resolves on landing once it has had time to leave the ground.
                if (mob.onGround() && ticks < 10) {
                    // A hit needs the target within 1.5 of the impact point and the mob within 2
                    // blocks of it (squared distance under 4).
                    if (atImpact(1.5) && mob.position().distanceToSqr(at) < 4)
                        strike(level, committed, (float) kind.damage);
                    phase = 2; ticks = kind.recovery(); pose(2);
                } return;
            }
            // Dashes re-apply velocity every tick. In water this is the full 3D heading at 0.28;
            // on land it is 0.4 horizontally, with the vertical velocity kept so gravity still
            // applies.
            mob.setDeltaMovement(mob.isInWater() ? direction.scale(0.28) : direction.scale(0.4).add(0, mob.getDeltaMovement().y, 0));
            if (targetValid(committed) && mob.isWithinMeleeAttackRange(committed) && mob.hasLineOfSight(committed)) {
                strike(level, committed, (float) kind.damage); phase = 2; ticks = kind.recovery(); pose(2);
            } return;
        }
        // Windup keeps the mob still and staring just above the impact point.
        if (phase == 1) {
            mob.getNavigation().stop(); pose(1); mob.getLookControl().setLookAt(at.x, at.y + 0.8, at.z);
            // Every 8 ticks a warning is drawn, unless CanonicalActions.warning reports it drew
            // one. The smash ring uses 2.6, the same radius that SMASH later uses to test a hit.
            if (ticks % 8 == 0 && !CanonicalActions.warning(level, mob, action, at, direction)) {
                if (action == BestiaryKind.Ability.ROOTS) rootWarning(level);
                else ring(level, at, action == BestiaryKind.Ability.SMASH ? 2.6 : 1.2, particle());
                if (action == BestiaryKind.Ability.ICE) level.sendParticles(ParticleTypes.SNOWFLAKE, at.x, at.y + 2.8, at.z, 12, 0.65, 0.15, 0.65, 0.02);
            }
            // Losing the committed target or line of sight cancels the action into recovery
            // without performing it.
            if (!targetValid(committed) || !mob.hasLineOfSight(committed)) { phase = 2; ticks = kind.recovery(); pose(2); return; }
            if (--ticks > 0) return;
            // perform may switch to phase 3 or 4, which take over instead of recovery.
            perform(level); completed++;
            if (phase != 3 && phase != 4) { phase = 2; ticks = kind.recovery(); pose(2); }
            // Each redstone golem action adds a transient modifier equal to minus its base armor,
            // cancelling that base for the whole recovery until restoreArmor removes it.
            if (kind == BestiaryKind.REDSTONE_GOLEM) {
                AttributeInstance armor = mob.getAttribute(Attributes.ARMOR);
                if (armor != null) armor.addOrUpdateTransientModifier(new AttributeModifier(Identifier.parse("braritec_rpg:bestiary_exposure"), -armor.getBaseValue(), AttributeModifier.Operation.ADD_VALUE));
            } return;
        }
        // ArmorVeteranTactics can claim the tick before any commit; in that case nothing else
        // happens this tick.
        if (ArmorVeteranTactics.beforeCommit(mob, kind, target)) return;
        // Commits only with line of sight and reach; otherwise it repaths toward the target every
        // 20 ticks while visible, and stops moving when not.
        if (mob.hasLineOfSight(target) && inReach(target)) {
            // Encounter rhythm decides whether this actor may commit now.
            if (!DesignedEncounterRhythm.begin(level, mob)) return;
            // A construct without charge falls back to BRACE; otherwise the rotation pick is
            // filtered through CanonicalProfiles. The impact point comes from
            // ArmorVeteranTactics.commit, not from the raw target position.
            action = (mob instanceof BestiaryConstruct construct && construct.canonicalAmmo() && !construct.hasCanonicalCharge())
                    ? BestiaryKind.Ability.BRACE
                    : CanonicalProfiles.action(mob, CanonicalActions.phaseAction(kind, mob, completed)); committed = target; at = ArmorVeteranTactics.commit(mob, kind, target);
            // DEATH_BURST recentres on the mob itself and shows its warning at once. Every action
            // then enters windup for the kind's windup ticks.
            direction = at.subtract(mob.position()).multiply(1, mob instanceof BestiaryMonster sw && sw.aquatic() ? 1 : 0, 1).normalize(); if (action == BestiaryKind.Ability.DEATH_BURST) { at = mob.position(); CanonicalActions.warning(level, mob, action, at, direction); } phase = 1; ticks = kind.windup(); pose(1);
            if (CanonicalBestiary.of(kind) != null) {
                // Converts the heading to yaw. For example, direction (0, 0, 1) gives atan2 of 90
                // degrees minus 90, which is yaw 0, facing +Z. Body, head and view are all set so
                // the telegraph faces the impact point.
                final float facing = (float) (Math.atan2(direction.z, direction.x) * 180.0 / Math.PI) - 90.0F;
                mob.setYRot(facing); mob.setYBodyRot(facing); mob.setYHeadRot(facing);
            }
            // The sound is picked in priority order: the death burst fuse first, then the
            // canonical windup sound, then the per-ability sounds, then a generic prepare sound.
            mob.playSound(action == BestiaryKind.Ability.DEATH_BURST ? SoundEvents.TNT_PRIMED : CanonicalBestiary.of(kind) != null ? CanonicalSounds.windup(kind) : action == BestiaryKind.Ability.CLANG ? SoundEvents.BELL_BLOCK : action == BestiaryKind.Ability.ICE ? SoundEvents.GLASS_HIT : SoundEvents.EVOKER_PREPARE_ATTACK, 0.65F, 0.8F);
        } else if (--pathDelay <= 0) { pathDelay = 20; if (mob.hasLineOfSight(target)) LoadedMobNavigation.moveExact(mob, target.blockPosition(), 1.0); else mob.getNavigation().stop(); }
    }
    /**
     * Removes the exposure modifier by its id; only the redstone golem ever gets one.
     */
    private void restoreArmor() { if (kind == BestiaryKind.REDSTONE_GOLEM) { AttributeInstance armor = mob.getAttribute(Attributes.ARMOR); if (armor != null) armor.removeModifier(Identifier.parse("braritec_rpg:bestiary_exposure")); } }
    /**
     * Particle used by windup rings and hazard rings; abilities not listed fall back to ENCHANT.
     */
    private ParticleOptions particle() { return switch (action) { case ICE -> ParticleTypes.SNOWFLAKE; case SOUL_FIRE, RAISE -> ParticleTypes.SOUL; case ROOTS, LEAP -> ParticleTypes.HAPPY_VILLAGER; case SNARE -> ParticleTypes.END_ROD; case CLANG, GUST, CHARGE -> ParticleTypes.CLOUD; default -> ParticleTypes.ENCHANT; }; }
    /**
     * Twelve particles spaced pi/6 (30 degrees) apart on a horizontal circle, 0.1 above the point.
     */
    public static void ring(ServerLevel level, Vec3 at, double radius, ParticleOptions particle) {
        for (int n = 0; n < 12; n++) { double angle = n * Math.PI / 6.0; level.sendParticles(particle, at.x + Math.cos(angle) * radius, at.y + 0.1, at.z + Math.sin(angle) * radius, 1, 0, 0, 0, 0); }
    }
    /**
     * Returns whether the damage landed; CLANG and GUST only knock back when it did. Damage is
     * scaled by CanonicalActions.scaledDamage before it is applied.
     */
    private boolean strike(ServerLevel level, LivingEntity victim, float amount) {
        if (!targetValid(victim) || !mob.hasLineOfSight(victim)
                || !CreatureAccess.allows(level, victim.blockPosition(), BestiaryTypes.actor(mob))) return false;
        boolean hit = victim.hurtServer(level, mob.damageSources().mobAttack(mob), CanonicalActions.scaledDamage(mob, amount));
        mob.swingForAttack(InteractionHand.MAIN_HAND); return hit;
    }
    /**
     * Compares squared distances; a radius of 1.5 means the target must be within 2.25 squared of
     * the impact point.
     */
    private boolean atImpact(double radius) {
        return targetValid(committed) && committed.position().distanceToSqr(at) < radius * radius
                && mob.hasLineOfSight(committed);
    }
    /**
     * Resolves the committed action at the end of the windup. Most branches hit or spawn at once,
     * while some set hazardTicks, linkTicks or a new phase for tick to carry on.
     */
    private void perform(ServerLevel level) {
        switch (action) {
            // The falling ice only hits when a block ray from 4 above the impact point to the
            // target's eyes is clear.
            case ICE -> { if (atImpact(1.3) && level.clip(new ClipContext(at.add(0, 4, 0), committed.getEyePosition(), ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, mob)).getType() == HitResult.Type.MISS) strike(level, committed, (float) kind.damage); level.sendParticles(ParticleTypes.POOF, at.x, at.y + 0.5, at.z, 16, 0.6, 0.4, 0.6, 0.03); }
            // Only the timer is set here; tickField deals the burns. The first pulse lands ten
            // ticks later, at 50 remaining.
            case SOUL_FIRE -> { hazardTicks = 60; ring(level, at, 1.8, ParticleTypes.SOUL_FIRE_FLAME); }
            // Raise a bound skeleton near the target when the caster has room for one.
            case RAISE -> { if (mob instanceof BestiaryMonster caster && caster.summonRoom(level)) { BlockPos summon = ArmorVeteranTactics.summonPosition(mob, committed); if (!CreatureAccess.allows(level, summon, BestiaryTypes.actor(mob))) break; BestiaryMonster child = (BestiaryMonster) BestiaryTypes.type(BestiaryKind.BOUND_SKELETON).create(level, EntitySpawnReason.MOB_SUMMONED); if (child != null) { child.setPos(summon.getX() + 0.5, summon.getY(), summon.getZ() + 0.5); child.bind(caster); child.setTarget(committed); if (level.noCollision(child) && level.getBlockState(summon.below()).isSolid() && level.addFreshEntity(child)) caster.raised(child); } } }
            // tickField skips damage while more than 60 ticks remain, so the first 10 of these 70
            // ticks are warning only; damage pulses then fall at 60, 50 and so on down to 0.
            case ROOTS, SNARE -> { hazardTicks = 70; fieldHits.clear(); }
            // The landing block must be loaded, allowed and standing on solid ground (or water for
            // aquatic monsters); otherwise the action is spent with no movement. Leaps get 0.42
            // upward, dashes and lunges only 0.05.
            case LEAP, CHARGE, SLIME_LEAP, LUNGE -> {
                final BlockPos landing = BlockPos.containing(at);
                if (level.hasChunkAt(landing) && (level.getBlockState(landing.below()).isSolid()
                        || mob instanceof BestiaryMonster sw && sw.aquatic() && level.getFluidState(landing).is(FluidTags.WATER))
                        && CreatureAccess.allows(level, landing, BestiaryTypes.actor(mob))) {
                    phase = 3; ticks = 16;
                    mob.setDeltaMovement(mob.isInWater() ? direction.scale(0.28)
                            : direction.scale(0.4).add(0, action == BestiaryKind.Ability.LEAP
                            || action == BestiaryKind.Ability.SLIME_LEAP ? 0.42 : 0.05, 0));
                }
            }
            // Knock the target back only onto a loaded, allowed, solid and clear landing.
            case CLANG, GUST -> {
                // 16 is 4 squared, so the target must be within 4 blocks and actually take damage.
                if (targetValid(committed) && mob.distanceToSqr(committed) <= 16
                        && strike(level, committed, (float) kind.damage)
                        && BallistaControlState.get(level.getServer()).reserve(committed.getUUID(),
                        level.getServer().overworld().getGameTime(), 0, 120)) {
                    // The target is only pushed if a spot 2 blocks further along the heading is
                    // loaded, allowed, on solid ground and free of collisions for the target's
                    // moved box.
                    final BlockPos stage = BlockPos.containing(committed.position().add(direction.scale(2.0)));
                    final AABB sweep = committed.getBoundingBox().move(direction.scale(2.0));
                    if (level.hasChunksAt(stage, stage.below())
                            && CreatureAccess.allows(level, stage, BestiaryTypes.actor(mob))
                            && level.getBlockState(stage.below()).isSolid() && level.noCollision(committed, sweep)
                            && CombatSignals.clear(mob, Vec3.atCenterOf(stage))) {
                        // Passing the negated heading makes the knockback push the target along
                        // direction, away from the mob.
                        committed.knockback(0.45, -direction.x, -direction.z, mob.damageSources().mobAttack(mob), 0.0F);
                    }
                    // CLANG slows the target for 30 ticks even when the knockback was skipped.
                    if (action == BestiaryKind.Ability.CLANG) committed.addEffect(new MobEffectInstance(MobEffects.SLOWNESS, 30));
                }
            }
            // Picks at most two visible, living monsters within 8 blocks, in the order
            // ArmorVeteranTactics.allyOrder gives. The immediate tickLinks call only lowers the
            // timer from 60 to 59, so the first pulse comes at 50.
            case LINK -> { linked.clear(); linkTicks = 60; for (Monster ally : level.getEntitiesOfClass(Monster.class, mob.getBoundingBox().inflate(8), m -> m != mob && m.isAlive() && mob.hasLineOfSight(m)
                    // Enchanters are never linked.
                    && (!(m instanceof BestiaryMonster b) || b.kind != BestiaryKind.ENCHANTER)).stream().sorted(ArmorVeteranTactics.allyOrder(mob)).limit(2).toList()) linked.add(ally.getUUID()); tickLinks(level); }
            // Raise two-block pillars on both sides of the impact point and schedule a tick on each.
            case PILLARS -> {
                // No blocks are placed unless mob griefing is enabled, but the impact hit below is
                // still tested.
                if (level.getGameRules().get(GameRules.MOB_GRIEFING)) {
                    BlockPos base = BlockPos.containing(at);
                    // Pillars stand two blocks to each side of the impact point along world X,
                    // regardless of heading, each two blocks tall.
                    for (int side : new int[]{-1, 1}) for (int y = 0; y < 2; y++) {
                        BlockPos pos = base.offset(side * 2, y, 0);
                        if (CreatureAccess.allows(level, pos, BestiaryTypes.actor(mob))
                                && level.getBlockState(pos).isAir() && level.getFluidState(pos).isEmpty()
                                && level.getEntitiesOfClass(LivingEntity.class, new AABB(pos)).isEmpty()) {
                            Block pillar = BestiaryContent.pillar();
                            // UPDATE_ALL updates neighbours and clients; the scheduled tick fires 100
                            // ticks later on the pillar block.
                            if (pillar != null && level.setBlock(pos, pillar.defaultBlockState(), Block.UPDATE_ALL)) level.scheduleTick(pos, pillar, 100);
                        }
                    }
                }
                // A fixed 4.0 base damage, still scaled inside strike, rather than the kind's
                // damage.
                if (atImpact(1.2)) strike(level, committed, 4.0F);
            }
            // BOULDER does nothing for mobs that are not constructs.
            case BOULDER -> { if (mob instanceof BestiaryConstruct construct) StoneFlight.launch(construct, at); }
            case ARROW -> {
                 // The arrow carries half the scaled damage, aims 0.8 above the impact point with
                 // speed 1.35 and spread 3.0, and cannot be picked up.
                 if (targetValid(committed)) { Arrow a = new Arrow(level, mob, new ItemStack(Items.ARROW), null); a.pickup = AbstractArrow.Pickup.DISALLOWED; a.setBaseDamage(CanonicalActions.scaledDamage(mob, (float) kind.damage) * 0.5); Vec3 d = at.add(0, 0.8, 0).subtract(a.position()); a.shoot(d.x, d.y, d.z, 1.35F, 3.0F); level.addFreshEntity(a); }
            }
            // Hits only when the target is within 2.6 of the impact point and
            // CanonicalActions.exposed agrees; the crit ring is drawn either way.
            case SMASH -> { if (atImpact(2.6) && CanonicalActions.exposed(level, mob, at, committed)) strike(level, committed, (float) kind.damage); ring(level, at, 2.6, ParticleTypes.CRIT); }
            // These abilities are handled entirely by CanonicalActions.perform.
            case VOLLEY, SPORE_BOLT, POISON_ARROW, HARPOON, WITHER_ARROW, CHILL_BOLT, FLAME_VOLLEY, GUARDIAN_BEAM, SOUL_BEAM, SUMMON_ZOMBIE, SUMMON_BLAZE, GOO_BOLT, DART_VOLLEY, CHAIN_PULL, SOUL_VOLLEY, SHIELD_LINK, STORM_SUMMON, LAVA_LOB, MEND_ALLY, CAULDRON, FIRE_CONE, GUARD, POISON_BITE, ELECTRIC_IMPACT, ENDER_SLAM, DEATH_BURST, FANG_LINE, SUMMON_CUBES, SUMMON_DECOY -> CanonicalActions.perform(level, mob, kind, action, at, direction, committed);
            case BLINK_STRIKE -> {
                // The blink lands 1.6 blocks short of the impact point, back toward the mob's
                // side.
                final BlockPos stage = BlockPos.containing(at.subtract(direction.scale(1.6)));
                if (level.hasChunkAt(stage) && level.getBlockState(stage.below()).isSolid()
                        && CreatureAccess.allows(level, stage, BestiaryTypes.actor(mob))
                        && CombatSignals.clear(mob, Vec3.atCenterOf(stage))) {
                    final Vec3 from = mob.position(), to = Vec3.atBottomCenterOf(stage);
                    final AABB box = mob.getBoundingBox().move(to.subtract(from));
                    // The mob's box is tested at the destination before the move; a blocked spot
                    // cancels the blink and the action goes to recovery.
                    if (level.noCollision(mob, box)) {
                        // The caster's whole future volume is tested before its position is written.
                        mob.teleportTo(to.x, to.y, to.z);
                        // Phase 4 holds for 16 ticks and then strikes from the new position.
                        phase = 4; ticks = 16; pose(1); ring(level, to, 1.0, ParticleTypes.PORTAL);
                    }
                }
            }
            // Abilities not listed above fall back to a plain melee hit when in range.
            default -> { if (mob.isWithinMeleeAttackRange(committed)) strike(level, committed, (float) kind.damage); }
        }
    }
    /**
     * Draws a line perpendicular to the heading, 1.8 to each side of the impact point, marking the
     * 3.6-block strip that tickField damages.
     */
    private void rootWarning(ServerLevel level) { Vec3 side = new Vec3(-direction.z, 0, direction.x); CombatSignals.line(level, at.add(side.scale(-1.8)), at.add(side.scale(1.8)), ParticleTypes.HAPPY_VILLAGER); }
    /**
     * Links expire when the timer reaches zero; between the ten-tick pulses nothing happens.
     */
    private void tickLinks(ServerLevel level) { if (linkTicks <= 0) return; if (--linkTicks == 0) { linked.clear(); return; } if (linkTicks % 10 != 0) return; // Prune and pulse the links every ten ticks.
        // Drops allies that are gone, dead, more than 8 blocks away (64 squared), out of sight or
        // in an area this actor may not reach.
        linked.removeIf(id -> { Entity e = level.getEntity(id); return !(e instanceof Monster ally) || !ally.isAlive() || mob.distanceToSqr(ally) > 64 || !mob.hasLineOfSight(ally)
                || !CreatureAccess.allows(level, ally.blockPosition(), BestiaryTypes.actor(mob)); });
        // Resistance lasts 12 ticks, slightly longer than the 10-tick pulse, so linked allies stay
        // covered without a gap.
        for (UUID id : linked) if (level.getEntity(id) instanceof Monster ally) { ally.addEffect(new MobEffectInstance(MobEffects.RESISTANCE, 12, 0)); CombatSignals.line(level, mob.getEyePosition(), ally.getEyePosition(), ParticleTypes.ENCHANT); ring(level, ally.position(), 0.7, ParticleTypes.ENCHANT); } }
    /**
     * The timer counts down before anything else, so a field set to 70 first checks damage at 60.
     */
    private void tickField(ServerLevel level) { if (hazardTicks <= 0) return; hazardTicks--;
        // Drop the hazard once its area is no longer allowed for this actor.
        if (!CreatureAccess.allows(level, BlockPos.containing(at), BestiaryTypes.actor(mob))) { hazardTicks = 0; return; }
        // The hazard is redrawn every 10 ticks, including during the warning-only opening of roots
        // and snares.
        if (hazardTicks % 10 == 0) { if (action == BestiaryKind.Ability.ROOTS) rootWarning(level); else ring(level, at, action == BestiaryKind.Ability.SNARE ? 0.9 : 1.8, particle()); }
        // Only every tenth tick within the last 60 can deal damage.
        if (hazardTicks > 60 || hazardTicks % 10 != 0) return;
        // Searches a box 4 blocks wide and 3 tall around the impact point; only players and the
        // committed target can be hurt.
        for (LivingEntity victim : level.getEntitiesOfClass(LivingEntity.class, new AABB(at.add(-2, -0.5, -2), at.add(2, 2.5, 2)), v -> v != mob && v.isAlive() && mob.canAttack(v) && !mob.isAlliedTo(v) && (v instanceof Player || v == committed))) {
            // Victims in denied areas, or hidden from the impact point by blocks, are skipped.
            if (!CreatureAccess.allows(level, victim.blockPosition(), BestiaryTypes.actor(mob)) || level.clip(new ClipContext(at.add(0, 0.4, 0), victim.getEyePosition(), ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, mob)).getType() != HitResult.Type.MISS) continue;
            // Roots cover a strip within 0.5 along the heading and 1.8 across it. Otherwise the
            // test is a circle, radius 0.9 for the snare (0.81 squared) or 1.8 for soul fire (3.24
            // squared).
            Vec3 delta = victim.position().subtract(at); boolean inside = action == BestiaryKind.Ability.ROOTS ? Math.abs(delta.dot(direction)) < 0.5 && Math.abs(delta.dot(new Vec3(-direction.z, 0, direction.x))) < 1.8 : delta.horizontalDistanceSqr() < (action == BestiaryKind.Ability.SNARE ? 0.81 : 3.24); if (!inside) continue;
            if (action == BestiaryKind.Ability.SOUL_FIRE) {
                // Soul fire burns every twenty ticks and is not limited to one hit per victim.
                if (hazardTicks % 20 == 0) victim.hurtServer(level, mob.damageSources().mobAttack(mob), CanonicalActions.scaledDamage(mob, (float) kind.damage));
                continue;
            }
            // Roots and snares hit each victim at most once per cast.
            if (!fieldHits.contains(victim.getUUID()) && victim.hurtServer(level, mob.damageSources().mobAttack(mob), CanonicalActions.scaledDamage(mob, (float) kind.damage))) {
                // The victim is recorded only when damage actually landed, so a blocked hit can be
                // retried on a later pulse.
                fieldHits.add(victim.getUUID());
                // Slowness at amplifier 1 is applied only when the reservation succeeds: 50 ticks
                // for a snare, 35 for roots.
                if (BallistaControlState.get(level.getServer()).reserve(victim.getUUID(),
                        level.getServer().overworld().getGameTime(), 0, 120))
                    victim.addEffect(new MobEffectInstance(MobEffects.SLOWNESS,
                            action == BestiaryKind.Ability.SNARE ? 50 : 35, 1));
                // A snare ends with its first hit.
                if (action == BestiaryKind.Ability.SNARE) { hazardTicks = 0; break; }
            } }
     }
    /** Current phase, taken from LivingEnemyActions when it drives this mob. */
    public int phase() { return living == null ? phase : living.phase(); }
    /**
     * Returns the impact point from whichever state machine drives this mob.
     */
    public Vec3 committedAt() { return living == null ? at : living.committedAt(); }
}
