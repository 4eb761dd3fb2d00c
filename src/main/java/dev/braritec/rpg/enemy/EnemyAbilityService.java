/*
 * Applies enemy abilities at four points: when an enemy dies, when its runtime is installed, after
 * it deals damage, and every tick through a goal. Each entry point skips mobs tagged as the end
 * boss or under regional control, then reads the EnemyProfile through EnemyRuntime and acts on its
 * abilities. installRuntime must run for the passive effect and the periodic abilities to exist;
 * the death and damage hooks need no setup. All visual feedback goes through emit as server-side
 * particles.
 */
package dev.braritec.rpg.enemy;

import dev.braritec.rpg.creature.Variants;
import dev.braritec.rpg.enemy.mount.MountedZombieArcherGoal;
import dev.braritec.rpg.industry.forging.CreativeMobContexts;
import dev.braritec.rpg.industry.spell.Necromancy;
import dev.braritec.rpg.spawn.EncounterMaterialization;

import java.util.EnumSet;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.tags.DamageTypeTags;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntitySpawnReason;
import net.minecraft.world.entity.EntityTypes;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.ai.goal.Goal;
import net.minecraft.world.entity.monster.zombie.Zombie;
import net.minecraft.world.entity.projectile.Projectile;
import net.minecraft.world.item.Items;
import net.minecraft.world.phys.Vec3;

