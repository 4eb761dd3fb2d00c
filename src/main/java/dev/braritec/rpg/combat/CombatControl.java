/*
 * Gates forced movement and strong control between players: explosion impulses, fishing-rod pulls,
 * slowness, levitation and knockback. Each path resolves the owner through CombatAttribution,
 * checks movement permission and an installed authorization predicate, then charges the victim in
 * BallistaControlState, whose apply runs a callback and reports whether the action counted.
 * Effects and movement happen inside that callback, so a refused budget means nothing is applied,
 * and refused player actions send the owner an ActionStatus notice. AUTHORIZATION refuses
 * everything until authorization() installs a predicate.
 */
package dev.braritec.rpg.combat;

import dev.braritec.rpg.industry.artifact.ArtifactRuntime;
import dev.braritec.rpg.industry.mastery.RunicArtRules;
import dev.braritec.rpg.industry.mixin.NativeEffectChainAccess;
import dev.braritec.rpg.industry.siege.BallistaControlState;
import dev.braritec.rpg.industry.ui.ActionStatus;
import dev.braritec.rpg.pvp.SurvivalCombat;

import java.util.Objects;
import java.util.UUID;
import java.util.function.BiFunction;
import java.util.function.BiPredicate;
import java.util.function.IntSupplier;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.projectile.FishingHook;
import net.minecraft.world.entity.projectile.hurtingprojectile.windcharge.AbstractWindCharge;
import net.minecraft.world.phys.Vec3;

/**
 * Centralizes player-against-player forcing mechanics so every authored origin
 * uses the same owner chain and the same per-victim control budget.
 */
public final class CombatControl {
  /**
   * Replaced as a whole by authorization(); the default lambda refuses every test.
   */
  private static BiPredicate<LivingEntity, Entity> AUTHORIZATION = (target, source) -> false;

  public static void authorization(BiPredicate<LivingEntity, Entity> authority) {
    AUTHORIZATION = Objects.requireNonNull(authority);
  }

  /** Shared victim/origin gate for forced movement. */
  public static boolean authorizeMovement(ServerPlayer victim, DamageSource source) {
    // motionAllowed has already refused offline owners, so a null owner below means the source has
    // no player at all.
    if (!CombatAttribution.motionAllowed(victim, source)) { return false; }
    ServerPlayer owner = CombatAttribution.player(source);
    if (owner == null || owner == victim) { return true; }
    // The direct entity is tested when there is one, otherwise the owner stands in.
    return AUTHORIZATION.test(victim, source.getDirectEntity() != null ? source.getDirectEntity() : owner);
  }

  /** Filters an explosion impulse applied to a player. */
  public static Vec3 explosionImpulse(Entity target, DamageSource source, Vec3 impulse) {
    if (!(target instanceof ServerPlayer victim) || !(target.level() instanceof ServerLevel level)) { return impulse; }
    // Non-finite impulses are dropped rather than passed on.
    if (!Double.isFinite(impulse.lengthSqr())) { return Vec3.ZERO; }
    // A squared length of at most 1e-12 (length up to 1e-6) passes without any permission or
    // budget check.
    if (impulse.lengthSqr() <= 1e-12) { return impulse; }
    ServerPlayer owner = CombatAttribution.player(source);
    if (owner == victim) { return impulse; }
    // Player wind charges are charged against the victim's control budget.
    if (source.getDirectEntity() instanceof AbstractWindCharge && owner != null) {
      boolean accepted = BallistaControlState.get(level.getServer()).apply(
        victim.getUUID(), level.getServer().overworld().getGameTime(), 0, 120, () -> {
          if (!CombatControl.authorizeMovement(victim, source)) { return false; }
          SurvivalCombat.hostileEffect(victim, source, ArtifactRuntime::allied); return true;
        });
      return accepted ? impulse : Vec3.ZERO;
    }
    if (!CombatControl.authorizeMovement(victim, source)) { return Vec3.ZERO; }
    // Environment explosions that pass the gate are not marked hostile.
    if (owner != null) { SurvivalCombat.hostileEffect(victim, source, ArtifactRuntime::allied); }
    return impulse;
  }

