/*
 * Applies server-side melee rules for family weapons. intercept gates each attack, tick resolves
 * delayed flail swings, hit applies dagger and halberd control effects, and committedDamage adds
 * flail bonus damage. Per-player State, reached through MeleeActor, carries data between these
 * calls: intercept stores a Pending flail swing, and tick later replays it through p.attack with
 * replay set, so intercept, replayStrength and committedDamage can recognise that replayed attack.
 * The active flag and strength that intercept sets are read back by hit during the same attack,
 * and failures reach the player as hint codes.
 */
package dev.braritec.rpg.industry.weapons;

import dev.braritec.rpg.combat.CombatAttribution;
import dev.braritec.rpg.enchanting.RunicCombat;
import dev.braritec.rpg.industry.siege.BallistaControlState;
import dev.braritec.rpg.industry.ui.ActionStatus;

import java.util.UUID;

import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.damagesource.DamageTypes;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

public final class MeleeRuntime {
  /**
   * Ticks between a flail swing and its replayed hit; 6 ticks appears as 0.3 seconds in the
   * preparing message.
   */
  public static final int FLAIL_DELAY = 6;
  /**
   * Passed to BallistaControlState.apply as the recovery argument when a control effect is
   * attempted.
   */
  public static final int CONTROL_RECOVERY = 120;
  /**
   * Minimum horizontal gap between the player and the target's box for a flail hit; tick compares
   * it squared against the XZ distance.
   */
  public static final double FLAIL_MIN_REACH = 1.15;

  /**
   * strength is captured by intercept, replay is true only while tick calls p.attack, active marks
   * an attack that intercept let through, and sweepHits is reset on each intercept.
   */
  public static final class State {
    public float strength;
    public boolean replay;
    public boolean active;
    public int sweepHits;
    public Pending pending;
    public long nextHint;
  }

  /**
   * Snapshot of a deferred flail swing: target UUID, the exact stack held, the starting level, the
   * game time it lands, the captured strength and the look direction.
   */
  public record Pending(
      UUID target,
      ItemStack weapon,
      Object level,
      long due,
      float strength,
      Vec3 direction
  ) {
  }

  private MeleeRuntime() {
  }

  /**
   * Casts, so every Player passed here must implement MeleeActor or a ClassCastException is
   * thrown.
   */
  public static State state(Player p) {
    return ((MeleeActor) p).forest$meleeState();
  }

  public static boolean reach(Player p, Entity target) {
    return reachReason(p, target) == null;
  }

  /**
   * Returns null when the target is reachable, otherwise a hint code. With reach 3.5, an
   * eye-to-box squared distance above 12.25 gives "range"; comparing squares avoids a square root.
   */
  private static String reachReason(Player p, Entity target) {
    if (target == null || target.level() != p.level() || target.isRemoved()) {
      return "context";
    }
    double reach = p.getAttributeValue(Attributes.ENTITY_INTERACTION_RANGE);
    if (target.getBoundingBox().inflate(0.1).distanceToSqr(p.getEyePosition())
        > reach * reach) {
      return "range";
    }
    return p.hasLineOfSight(target) ? null : "line_of_sight";
  }

  /**
   * Returns true when this call takes over the attack by blocking or deferring it, and false to
   * let the normal attack go on.
   */
  public static boolean intercept(Player p, Entity target) {
    State s = state(p);
    s.sweepHits = 0;
    // During tick's replay the attack passes straight through and is marked active, so the
    // replayed flail swing is not deferred again.
    if (s.replay) {
      s.active = true;
      return false;
    }
    // Only one flail swing may wait at a time; further attacks are swallowed with a preparation
    // hint.
    if (s.pending != null) {
      hint(p, "preparation");
      return true;
    }
    ItemStack stack = p.getWeaponItem();
    MeleeFamily family = MeleeFamily.of(stack);
    // Strength is captured before the family check, so it is recorded for every attack, family
    // weapon or not.
    s.strength = p.getAttackStrengthScale(.5F);
    if (family == null) {
      return false;
    }
    if (!p.isAlive() || p.isSpectator()) {
      return true;
    }
    if (family.twoHanded && !p.getOffhandItem().isEmpty()) {
      hint(p, "offhand");
      return true;
    }
    String unreachable = reachReason(p, target);
    if (unreachable != null) {
      hint(p, unreachable);
      return true;
    }
    // Flail swings at attackable living targets are deferred: the swing is stored, the attack
    // timer is reset and the attack is cancelled now, so tick can perform it FLAIL_DELAY ticks
    // later.
    if (family == MeleeFamily.FLAIL
        && target instanceof LivingEntity
        && target.isAttackable()) {
      s.pending =
          new Pending(
              target.getUUID(),
              stack,
              p.level(),
              p.level().getGameTime() + FLAIL_DELAY,
              s.strength,
              p.getLookAngle()
          );
      p.resetAttackStrengthTicker();
      if (p instanceof ServerPlayer observer) {
        new ActionStatus(
            ActionStatus.Category.WORKING,
            "preparation",
            Component.translatable(
                "rhythm.forest_rpg.combat.flail.preparing",
                FLAIL_DELAY / 20.0
            )
        ).notice(observer, "melee_prepare");
      }
      if (p instanceof ServerPlayer server) {
        server.level()
            .playSound(
                null,
                p.blockPosition(),
                SoundEvents.CHAIN_HIT,
                SoundSource.PLAYERS,
                0.65F,
                .8F
            );
      }
      return true;
    }
    // Marks an immediate family attack so hit can apply control effects afterwards.
    s.active = true;
    return false;
  }