public final class EnemyAbilityService {
    private static boolean initialized;
    private EnemyAbilityService() {
    }
    /**
     * Spawns two mobs of the dead enemy's type when the dead enemy's profile has
     * DIMINISHING_LEGACY. Each child gets a fixed COMMON profile derived from the parent's
     * generation seed and inherits the parent's creative context.
     */
    public static void diminishingLegacy(LivingEntity dead) {
        if (Necromancy.marked(dead)) return;
        if (dead.entityTags().contains("forest_end_boss")) {
            return;
        }
        if (!(dead instanceof Mob parent) || !(parent.level() instanceof ServerLevel level)) return;
        EnemyProfile parentProfile = EnemyRuntime.profile(parent);
        if (EnemyRuntime.regional(parent) != null) return;
        if(parentProfile == null || !parentProfile.abilities().contains(EnemyAbility.DIMINISHING_LEGACY)) {
            return;
        }
        emit(parent, EnemyAbility.DIMINISHING_LEGACY, 12);
        for (int index = 0; index < 2; index++) {
            Entity created = parent.getType().create(level, EntitySpawnReason.MOB_SUMMONED);
            if (created instanceof Mob child) {
                // The first child goes one block toward +x and the second one block toward -x of
                // the parent.
                BlockPos pos = parent.blockPosition().offset(index == 0 ? 1 : -1, 0, 0);
                EncounterMaterialization.position(child, pos);
                child.finalizeSpawn(level, level.getCurrentDifficultyAt(pos), EntitySpawnReason.MOB_SUMMONED, null);
                // An obstructed child is discarded before it is ever added to the level.
                if (!child.checkSpawnObstruction(level)) {
                    child.discard();
                } else {
                    // Addition binds before XOR, so each child's seed is the parent seed XORed
                    // with the constant plus its index 0 or 1. This gives the two children
                    // different but reproducible profiles.
                    EnemyProfile childProfile = EnemyProfileGenerator.generateFixedRarityForMob(parentProfile.generationSeed() ^ 5495877265903910912L + index, "DIMINISHING_LEGACY_NO_EXTRA_LOOT", EnemyRarity.COMMON, false, child);
                    EnemyRuntime.profile(child, childProfile);
                    EnemyRuntime.loot(child, EnemyLootState.generated(0, false));
                    CreativeMobContexts.inherit(child, parent);
                    if (!level.addFreshEntity(child)) child.discard();
                }
            } else if (created != null) created.discard();
        }
    }
    /**
     * Installs the passive and periodic parts of a profile once per mob: infinite Resistance for
     * ALCHEMICAL_FAVOR, the active ability goal, and the bow archer goal for zombies.
     */
    public static void installRuntime(Mob mob, EnemyProfile profile) {
        if (EnemyRuntime.regional(mob) != null) return;
        if (Necromancy.marked(mob)) return;
        if (mob.entityTags().contains("forest_end_boss")) {
            return;
        }
        // Mobs whose movement is owned by a variant only get the runtime flag, so no goals or
        // effects are installed for them, and later calls return early.
        if (Variants.ownsMovement(mob)) {
            EnemyRuntime.flag(mob, "runtime", true);
            return;
        }
        // The flag set at the end makes installation run once, so repeated calls add no duplicate
        // goals or effects.
        if (EnemyRuntime.flag(mob, "runtime")) {
            return;
        }
        if (profile.abilities().contains(EnemyAbility.ALCHEMICAL_FAVOR)) {
            // Duration -1 makes the effect infinite; amplifier 0 is Resistance I.
            mob.addEffect(new MobEffectInstance(MobEffects.RESISTANCE, -1, 0, false, true));
            emit(mob, EnemyAbility.ALCHEMICAL_FAVOR, 8);
        }
        if (profile.abilities().contains(EnemyAbility.GRAVITY_CORE) || profile.abilities().contains(EnemyAbility.LIGHTNING_DASH)) {
            // Priority 0 places this goal ahead of the archer goal added at priority 1.
            mob.getGoalSelector().addGoal(0, new ActiveAbilityGoal(mob, profile));
        }
        if (mob instanceof Zombie zombie && (zombie.getMainHandItem().is(Items.BOW) || zombie.getOffhandItem().is(Items.BOW))) {
            zombie.getGoalSelector().addGoal(1, new MountedZombieArcherGoal(zombie, profile.primaryAttributes().dexterity()));
        }
        EnemyRuntime.flag(mob, "runtime", true);
    }
    /**
     * Removes any Resistance effect on the mob, not only the one added here, whenever the profile
     * carries ALCHEMICAL_FAVOR.
     */
    public static void clearPersistentEffects(Mob mob, EnemyProfile profile) {
        if (profile.abilities().contains(EnemyAbility.ALCHEMICAL_FAVOR)) {
            mob.removeEffect(MobEffects.RESISTANCE);
        }
    }
    public static void afterDamage(LivingEntity victim, DamageSource source, float baseDamage, float damageTaken, boolean blocked) {
        // Acts only on a positive, unblocked, non-explosive hit that the victim survives.
        if (damageTaken <= 0.0F || blocked || !victim.isAlive()) return;
        if (source.is(DamageTypeTags.IS_EXPLOSION)) return;
        Entity responsible = source.getEntity();
        if (responsible != null && responsible.entityTags().contains("forest_end_boss")) {
            return;
        }
        if (!(responsible instanceof Mob attacker) || attacker == victim) return;
        if (EnemyRuntime.regional(attacker) != null) return;
        Entity direct = source.getDirectEntity();
        // A projectile hit counts only when the attacker owns the projectile, so a ranged mob's
        // shots trigger the same effects as melee.
        if(direct != attacker && (!(direct instanceof Projectile projectile) || projectile.getOwner() != attacker)) {
            return;
        }
        EnemyProfile profile = EnemyRuntime.profile(attacker);
        if (profile == null) return;
        // Copied into an EnumSet so the repeated contains checks do not depend on the collection
        // type the profile returns.
        EnumSet<EnemyAbility> abilities = EnumSet.noneOf(EnemyAbility.class);
        abilities.addAll(profile.abilities());
        Vec3 away = victim.position().subtract(attacker.position());
        // Floored at 0.001 so the normalisation below never divides by zero when both stand on the
        // same x and z.
        double horizontalLength = Math.max(0.001, Math.sqrt(away.x * away.x + away.z * away.z));
        if (abilities.contains(EnemyAbility.BRUTAL_ASCENT)) {
            Vec3 current = victim.getDeltaMovement();
            // The push makes the final y velocity max(current.y, 0) + 0.9. Falling at -0.3 gives a
            // push of 1.2 and a final 0.9; rising at 0.2 gives a push of 0.9 and a final 1.1.
            double desiredY = Math.max(current.y, 0.0) + 0.9;
            victim.push(0.0, desiredY - current.y, 0.0);
            emit(attacker, EnemyAbility.BRUTAL_ASCENT, 8);
        }
        if (abilities.contains(EnemyAbility.OVERWHELMING_KNOCKBACK)) {
            double strength = 0.5 + 1.0;
            // A horizontal push of length 1.5 away from the attacker, plus 0.18 upward. A victim
            // at dx 3, dz -4 gives a length of 5 and a push of (0.9, 0.18, -1.2).
            victim.push(away.x / horizontalLength * strength, 0.18, away.z / horizontalLength * strength);
            emit(attacker, EnemyAbility.OVERWHELMING_KNOCKBACK, 8);
        }
        if (abilities.contains(EnemyAbility.FIERY_STRIKE)) {
            victim.igniteForSeconds(3.0F);
            emit(attacker, EnemyAbility.FIERY_STRIKE, 8);
        }
        if (abilities.contains(EnemyAbility.CURSED_TOUCH)) {
            victim.addEffect(new MobEffectInstance(MobEffects.SLOWNESS, 60, 0), attacker);
            emit(attacker, EnemyAbility.CURSED_TOUCH, 8);
        }
        if (abilities.contains(EnemyAbility.KIN_CALL)) {
            callKin(attacker, victim);
            emit(attacker, EnemyAbility.KIN_CALL, 8);
        }
    }
    /**
     * Particles appear at 72% of the source's height with a spread of 0.35 on each axis. Nothing
     * happens when not on a server level.
     */
    private static void emit(Mob source, EnemyAbility ability, int count) {
        if (source.level() instanceof ServerLevel level)
            level.sendParticles(EnemyRuntime.particle(ability), source.getX(), source.getY() + source.getBbHeight() * 0.72, source.getZ(), count, 0.35, 0.35, 0.35, 0.02);
    }
    /**
     * Summons at most one silverfish per attacker. It goes at the first of eight neighbouring
     * cells, at the attacker's height, that is loaded, empty, stands on a sturdy top face and
     * leaves the silverfish collision-free.
     */
    private static void callKin(Mob attacker, LivingEntity target) {
        if (!(attacker.level() instanceof ServerLevel level)) return;
        if (EnemyRuntime.flag(attacker, "kin")) return;
        Mob reinforcement = (Mob) EntityTypes.SILVERFISH.create(level, EntitySpawnReason.MOB_SUMMONED);
        if (reinforcement == null) {
            return;
        }
        BlockPos origin = attacker.blockPosition();
        // The four straight neighbours are tried before the diagonals.
        int[][] offsets = {{1, 0}, {-1, 0}, {0, 1}, {0, -1}, {1, 1}, {-1, 1}, {1, -1}, {-1, -1}};
        for (int[] offset : offsets) {
            BlockPos pos = origin.offset(offset[0], 0, offset[1]);
            if (!level.isLoaded(pos) || !level.isEmptyBlock(pos) || !level.getBlockState(pos.below()).isFaceSturdy(level, pos.below(), Direction.UP)) continue;
            reinforcement.setPos(pos.getX() + 0.5, pos.getY(), pos.getZ() + 0.5);
            // The same entity is reused for every attempt; only its position changes.
            if (!level.noCollision(reinforcement)) continue;
            reinforcement.setTarget(target);
            CreativeMobContexts.inherit(reinforcement, attacker);
            // The kin flag is set only when adding succeeds, so a failed add leaves the call
            // available for a later hit. Either way, the method returns after the first placement
            // that passes the checks.
            if(level.addFreshEntity(reinforcement)) EnemyRuntime.flag(attacker, "kin", true);
            return;
        }
    }
    /**
     * Runs every tick while the mob has a live target and is outside regional control. It counts
     * its own ticks and fires the gravity pull and the dash on fixed intervals. The tick counter
     * is never reset when the goal stops, so the interval phases carry over between targets.
     */
    private static final class ActiveAbilityGoal extends Goal {
        /**
         * 120 ticks, six seconds at 20 ticks per second.
         */
        private static final int GRAVITY_INTERVAL_TICKS = 20 * 6;
        private final Mob mob;
        private final boolean gravity;
        private final boolean dash;
        private final int gravityInterval = GRAVITY_INTERVAL_TICKS;
        private final int dashInterval;
        private int ticks;
        private ActiveAbilityGoal(Mob mob, EnemyProfile profile) {
            this.mob = mob;
            this.gravity = profile.abilities().contains(EnemyAbility.GRAVITY_CORE);
            this.dash = profile.abilities().contains(EnemyAbility.LIGHTNING_DASH);
            int dexterity = profile.primaryAttributes().dexterity();
            // Drops by two ticks per dexterity point from 100, with a floor of 50. Dexterity 10
            // gives 80 ticks, and 25 or more gives 50.
            this.dashInterval = Math.max(50, 100 - dexterity * 2);
        }
        @Override
        public boolean canUse() {
            return EnemyRuntime.regional(this.mob) == null && this.mob.getTarget() != null && this.mob.getTarget().isAlive();
        }

