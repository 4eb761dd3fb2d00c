/*
 * Makes a silverfish drop its target, walk to nearby wheat-seed drops whose owner CreatureAccess
 * allows at that spot, and eat one seed. canUse scans at most once every 20 ticks and picks the
 * bait. start begins pathing, and tick re-checks the bait every tick, re-paths every 10 ticks and
 * eats after an 80-tick window. The fields bait, next and remaining carry state between these
 * calls, and stop resets the bait and the pose.
 */
package dev.braritec.rpg.industry.living;

import dev.braritec.rpg.creature.CreatureAccess;
import dev.braritec.rpg.mobai.life.InfestationEmergence;
import dev.braritec.rpg.mobai.life.LivingWorldPose;
import dev.braritec.rpg.mobai.life.LoadedMobNavigation;

import java.util.Comparator;
import java.util.EnumSet;

import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.ai.goal.Goal;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.entity.monster.Silverfish;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;

/** Hace que los silverfish acudan a semillas de trigo soltadas por un jugador con permiso y se coman una. */
public final class SilverfishDistractionGoal extends Goal {
    private final Silverfish fish;
    private ItemEntity bait;
    /**
     * Tick count before which canUse will not scan. It is set 20 ticks ahead after each scan and
     * 100 ticks ahead after a seed is eaten.
     */
    private int next;
    /**
     * Countdown of the 80-tick approach-and-eat window.
     */
    private int remaining;

    public SilverfishDistractionGoal(Silverfish fish) {
        this.fish = fish;
        // MOVE and LOOK keep other movement and look goals from running at the same time.
        setFlags(EnumSet.of(Goal.Flag.MOVE, Goal.Flag.LOOK));
    }

    @Override
    public boolean canUse() {
        // Hurt fish, fish waiting to emerge, fish on cooldown and fish not on a server level never
        // scan.
        if (fish.tickCount < next || fish.hurtTime > 0 || InfestationEmergence.waiting(fish) || !(fish.level() instanceof ServerLevel level)) return false;
        next = fish.tickCount + 20;
        // Bait must be unmodified wheat seeds with an allowed owner, younger than 200 ticks,
        // within 6 blocks and in sight. The nearest wins, with ties broken by the lower entity id.
        bait = level.getEntitiesOfClass(ItemEntity.class, fish.getBoundingBox().inflate(6.0), drop -> drop.isAlive() && drop.getItem().is(Items.WHEAT_SEEDS)
                && drop.getItem().getComponentsPatch().isEmpty() && drop.getOwner() != null && CreatureAccess.allows(level, drop.blockPosition(), drop.getOwner().getUUID())
                && drop.getAge() < 200 && fish.hasLineOfSight(drop)).stream()
                .min(Comparator.<ItemEntity>comparingDouble(fish::distanceToSqr).thenComparingInt(Entity::getId)).orElse(null);
        return bait != null;
    }

    @Override public void start() {
        remaining = 80;
        fish.setTarget(null);
        LoadedMobNavigation.move(fish, bait.blockPosition(), 1.0);
        fish.playSound(SoundEvents.SILVERFISH_AMBIENT, 0.3F, 1.3F);
    }

    @Override public boolean canContinueToUse() {
        // Distance and age are not rechecked here, so bait that drifts or ages past 200 ticks
        // stays valid. The ServerLevel cast relies on canUse having passed.
        return remaining > 0 && bait != null && bait.isAlive() && bait.getItem().is(Items.WHEAT_SEEDS)
                && bait.getItem().getComponentsPatch().isEmpty() && bait.getOwner() != null
                && CreatureAccess.allows((ServerLevel) fish.level(), bait.blockPosition(), bait.getOwner().getUUID())
                && fish.hurtTime == 0 && fish.hasLineOfSight(bait);
    }

    @Override public void tick() {
        if (!canContinueToUse()) {
            // Zeroing the countdown makes the next continuation check fail, which ends the goal.
            remaining = 0;
            return;
        }
        fish.setTarget(null);
        fish.getLookControl().setLookAt(bait);
        // The predecrement from 80 fires at 70, 60 and so on down to 0. A squared distance below
        // 2.0 (about 1.4 blocks) halts movement and starts pose 2 for 12 game ticks.
        if (--remaining % 10 == 0) {
            if (fish.distanceToSqr(bait) < 2.0) {
                fish.getNavigation().stop();
                LivingWorldPose.begin(fish, (byte) 2, fish.level().getGameTime() + 12L);
            } else LoadedMobNavigation.move(fish, bait.blockPosition(), 0.8);
        }
        // Particles appear at 60, 40, 20 and 0.
        if (remaining % 20 == 0) ((ServerLevel) fish.level()).sendParticles(ParticleTypes.COMPOSTER, bait.getX(), bait.getY() + 0.1, bait.getZ(),
                1, 0.1, 0.01, 0.1, 0.0);
        // Eating happens only on the final tick and only when close; otherwise the window ends
        // with nothing eaten and only the 20-tick scan cooldown applies.
        if (remaining <= 0 && fish.distanceToSqr(bait) < 2.0) {
            ItemStack held = bait.getItem();
            held.shrink(1);
            if (held.isEmpty()) bait.discard();
            else bait.setItem(held);
            next = fish.tickCount + 100;
        }
    }

    /**
     * Ticking every game tick keeps the 80-count measured in real ticks.
     */
    @Override public boolean requiresUpdateEveryTick() { return true; }

    @Override public void stop() {
        fish.getNavigation().stop();
        bait = null;
        // Clearing the pose also undoes an eating pose left running when the goal ends early.
        LivingWorldPose.clear(fish);
    }
}