  /**
   * Non-null only during a replayed flail attack, giving the strength captured at the original
   * swing rather than the just-reset current value.
   */
  public static Float replayStrength(Player p) {
    State s = state(p);
    return s.replay ? s.strength : null;
  }

  public static float committedDamage(
      LivingEntity victim,
      DamageSource source,
      float amount
  ) {
    // Adds a flat 2, so 7 becomes 9, only to a replayed direct flail attack by one server player
    // on another that RunicCombat.direct accepts. All other damage, non-positive amounts included,
    // is returned unchanged.
    if (amount <= 0F
        || !source.is(DamageTypes.PLAYER_ATTACK)
        || !(victim instanceof ServerPlayer)
        || !(source.getEntity() instanceof ServerPlayer attacker)
        || attacker == victim
        || source.getDirectEntity() != attacker
        || !state(attacker).replay
        || MeleeFamily.of(attacker.getWeaponItem()) != MeleeFamily.FLAIL
        || !RunicCombat.direct(source)) {
      return amount;
    }
    return amount + 2F;
  }

  public static void tick(Player p) {
    State s = state(p);
    Pending pending = s.pending;
    if (pending == null) {
      return;
    }
    long now = p.level().getGameTime();
    // Drops the swing if the player died, was removed or changed level, or if the clock reads
    // earlier than the queue time. For example, a swing queued at 100 with due 106 is cancelled at
    // time 99.
    if (!p.isAlive()
        || p.isRemoved()
        || p.level() != pending.level()
        || now < pending.due() - FLAIL_DELAY) {
      s.pending = null;
      return;
    }
    if (now < pending.due()) {
      return;
    }
    // Pending is cleared before the remaining checks, so each deferred swing is attempted at most
    // once.
    s.pending = null;
    p.resetAttackStrengthTicker();
    if (!(p instanceof ServerPlayer server)) {
      return;
    }
    // The player must still hold the very same stack instance in the main hand, with an empty
    // offhand and no open container, and must not be riding or using an item.
    if (server.connection == null
        || server.hasDisconnected()
        || p.isUsingItem()
        || p.isSpectator()
        || p.isPassenger()
        || p.containerMenu != p.inventoryMenu
        || p.getMainHandItem() != pending.weapon()
        || !p.getOffhandItem().isEmpty()
        || MeleeFamily.of(p.getMainHandItem()) != MeleeFamily.FLAIL) {
      hint(p, "context");
      return;
    }
    // The target is looked up again by UUID in the player's current level, because it may have
    // died or unloaded during the delay.
    Entity target = server.level().getEntity(pending.target());
    if (!(target instanceof LivingEntity living) || !living.isAlive()) {
      hint(p, "context");
      return;
    }
    String unreachable = reachReason(p, target);
    if (unreachable != null) {
      hint(p, unreachable);
      return;
    }
    AABB box = target.getBoundingBox();
    // Squared horizontal distance from the player's position to the nearest point of the target's
    // box, which is zero when the player stands within its XZ footprint.
    double nearX = Math.clamp(p.getX(), box.minX, box.maxX);
    double nearZ = Math.clamp(p.getZ(), box.minZ, box.maxZ);
    double distance = (p.getX() - nearX) * (p.getX() - nearX)
        + (p.getZ() - nearZ) * (p.getZ() - nearZ);
    Vec3 direction = target.getBoundingBox().getCenter()
        .subtract(p.getEyePosition())
        .normalize();
    // With 1.15 the limit is about 1.32 squared, so a target 1 block away horizontally is refused.
    if (distance < FLAIL_MIN_REACH * FLAIL_MIN_REACH) {
      hint(p, "minimum_range");
      return;
    }
    // The dot product of two unit vectors is the cosine of their angle, so 0.9 allows about 25.8
    // degrees between the original look and the current direction to the target's centre.
    if (direction.dot(pending.direction()) < .9) {
      hint(p, "missed");
      return;
    }
    // Setting replay makes intercept pass this attack, replayStrength supply the stored strength
    // and committedDamage add its bonus; finally clears it even if attack throws.
    s.strength = pending.strength();
    s.replay = true;
    try {
      p.attack(target);
    } finally {
      s.replay = false;
    }
  }

