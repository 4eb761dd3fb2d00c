/*
 * Runs a per-tick counter for a few zombie-type mobs whose player target they cannot reach by
 * walking. Every tick, pressureActive gathers navigation and mob state and AntiCheeseRules decides
 * whether pressure applies. pressureTicks counts consecutive pressured ticks against one player: a
 * door-bash sound plays at the warning tick, and from the pressure threshold the goal picks a
 * melee strike or a harming splash potion by distance. The cooldowns and the pressure counter are
 * instance state that persists across ticks. A successful counter resets that counter.
 */
package dev.braritec.rpg.mobai;

import java.util.UUID;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.entity.EntitySelector;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.ai.goal.Goal;
import net.minecraft.world.entity.ai.navigation.PathNavigation;
import net.minecraft.world.entity.projectile.throwableitemprojectile.ThrownSplashPotion;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.alchemy.PotionContents;
import net.minecraft.world.item.alchemy.Potions;
import net.minecraft.world.level.pathfinder.Path;

/** Active only while a hostile's ordinary pathing is genuinely obstructed. */
final class AntiCheeseCounterGoal extends Goal {
    /**
     * The mob the goal was built for. No control flags are set in the constructor.
     */
    private final Mob mob;
    /**
     * UUID of the player whose pressure is being counted. It is null whenever pressure is cleared.
     */
    private UUID pressureTarget;
    /**
     * Consecutive ticks of active pressure against pressureTarget. It restarts at 0 on a target
     * change, on any inactive tick, and after a successful counter.
     */
    private int pressureTicks;
    private int meleeCooldown;
    private int potionCooldown;

    AntiCheeseCounterGoal(Mob mob) {
        this.mob = mob;
    }

    /**
     * Only checks for a live mob holding a ServerPlayer target; whether the path is obstructed is
     * judged later, in tick.
     */
    @Override
    public boolean canUse() {
        return mob.isAlive()
                && mob.getTarget() instanceof ServerPlayer;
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
    public void tick() {
        // Cooldowns count down on every tick, including ticks with no pressure, so they can expire
        // while the player is out of reach.
        if (meleeCooldown > 0) {
            meleeCooldown--;
        }
        if (potionCooldown > 0) {
            potionCooldown--;
        }
        ServerPlayer target = validTarget();
        // One tick without pressure (target lost, pathing fine, out of the distance band, not
        // recently hit) discards all accumulated pressure.
        if (target == null || !pressureActive(target)) {
            clearPressure();
            return;
        }
        // Switching to a different player restarts the count, so pressure never carries over
        // between targets.
        if (!target.getUUID().equals(pressureTarget)) {
            pressureTarget = target.getUUID();
            pressureTicks = 0;
        }
        pressureTicks++;
        if (pressureTicks == AntiCheeseRules.WARNING_TICK) {
            mob.level().playSound(
                    null, mob.blockPosition(), SoundEvents.ZOMBIE_ATTACK_WOODEN_DOOR,
                    SoundSource.HOSTILE, 0.65F, 0.85F + mob.getRandom().nextFloat() * 0.15F);
        }
        // Until the threshold nothing else happens. Once it is reached and no counter succeeds,
        // the count stays at or above the threshold, so a counter is tried again on every later
        // tick.
        if (pressureTicks < AntiCheeseRules.PRESSURE_TICKS) {
            return;
        }
        double distanceSquared = mob.distanceToSqr(target);
        // For example, 3 blocks gives 9, which is at most 12.25, so a melee strike. 6 blocks gives
        // 36, which lies between 12.25 and 100, so a potion.
        switch (AntiCheeseRules.counterFor(distanceSquared)) {
            case RECIPROCAL_MELEE -> reciprocalStrike(target);
            case WEAK_POTION -> throwWeakPotion(target);
            case NONE -> clearPressure();
        }
    }

    @Override
    public void stop() {
        clearPressure();
    }

    /**
     * Returns the target only on a server level when it is a live, non-creative, non-spectator
     * player that is not allied and can be attacked; otherwise returns null.
     */
    private ServerPlayer validTarget() {
        return mob.level() instanceof ServerLevel
                && mob.getTarget() instanceof ServerPlayer player
                && player.isAlive()
                && EntitySelector.NO_CREATIVE_OR_SPECTATOR.test(player)
                && !mob.isAlliedTo(player)
                && mob.canAttack(player)
                ? player
                : null;
    }

    private boolean pressureActive(ServerPlayer target) {
        PathNavigation navigation = mob.getNavigation();
        Path path = navigation.getPath();
        // A missing path becomes an infinite distance, which navigationBlocked treats as blocked.
        boolean blocked = AntiCheeseRules.navigationBlocked(
                navigation.isStuck(), navigation.isInProgress(), path != null,
                path != null && path.canReach(),
                path == null ? Double.POSITIVE_INFINITY : path.getDistToTarget());
        return AntiCheeseRules.activePressure(
                mob.isAlive(),
                mob.getTarget() == target,
                mob.getLastHurtByPlayer() == target && mob.getLastHurtByPlayerMemoryTime() > 0,
                mob.getSensing().hasLineOfSight(target),
                blocked,
                mob.isNoAi(),
                mob.isPassenger(),
                mob.isVehicle(),
                mob.isLeashed(),
                mob.distanceToSqr(target));
    }

    private void reciprocalStrike(ServerPlayer target) {
        if (meleeCooldown > 0 || !(mob.level() instanceof ServerLevel level)) {
            return;
        }
        mob.getLookControl().setLookAt(target, 30.0F, 30.0F);
        // Cooldown and pressure reset only when the hit lands. A failed hit leaves both unchanged,
        // so it is retried next tick.
        if (mob.doHurtTarget(level, target)) {
            meleeCooldown = AntiCheeseRules.MELEE_COOLDOWN_TICKS;
            pressureTicks = 0;
        }
    }

    private void throwWeakPotion(ServerPlayer target) {
        if (potionCooldown > 0 || !(mob.level() instanceof ServerLevel level)
                || !MobIntelligenceService.claimAntiCheeseVolley(target.getUUID(), level.getGameTime())) {
            return;
        }
        ItemStack stack = PotionContents.createItemStack(Items.SPLASH_POTION, Potions.HARMING);
        ThrownSplashPotion potion = new ThrownSplashPotion(level, mob, stack);
        double dx = target.getX() - mob.getX();
        double dz = target.getZ() - mob.getZ();
        double horizontal = Math.sqrt(dx * dx + dz * dz);
        // Aims at 35% of the target's height and adds lift in proportion to horizontal distance
        // for the arc. At 6 blocks away that adds 0.96.
        double dy = target.getY(0.35D) - potion.getY() + horizontal * 0.16D;
        potion.shoot(dx, dy, dz, 0.72F, 5.0F);
        level.addFreshEntity(potion);
        level.playSound(
                null, mob.blockPosition(), SoundEvents.SPLASH_POTION_THROW,
                SoundSource.HOSTILE, 0.8F, 0.9F + mob.getRandom().nextFloat() * 0.1F);
        potionCooldown = AntiCheeseRules.POTION_COOLDOWN_TICKS;
        pressureTicks = 0;
    }

    private void clearPressure() {
        pressureTarget = null;
        pressureTicks = 0;
    }

    /**
     * Checks the mob type by its registry id, for example "minecraft:zombie", against
     * AntiCheeseRules.supports.
     */
    static boolean supports(Mob mob) {
        return AntiCheeseRules.supports(BuiltInRegistries.ENTITY_TYPE.getKey(mob.getType()).toString());
    }
}
