/*
 * Target goal that lets a hunter species from MobEcologyCatalog pick natural prey on its own: a
 * cat or fox goes for silverfish, a polar bear for fish, a dolphin for drowned. At most once per
 * attempt interval of its profile (staggered by entity id) a free hunter, one that
 * MobIntelligenceRules allows to start a hunt and that is not resting after a kill, targets the
 * nearest visible prey within the profile's range. The mob's own attack goals do the rest. The
 * hunt ends when the prey dies, escapes beyond one and a half ranges or is lost from sight for
 * three seconds.
 */
package dev.braritec.rpg.mobai;

import dev.braritec.rpg.mobai.life.LivingWorldState;

import java.util.Comparator;
import java.util.EnumSet;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.TamableAnimal;
import net.minecraft.world.entity.ai.goal.Goal;

public final class EcologicalHuntGoal extends Goal {
    private static final int LOST_SIGHT_TICKS = 60;
    private final Mob mob;
    private final MobEcologyCatalog.Profile profile;
    private LivingEntity prey;
    private int unseenTicks;
    /**
     * Game time of the next search. The first one is staggered by entity id so hunters loaded
     * together do not all search on the same tick.
     */
    private long nextAttempt;

    public EcologicalHuntGoal(Mob mob, MobEcologyCatalog.Profile profile) {
        this.mob = mob;
        this.profile = profile;
        this.nextAttempt = mob.level().getGameTime() + Math.floorMod(mob.getId(), profile.attemptIntervalTicks());
        setFlags(EnumSet.of(Flag.TARGET));
    }

    @Override
    public boolean canUse() {
        long now = mob.level().getGameTime();
        if (now < nextAttempt) return false;
        nextAttempt = now + profile.attemptIntervalTicks();
        boolean tamed = mob instanceof TamableAnimal pet && pet.isTame();
        if (!MobIntelligenceRules.canStartEcologicalHunt(mob.isAlive(), mob.getTarget() != null, mob.isBaby(), tamed,
                mob.isLeashed(), mob.hasCustomName(), mob.isPassenger(), mob.isVehicle())) return false;
        // A hunter that just fed rests before it hunts again.
        if (LivingWorldState.of(mob).huntRestUntil > now) return false;
        prey = mob.level().getEntitiesOfClass(LivingEntity.class, mob.getBoundingBox().inflate(profile.range()),
                        candidate -> candidate != mob && candidate.isAlive()
                                && MobEcologyCatalog.isPrey(profile, BuiltInRegistries.ENTITY_TYPE.getKey(candidate.getType()).toString())
                                && mob.canAttack(candidate) && mob.getSensing().hasLineOfSight(candidate))
                .stream().min(Comparator.comparingDouble(mob::distanceToSqr)).orElse(null);
        return prey != null;
    }

    @Override
    public void start() {
        unseenTicks = 0;
        mob.setTarget(prey);
    }

    @Override
    public boolean canContinueToUse() {
        if (prey == null || !prey.isAlive() || mob.getTarget() != prey || !mob.canAttack(prey)) return false;
        double release = profile.range() * 1.5D;
        if (mob.distanceToSqr(prey) > release * release) return false;
        unseenTicks = mob.getSensing().hasLineOfSight(prey) ? 0 : unseenTicks + 1;
        return unseenTicks < LOST_SIGHT_TICKS;
    }

    @Override
    public void stop() {
        // Only the target this goal set is cleared; another goal's target is left alone.
        if (prey != null && mob.getTarget() == prey) mob.setTarget(null);
        prey = null;
    }
}