  /**
   * Runs after a family weapon lands a hit. It needs an active attack from intercept with strength
   * at least 0.9 and the same stack still held; a weak active hit only earns a preparation hint.
   */
  public static void hit(ItemStack weapon, LivingEntity target, LivingEntity attacker) {
    if (!(attacker instanceof ServerPlayer p)) {
      return;
    }
    if (!state(p).active || state(p).strength < .9F || p.getWeaponItem() != weapon || !target.isAlive()) {
      if (state(p).active && state(p).strength < .9F) {
        hint(p, "preparation");
      }
      return;
    }
    MeleeFamily family = MeleeFamily.of(weapon);
    // Only daggers and halberds have control effects, and a dagger acts only on a target that is
    // currently using an item.
    if (family != MeleeFamily.DAGGER && family != MeleeFamily.HALBERD) {
      return;
    }
    if (family == MeleeFamily.DAGGER && !target.isUsingItem()) {
      return;
    }
    // Control is keyed by target UUID and overworld game time. The callback's boolean reports
    // whether the effect took hold.
    BallistaControlState control =
        BallistaControlState.get(p.level().getServer());
    // Single-element arrays let the lambda report whether apply ran it and whether motion
    // permission was refused.
    boolean[] attempted = {false};
    boolean[] denied = {false};
    boolean applied = control.apply(
        target.getUUID(),
        p.level().getServer().overworld().getGameTime(),
        0,
        CONTROL_RECOVERY,
        () -> {
          attempted[0] = true;
          if (family == MeleeFamily.DAGGER) {
            target.stopUsingItem();
            // Dagger success means the target really stopped using its item.
            return !target.isUsingItem();
          }
          if (!CombatAttribution.motionAllowed(
              target,
              p.damageSources().playerAttack(p)
          )) {
            denied[0] = true;
            return false;
          }
          // The vector runs from target to player, which knockback treats as the hit's source,
          // pushing the target away; sneaking flips it so the target is pulled toward the player.
          double dx = p.getX() - target.getX();
          double dz = p.getZ() - target.getZ();
          if (p.isShiftKeyDown()) {
            dx = -dx;
            dz = -dz;
          }
          Vec3 before = target.getDeltaMovement();
          target.knockback(
              .35,
              dx,
              dz,
              p.damageSources().playerAttack(p),
              0F
          );
          // Success is judged by whether velocity changed, so a target that ignores the knockback
          // counts as having resisted.
          return !before.equals(target.getDeltaMovement());
        }
    );
    // Picks the cause: "control" if the callback never ran, "permission" if motion was refused,
    // and "effect_resisted" otherwise.
    if (!applied) {
      hint(
          p,
          !attempted[0]
              ? "control"
              : denied[0] ? "permission" : "effect_resisted"
      );
      return;
    }
    new ActionStatus(
        ActionStatus.Category.WORKING,
        "working",
        Component.translatable(
            "rhythm.forest_rpg.combat.control.applied",
            weapon.getHoverName(),
            target.getDisplayName()
        )
    ).notice(p, "melee_control_result");
    p.level()
        .playSound(
            null,
            target.blockPosition(),
            family == MeleeFamily.DAGGER
                ? SoundEvents.PLAYER_ATTACK_CRIT
                : SoundEvents.PLAYER_ATTACK_KNOCKBACK,
            SoundSource.PLAYERS,
            .6F,
            family == MeleeFamily.DAGGER ? 1.4F : .8F
        );
  }

  /**
   * "permission" maps to UNAUTHORIZED, "preparation" and "control" to WAITING, and every other
   * code to INTERVENTION. Players that are not server players receive nothing.
   */
  private static void hint(Player p, String code) {
    if (p instanceof ServerPlayer server) {
      ActionStatus.of(
          code.equals("permission")
              ? ActionStatus.Category.UNAUTHORIZED
              : code.equals("preparation") || code.equals("control")
              ? ActionStatus.Category.WAITING
              : ActionStatus.Category.INTERVENTION,
          code
      ).notice(server, "melee");
    }
  }
}
