/*
 * Makes a bow-holding zombie act as an archer against its current target, whether it is on foot or
 * riding. start primes the first shot delay, and tick aims, keeps distance when unmounted and
 * fires through shoot. Dexterity shortens both the first and later reload delays.
 */
package dev.braritec.rpg.enemy.mount;

import java.util.EnumSet;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.goal.Goal;
import net.minecraft.world.entity.monster.zombie.Zombie;
import net.minecraft.world.entity.projectile.Projectile;
import net.minecraft.world.entity.projectile.ProjectileUtil;
import net.minecraft.world.entity.projectile.arrow.AbstractArrow;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;

public final class MountedZombieArcherGoal extends Goal {
    private static final int REPATH_INTERVAL_TICKS = 10;
    private final Zombie zombie;
    private final int dexterity;
    private int attackCooldown;
    private int navigationCooldown;

    public MountedZombieArcherGoal(Zombie zombie, int dexterity) {
        this.zombie = zombie;
        // A negative dexterity is treated as 0, so the cooldown formulas never go above their base
        // values.
        this.dexterity = Math.max(0, dexterity);
        setFlags(EnumSet.of(Flag.MOVE, Flag.LOOK));
    }

    @Override
    public boolean canUse() {
        return holdsBow() && zombie.getTarget() != null && zombie.getTarget().isAlive();
    }

    @Override
    public boolean canContinueToUse() {
        return canUse();
    }

    @Override
    public boolean requiresUpdateEveryTick() {
        return true;
    }

    @Override
    public void start() {
        zombie.setAggressive(true);
        // The first shot delay is 10 ticks at dexterity 0, 9 at 2, and never falls below 5 from
        // dexterity 10 upward.
        attackCooldown = Math.max(5, 10 - dexterity / 2);
        navigationCooldown = 0;
    }

    @Override
    public void stop() {
        zombie.setAggressive(false);
        // While riding, the zombie's navigation is not stopped, since movement on a vehicle is
        // left to the vehicle.
        if (zombie.getVehicle() == null) zombie.getNavigation().stop();
    }

    @Override
    public void tick() {
        LivingEntity target = zombie.getTarget();
        if (target == null) return;
        zombie.getLookControl().setLookAt(target, 30.0F, 30.0F);
        double distanceSquared = zombie.distanceToSqr(target);
        boolean visible = zombie.getSensing().hasLineOfSight(target);
        if (navigationCooldown > 0) navigationCooldown--;
        if (zombie.getVehicle() == null) {
            // On foot, the zombie holds position when it sees the target within 12 blocks (144 is
            // 12 squared). Otherwise it repaths every 10 ticks.
            if (visible && !(distanceSquared > 144.0D)) {
                zombie.getNavigation().stop();
            } else if (navigationCooldown == 0) {
                zombie.getNavigation().moveTo(target, 1.0D);
                navigationCooldown = REPATH_INTERVAL_TICKS;
            }
        }
        // The cooldown counts down every tick. A shot fires only once it reaches zero, the target
        // is visible and within 16 blocks (256 is 16 squared).
        if (--attackCooldown > 0 || !visible || distanceSquared > 256.0D) return;
        shoot(target);
        // The reload is 35 ticks at dexterity 0 and bottoms out at 20 from dexterity 15, plus a
        // random 0 to 15. Dexterity 0 therefore gives 35 to 50 ticks.
        attackCooldown = Math.max(20, 35 - Math.min(15, dexterity)) + zombie.getRandom().nextInt(16);
    }

    private boolean holdsBow() {
        return zombie.getMainHandItem().is(Items.BOW) || zombie.getOffhandItem().is(Items.BOW);
    }

    private void shoot(LivingEntity target) {
        if (!(zombie.level() instanceof ServerLevel level)) return;
        InteractionHand hand = ProjectileUtil.getWeaponHoldingHand(zombie, Items.BOW);
        ItemStack bow = zombie.getItemInHand(hand);
        ItemStack projectileStack = zombie.getProjectile(bow);
        if (projectileStack.isEmpty()) {
            // A zombie with no ammunition still fires a plain arrow.
            projectileStack = new ItemStack(Items.ARROW);
        }
        AbstractArrow arrow = ProjectileUtil.getMobArrow(zombie, projectileStack, 1.0F, bow);
        double x = target.getX() - zombie.getX();
        // The arrow aims at one third of the target's height, measured from the arrow's own spawn
        // height.
        double y = target.getY(1.0D / 3.0D) - arrow.getY();
        double z = target.getZ() - zombie.getZ();
        double horizontal = Math.sqrt(x * x + z * z);
        // Adding 0.2 × horizontal distance to the vertical aim arcs the shot against gravity. The
        // inaccuracy of 14 − 4 × difficulty id drops from 14 on peaceful to 2 on hard.
        Projectile.spawnProjectileUsingShoot(arrow, level, projectileStack, x, y + horizontal * 0.2D, z, 1.6F, 14 - level.getDifficulty().getId() * 4);
        zombie.playSound(SoundEvents.SKELETON_SHOOT, 1.0F, 1.0F / (zombie.getRandom().nextFloat() * 0.4F + 0.8F));
        zombie.swingForAttack(hand);
    }

}