  /**
   * Gates a fishing-rod pull on another player; refused pulls discard the hook
   * and notify the owner.
   */
  public static int fishing(FishingHook hook, Entity hooked, IntSupplier nativeRetrieve) {
    if (!(hooked instanceof ServerPlayer victim) || !(hook.level() instanceof ServerLevel level)) {
      return nativeRetrieve.getAsInt();
    }
    ServerPlayer owner = CombatAttribution.player(hook);
    if (owner == victim) { return nativeRetrieve.getAsInt(); }
    // 1024 is the squared distance, so the pull fails beyond 32 blocks or without line of sight; a
    // null owner discards the hook with no notice.
    if (owner == null || !owner.isAlive() || !victim.isAlive() || !CombatAttribution.online(victim)
        || owner.level() != level || victim.level() != level || owner.distanceToSqr(victim) > 1024.0D
        || !owner.hasLineOfSight(victim)) {
      if (owner != null) { ActionStatus.of(ActionStatus.Category.INTERVENTION, "context").notice(owner, "fishing_control"); }
      hook.discard(); return 0;
    }
    BallistaControlState state = BallistaControlState.get(level.getServer());
    long now = level.getServer().overworld().getGameTime();
    if (state.immune(victim.getUUID(), now)) {
      ActionStatus.of(ActionStatus.Category.WAITING, "control").notice(owner, "fishing_control");
      hook.discard(); return 0;
    }
    // One-element arrays let the callback report back, since locals captured by a lambda must be
    // effectively final.
    final int[] wear = {0};
    // 0: budget refused, 1: authorization refused, 2: retrieval ran
    final int[] decision = {0};
    boolean accepted = state.apply(victim.getUUID(), now, 0, 120, () -> {
      decision[0] = 1;
      if (!AUTHORIZATION.test(victim, hook)) { return false; }
      decision[0] = 2;
      wear[0] = nativeRetrieve.getAsInt();
      if (wear[0] > 0) { SurvivalCombat.hostileEffect(victim, ArtifactRuntime.source(owner, hook), ArtifactRuntime::allied); }
      // A retrieval that returned 0 counts as refused, so the hook is discarded with the "context"
      // reason.
      return wear[0] > 0;
    });
    if (!accepted) {
      ActionStatus.Category category = decision[0] == 1 ? ActionStatus.Category.UNAUTHORIZED : ActionStatus.Category.INTERVENTION;
      String reason = decision[0] == 0 ? "control_capacity" : decision[0] == 1 ? "permission" : "context";
      ActionStatus.of(category, reason).notice(owner, "fishing_control");
      hook.discard();
    }
    return wear[0];
  }