        @Override
        public boolean canContinueToUse() {
            return this.canUse();
        }

        @Override
        public boolean requiresUpdateEveryTick() {
            return true;
        }

        @Override
        public void tick() {
            LivingEntity target = this.mob.getTarget();
            if (target == null || !target.isAlive()) return;
            this.ticks++;
            double distance = this.mob.distanceTo(target);
            if (this.gravity && this.ticks % this.gravityInterval == 0 && distance <= 12.0 && this.mob.getSensing().hasLineOfSight(target)) {
                // The 3D direction from target to mob is scaled to 0.65, but only its x and z are
                // used, with a fixed 0.12 lift. A height difference therefore weakens the
                // horizontal pull.
                Vec3 pull = this.mob.position().subtract(target.position()).normalize().scale(0.65);
                target.push(pull.x, 0.12, pull.z);
                emit(this.mob, EnemyAbility.GRAVITY_CORE, 12);
            }
            // The dash needs the mob unmounted and the target 4 to 12 blocks away. When both
            // abilities fall due on the same tick, both fire.
            if (this.dash && this.mob.getVehicle() == null && this.ticks % this.dashInterval == 0 && distance >= 4.0 && distance <= 12.0 && this.mob.getSensing().hasLineOfSight(target)) {
                Vec3 direction = target.position().subtract(this.mob.position()).normalize();
                this.mob.push(direction.x * 1.1, 0.08, direction.z * 1.1);
                emit(this.mob, EnemyAbility.LIGHTNING_DASH, 12);
            }
        }
    }
}