  /**
   * Bounds strong slowness and levitation applied by another player in duration
   * and amplifier, and charges it against the victim's control budget.
   */
  public static boolean incoming(LivingEntity target, MobEffectInstance effect, Entity source,
      BiFunction<MobEffectInstance, Entity, Boolean> nativeApply) {
    if (!(target instanceof ServerPlayer player) || !(target.level() instanceof ServerLevel level)) {
      return nativeApply.apply(effect, source);
    }
    boolean slow = effect.is(MobEffects.SLOWNESS), levitation = effect.is(MobEffects.LEVITATION);
    // Only levitation and slowness at amplifier 2 or higher are bounded; weaker effects go
    // straight through.
    if (!levitation && !(slow && effect.getAmplifier() >= 2)) { return nativeApply.apply(effect, source); }
    UUID owner = CombatAttribution.playerId(source);
    // Only strong control from another player is bounded.
    if (owner == null || owner.equals(player.getUUID())) { return nativeApply.apply(effect, source); }
    RunicArtRules rules = RunicArtRules.get();
    // Example with a 200-tick maximum: grade 1 gives 20 ticks, grade 13 gives 20 + floor(180 *
    // sqrt(12/49)) = 20 + 89 = 109, grade 50 gives 200.
    int grade = Math.clamp(effect.getAmplifier() + 1, 1, rules.maximumGrade());
    int ceiling = 20
        + (int) Math.floor((rules.pvpStrongControlMaximumTicks() - 20) * Math.sqrt((grade - 1) / 49.0D));
    // Infinite effects are cut to the ceiling; finite ones keep the shorter of their duration and
    // the ceiling.
    int duration = effect.isInfiniteDuration() ? ceiling : Math.min(effect.getDuration(), ceiling);
    int amplifier = Math.min(effect.getAmplifier(), slow ? rules.pvpSlowMaximumAmplifier()
        : rules.pvpLevitationMaximumAmplifier());
    // A zero or negative result, such as from a zero-length effect, is refused before touching the
    // budget.
    if (duration <= 0) { return false; }
    MobEffectInstance bounded = new MobEffectInstance(effect.getEffect(), duration, amplifier,
        effect.isAmbient(), effect.isVisible(), effect.showIcon());
    // The budget is charged with the bounded duration, and the effect is applied only inside the
    // callback.
    return BallistaControlState.get(level.getServer()).apply(player.getUUID(),
        level.getServer().overworld().getGameTime(), duration, 120, () -> {
          if (!nativeApply.apply(bounded, source)) { return false; }
          // The rest of a long slowness continues as a mild hidden effect.
          if (slow && !effect.isInfiniteDuration() && effect.getDuration() > duration) {
            MobEffectInstance current = player.getEffect(effect.getEffect());
            if (current != null) {
              NativeEffectChainAccess chain = (NativeEffectChainAccess) current;
              MobEffectInstance mild = new MobEffectInstance(effect.getEffect(),
                  effect.getDuration(), 1, effect.isAmbient(), effect.isVisible(), effect.showIcon());
              if (chain.forest$hiddenEffect() == null) {
                chain.forest$hiddenEffect(mild);
              } else {
                // An existing hidden effect is merged through update rather than replaced.
                chain.forest$hiddenEffect().update(mild);
              }
            }
          }
          return true;
        });
  }

  /** Applies an effect, charging non-self slowness against the control budget. */
  public static boolean effect(LivingEntity target, MobEffectInstance effect, Entity source) {
    // Self-applied effects and every effect but slowness skip the budget.
    if (target == source || !effect.getEffect().equals(MobEffects.SLOWNESS)) { return target.addEffect(effect, source); }
    if (target instanceof ServerPlayer && effect.getAmplifier() >= 2) {
      UUID owner = CombatAttribution.playerId(source);
      // Strong slowness from another player is applied directly and not charged here.
      if (owner != null && !owner.equals(target.getUUID())) { return target.addEffect(effect, source); }
    }
    // Off a server level nothing is applied and the result is false.
    if (!(target.level() instanceof ServerLevel level)) { return false; }
    // Weak slowness from others and any slowness on non-players is charged with its full duration.
    return BallistaControlState.get(level.getServer()).apply(target.getUUID(),
        level.getServer().overworld().getGameTime(), effect.getDuration(), 120, () -> target.addEffect(effect, source));
  }

  /** Knockback gated by motion permission and the per-victim control budget. */
  public static boolean repel(LivingEntity target, DamageSource source, double force, double x, double z) {
    if (!(target.level() instanceof ServerLevel level) || !CombatAttribution.motionAllowed(target, source)) {
      return false;
    }
    BallistaControlState control = BallistaControlState.get(level.getServer());
    long now = level.getServer().overworld().getGameTime();
    // While the target is immune the knockback is refused, and only an online owner is told to
    // wait.
    if (control.immune(target.getUUID(), now)) {
      ServerPlayer owner = CombatAttribution.player(source);
      if (owner != null) { ActionStatus.of(ActionStatus.Category.WAITING, "control").notice(owner, "repulse_control"); }
      return false;
    }
    return control.apply(target.getUUID(), now, 0, 120, () -> {
      if (target instanceof ServerPlayer victim && !CombatControl.authorizeMovement(victim, source)) { return false; }
      Vec3 before = target.getDeltaMovement();
      target.knockback(force, x, z, source, 0.0F);
      // A knockback that leaves the velocity unchanged reports false, so it is not counted as
      // accepted.
      return !before.equals(target.getDeltaMovement());
    });
  }

  private CombatControl() {}
}
