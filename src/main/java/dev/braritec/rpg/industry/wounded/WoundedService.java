/*
 * Turns a qualifying fatal hit on a survival player into a timed bleed-out instead of death. A
 * crouching, empty-handed helper can revive them, while expiry, a fresh hit or logging out ends it
 * in a real death. Injuries live in the persisted WoundedState; for practice scenes they live in
 * an in-memory map that takes priority. Active rescues are kept per server, keyed by helper UUID.
 * tick drives each player through the pose, the deadline, the recovery window and their own
 * rescue, and every time is an overworld game tick.
 */
package dev.braritec.rpg.industry.wounded;

import dev.braritec.rpg.challenge.ChallengeGeneratorState;
import dev.braritec.rpg.classarena.ClassArena;
import dev.braritec.rpg.industry.CombatSignals;
import dev.braritec.rpg.industry.IndustryCatalog;
import dev.braritec.rpg.industry.mastery.SutureMemory;
import dev.braritec.rpg.industry.season.SeasonService;
import dev.braritec.rpg.industry.turret.RunicDamageSource;
import dev.braritec.rpg.industry.turret.TurretProjectiles;
import dev.braritec.rpg.official.aurora.AuroraService;
import dev.braritec.rpg.permissions.ContextNotices;
import dev.braritec.rpg.profession.Profession;
import dev.braritec.rpg.profession.ProfessionBenefits;
import dev.braritec.rpg.profession.ProfessionEvidence;
import dev.braritec.rpg.pvp.SurvivalCombat;
import dev.braritec.rpg.settlement.CivicRuntime;
import dev.braritec.rpg.tutorial.AcademyPractice;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;
import java.util.WeakHashMap;

import net.minecraft.core.Holder;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.tags.DamageTypeTags;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.damagesource.DamageType;
import net.minecraft.world.damagesource.DamageTypes;
import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Pose;
import net.minecraft.world.entity.monster.Enemy;
import net.minecraft.world.phys.Vec3;

public final class WoundedService {
  public static final Identifier EFFECT = IndustryCatalog.id("wounded");
  /**
   * Practice injuries are kept only in memory and are never written to WoundedState; weak keys
   * drop them along with the player object.
   */
  private static final Map<ServerPlayer, WoundedState.Injury> TRAINING = new WeakHashMap<>();

  private static WoundedState.Injury injury(ServerPlayer p) {
    // A practice entry shadows any persisted injury, so practice never reads or changes the saved
    // record.
    return TRAINING.containsKey(p) ? TRAINING.get(p) : state(p).injury(p.getUUID());
  }

  public static void clearTraining(ServerPlayer p) {
    // This acts only when a practice injury existed, and the empty action-bar message clears the
    // last notice.
    if (TRAINING.remove(p) != null) {
      interrupt(p);
      BuiltInRegistries.MOB_EFFECT.get(EFFECT).ifPresent(p::removeEffect);
      p.sendSystemMessage(Component.empty(), true);
    }
  }

  /**
   * Holds one revive in progress: the downed victim, the tick it completes on, the helper's
   * starting position, and the full duration used for SutureMemory reports.
   */
  private record Rescue(UUID victim, long finish, Vec3 start, int duration) {}

  /**
   * Because rescues are keyed by helper UUID, each helper runs at most one rescue at a time.
   */
  private static final Map<MinecraftServer, Map<UUID, Rescue>> RESCUES = new WeakHashMap<>();

  private static Map<UUID, Rescue> rescues(MinecraftServer s) {
    return RESCUES.computeIfAbsent(s, k -> new HashMap<>());
  }

  private static long now(ServerPlayer p) {
    // The overworld clock is always used, so deadlines stay comparable across dimensions.
    return p.level().getServer().overworld().getGameTime();
  }

  private static WoundedState state(ServerPlayer p) {
    return WoundedState.get(p.level().getServer());
  }

  public static Component text(String key, Object... args) {
    return Component.translatable("wounded.braritec_rpg." + key, args);
  }

  public static boolean down(LivingEntity p) {
    if (p instanceof ServerPlayer s) {
      WoundedState.Injury injury = injury(s);
      return injury != null && injury.down();
    }
    // Non-players have no injury record, so for them the effect alone marks them as down.
    return BuiltInRegistries.MOB_EFFECT.get(EFFECT).map(p::hasEffect).orElse(false);
  }

  public static int seconds(ServerPlayer p) {
    WoundedState.Injury i = injury(p);
    // Rounds the remaining ticks up to whole seconds and uses the frozen pausedTicks while paused;
    // for example, 21 ticks left gives (21+19)/20 = 2.
    return i == null || !i.down() ? 0
        : (int) Math.max(0L, (((i.pausedTicks() > 0 ? i.pausedTicks()
            : i.deadline() - now(p)) + 19L) / 20L));
  }

  public static void pauseEnforced(ServerPlayer p) {
    if (!AuroraService.enforcedDeparture(p) || TRAINING.containsKey(p)) return;
    WoundedState.Injury i = injury(p);
    if (i == null || !i.down() || i.pausedTicks() > 0) return;
    long remaining = i.deadline() - now(p);
    if (remaining <= 0L) return;
    state(p).put(p.getUUID(), new WoundedState.Injury(i.deadline(), i.recoveryUntil(),
        i.cause(), i.attacker(), i.runicAutomatic(), (int) Math.min(3_600L, remaining)));
    interrupt(p);
  }

  public static void resumeEnforced(ServerPlayer p) {
    if (AuroraService.enforcedDeparture(p) || AuroraService.blocked(p) || TRAINING.containsKey(p)) return;
    WoundedState.Injury i = injury(p);
    if (i == null || !i.down() || i.pausedTicks() == 0) return;
    // Rebuilds the deadline from the frozen time, and the five-argument constructor resets
    // pausedTicks to 0; for example, 600 paused ticks at tick 10000 give a deadline of 10600.
    state(p).put(p.getUUID(), new WoundedState.Injury(now(p) + i.pausedTicks(),
        i.recoveryUntil(), i.cause(), i.attacker(), i.runicAutomatic()));
  }

  public static boolean rescuing(ServerPlayer p) {
    return rescues(p.level().getServer()).containsKey(p.getUUID());
  }

  public static int rescueSeconds(ServerPlayer p) {
    Map<UUID, Rescue> m = rescues(p.level().getServer());
    Rescue r = m.get(p.getUUID());
    // The player may be the helper, which is the map key, or the victim, who is found by scanning
    // the values.
    if (r == null) r = m.values().stream().filter(v -> v.victim.equals(p.getUUID())).findFirst().orElse(null);
    return r == null ? 0 : (int) Math.max(0L, (r.finish - now(p) + 19L) / 20L);
  }

  private static void notice(ServerPlayer p, Component text) {
    ContextNotices.brief(p, text);
  }

  private static boolean authorized(ServerPlayer p) {
    // Without a civic platform no one is authorized, which switches the whole mechanic off.
    return CivicRuntime.platform() != null && CivicRuntime.platform().authorized(p);
  }

  public static boolean enter(ServerPlayer p, DamageSource source) {
    WoundedState.Injury previous = injury(p);
    // Refuses outside survival play, for damage that bypasses invulnerability, void falls and kill
    // damage, and for a player who is already down or still inside the recovery window after a
    // revive.
    if (!WoundedRules.ENABLED || !SurvivalCombat.survival(p) || ClassArena.activityLocked(p)
        || p.isCreative() || p.isSpectator() || !authorized(p)
        || source.is(DamageTypeTags.BYPASSES_INVULNERABILITY)
        || source.is(DamageTypes.FELL_OUT_OF_WORLD)
        || source.is(DamageTypes.GENERIC_KILL)
        || (previous != null && (previous.down() || previous.recoveryUntil() > now(p)))) return false;
    return begin(p, source, false);
  }

  public static boolean trainingEnter(ServerPlayer p) {
    return AcademyPractice.rescueScene(p) && !down(p) && begin(p, p.damageSources().generic(), true);
  }

  private static boolean begin(ServerPlayer p, DamageSource source, boolean training) {
    Entity attacker = source.getEntity();
    // Stores the damage type's registry id and the attacker UUID (or an empty string) so that
    // originalSource can rebuild the killing source later; an unkeyed damage type makes
    // orElseThrow throw.
    WoundedState.Injury next = new WoundedState.Injury(now(p) + WoundedRules.BLEED_TICKS,
        0L, source.typeHolder().unwrapKey().orElseThrow().identifier().toString(),
        attacker == null ? "" : attacker.getUUID().toString(),
        TurretProjectiles.automatic(source));
    if (training) TRAINING.put(p, next);
    else state(p).put(p.getUUID(), next);
    p.setHealth(1.0F);
    p.setAbsorptionAmount(0.0F);
    p.closeContainer();
    p.stopUsingItem();
    p.stopRiding();
    p.stopFallFlying();
    applyPose(p);
    interrupt(p);
    if (training) {
notice(p, Component.literal("Ensayo seguro · Acércate al sanador · Salir conserva tu personaje"));
    }
    return true;
  }

  private static void applyPose(ServerPlayer p) {
    Holder.Reference<MobEffect> holder = BuiltInRegistries.MOB_EFFECT.get(EFFECT).orElseThrow();
    // Refreshes the effect when it is missing or once every 20 ticks, with a duration equal to the
    // remaining bleed time and never below one tick.
    if (!p.hasEffect(holder) || p.tickCount % 20 == 0) {
      p.addEffect(new MobEffectInstance(holder, Math.max(1, seconds(p) * 20),
          0, false, false, true));
    }
    p.setSprinting(false);
    p.stopFallFlying();
    // The swimming pose gives the crawling hitbox, and health and absorption are clamped on every
    // call so that healing cannot lift a downed player.
    p.setPose(Pose.SWIMMING);
    if (p.isPassenger()) p.stopRiding();
    p.getAbilities().flying = false;
    if (p.getHealth() > 1.0F) p.setHealth(1.0F);
    if (p.getAbsorptionAmount() > 0.0F) p.setAbsorptionAmount(0.0F);
  }

  public static void damaged(ServerPlayer p, DamageSource source, boolean wasDown) {
    interrupt(p);
    // A hit on a player who was already down and is still alive ends the bleed-out, with that hit
    // as the death source.
    if (wasDown && down(p) && p.isAlive()) finish(p, source);
  }

  public static boolean help(ServerPlayer helper, ServerPlayer victim, InteractionHand hand) {
    if (hand != InteractionHand.MAIN_HAND || !validHelper(helper, victim)) return false;
    Map<UUID, Rescue> m = rescues(helper.level().getServer());
    // A victim accepts only one helper at a time.
    if (m.values().stream().anyMatch(r -> r.victim.equals(victim.getUUID()))) return false;
    if (m.containsKey(helper.getUUID())) return false;
    int duration = ProfessionBenefits.duration(helper, Profession.MEDICINE,
        WoundedRules.REVIVE_TICKS);
    // SutureMemory.resume sets how many ticks remain to wait, based on the victim's deadline and
    // the full duration, which is stored separately for progress reports.
    int remaining = SutureMemory.resume(helper, victim, injury(victim).deadline(), duration);
    m.put(helper.getUUID(), new Rescue(victim.getUUID(), now(helper) + remaining,
        helper.position(), duration));
    notice(helper, Component.literal("Rescate · Mantente agachado y quieto"));
    notice(victim, Component.literal("Te ayuda " + helper.getGameProfile().name()));
    return true;
  }

  private static boolean validHelper(ServerPlayer h, ServerPlayer v) {
    // Because down(v) is checked first, injury(v) is non-null by the time it is used, and a paused
    // victim cannot be helped. The helper must crouch with both hands empty, stand within 2.5
    // blocks (6.25 squared), and have a clear line to a point 0.3 above the victim's feet.
    return h != v && h.isAlive() && v.isAlive() && !down(h) && down(v)
        && injury(v).pausedTicks() == 0
        && h.level() == v.level() && SurvivalCombat.survival(h)
        && !ClassArena.activityLocked(h) && !h.isSpectator() && !h.isPassenger()
        && authorized(h) && authorized(v) && h.isShiftKeyDown()
        && h.getMainHandItem().isEmpty() && h.getOffhandItem().isEmpty() && !h.isUsingItem()
        && h.distanceToSqr(v) <= WoundedRules.REACH_SQUARED
        && CombatSignals.clear(h, v.position().add(0.0D, 0.3D, 0.0D));
  }

  public static void interrupt(ServerPlayer p) {
    Map<UUID, Rescue> m = rescues(p.level().getServer());
    // Iterates over a copy because entries are removed inside the loop, and cancels every rescue
    // in which this player is either the helper or the victim.
    for (Map.Entry<UUID, Rescue> entry : new ArrayList<>(m.entrySet())) {
      if (entry.getKey().equals(p.getUUID()) || entry.getValue().victim.equals(p.getUUID())) {
        m.remove(entry.getKey());
        ServerPlayer helper = p.level().getServer().getPlayerList().getPlayer(entry.getKey());
        if (helper != null) {
          ServerPlayer victim = p.level().getServer().getPlayerList().getPlayer(entry.getValue().victim());
          if (victim != null && down(victim)) {
            // Reports the ticks still left (finish minus now) to SutureMemory, but only while the
            // victim is still down.
            SutureMemory.interrupted(helper, victim.getUUID(), injury(victim).deadline(),
                entry.getValue().duration(), entry.getValue().finish() - now(helper));
          }
          notice(helper, text("interrupted"));
        }
      }
    }
  }

  public static void tick(ServerPlayer p) {
    // The order matters: an enforced departure freezes the timer but keeps the pose, and a paused
    // injury resumes before the deadline check, so frozen time never counts as elapsed.
    if (SeasonService.pending(p)) return;
    if (AuroraService.enforcedDeparture(p)) {
      pauseEnforced(p);
      if (p.isAlive() && down(p)) applyPose(p);
      return;
    }
    WoundedState.Injury paused = injury(p);
    if (paused != null && paused.pausedTicks() > 0) {
      // While the player is blocked the injury stays frozen, and nothing else, including this
      // player's own rescue, moves forward.
      if (AuroraService.blocked(p)) return;
      resumeEnforced(p);
    }
    WoundedState.Injury injury = injury(p);
    if (injury != null && injury.down()) {
      // A downed player who died some other way only has the record cleared; reaching the deadline
      // kills them with the stored source.
      if (!p.isAlive()) { died(p); return; }
      if (now(p) >= injury.deadline()) { finish(p, originalSource(p, injury)); return; }
      applyPose(p);
    } else {
      BuiltInRegistries.MOB_EFFECT.get(EFFECT).ifPresent(p::removeEffect);
      // When the player is not down, a recovering record is dropped once its window passes, and
      // after that the player can be downed again.
      if (injury != null && now(p) >= injury.recoveryUntil()) {
        if (TRAINING.containsKey(p)) TRAINING.remove(p);
        else state(p).remove(p.getUUID());
      }
    }
    Map<UUID, Rescue> m = rescues(p.level().getServer());
    Rescue r = m.get(p.getUUID());
    if (r == null) return;
    ServerPlayer victim = p.level().getServer().getPlayerList().getPlayer(r.victim);
    if (victim == null || !validHelper(p, victim)
        || p.position().distanceToSqr(r.start) > 0.25D) { interrupt(p); return; }
    WoundedState.Injury target = injury(victim);
    if (target.deadline() <= now(victim)) { interrupt(p); return; }
    if (now(p) >= r.finish) {
      m.remove(p.getUUID());
      boolean practice = TRAINING.containsKey(victim);
      boolean medical = false;
      // Counts as medical only when the attacker is an Enemy found in the victim's level; a
      // malformed UUID throws IllegalArgumentException and leaves it false.
      if (!target.attacker().isEmpty()) {
        try {
          Entity attacker = victim.level().getEntity(UUID.fromString(target.attacker()));
          medical = attacker instanceof Enemy;
        } catch (IllegalArgumentException ignored) {}
      }
      revive(victim);
      // Practice revives earn neither support credit nor profession evidence.
      if (!practice) ChallengeGeneratorState.get(p.level().getServer()).support(p, victim);
      if (!practice && medical
          && ProfessionEvidence.interval(p, "rescue:" + victim.getStringUUID(), 86_400_000L)) {
        ProfessionEvidence.event(p, Profession.MEDICINE, "rescue", 24, 1);
      }
      notice(p, text("completed", victim.getDisplayName()));
    }
  }

  public static void trainingRevive(ServerPlayer p) {
    if (AcademyPractice.trainingInjury(p) && down(p)) revive(p);
  }

  private static void revive(ServerPlayer victim) {
    // A zero deadline makes down() false while recoveryUntil opens the recovery window, and the
    // record stays in the same store, practice or persisted.
    WoundedState.Injury recovered = new WoundedState.Injury(0L,
        now(victim) + WoundedRules.RECOVERY_TICKS, "", "");
    if (TRAINING.containsKey(victim)) TRAINING.put(victim, recovered);
    else state(victim).put(victim.getUUID(), recovered);
    BuiltInRegistries.MOB_EFFECT.get(EFFECT).ifPresent(victim::removeEffect);
    victim.setHealth(Math.min(4.0F, victim.getMaxHealth()));
    notice(victim, text("revived", WoundedRules.RECOVERY_TICKS / 20));
  }

  private static DamageSource originalSource(ServerPlayer p, WoundedState.Injury injury) {
    Entity attacker = null;
    try {
      if (!injury.attacker().isEmpty()) {
        for (ServerLevel l : p.level().getServer().getAllLevels()) {
          attacker = l.getEntity(UUID.fromString(injury.attacker()));
          if (attacker != null) break;
        }
      }
      Holder.Reference<DamageType> type = p.registryAccess()
          .lookupOrThrow(Registries.DAMAGE_TYPE)
          .getOrThrow(ResourceKey.create(Registries.DAMAGE_TYPE,
              Identifier.parse(injury.cause())));
      return injury.runicAutomatic()
          ? RunicDamageSource.delayed(type, attacker)
          : new DamageSource(type, attacker);
    } catch (IllegalArgumentException ignored) {
      return injury.runicAutomatic()
          ? RunicDamageSource
              .delayed(p.damageSources().generic().typeHolder(), null)
          : p.damageSources().generic();
    }
  }

  public static void finish(ServerPlayer p, DamageSource source) {
    // Practice injuries never kill; their expiry is handed over to AcademyPractice.
    if (AcademyPractice.trainingInjury(p)) { AcademyPractice.rescueExpired(p); return; }
    if (down(p) && p.isAlive()) {
      // The rescue, record and effect are cleared before the kill, so down() is already false by
      // the time die runs.
      died(p);
      p.setHealth(0.0F);
      p.die(source);
    }
  }

  public static void died(ServerPlayer p) {
    interrupt(p);
    // remove returns null when there was no practice injury, and only then is the persisted record
    // removed.
    if (TRAINING.remove(p) == null) state(p).remove(p.getUUID());
    BuiltInRegistries.MOB_EFFECT.get(EFFECT).ifPresent(p::removeEffect);
  }

  public static void disconnect(ServerPlayer p) {
    if (AuroraService.enforcedDeparture(p)) { pauseEnforced(p); interrupt(p); return; }
    if (TRAINING.containsKey(p)) { clearTraining(p); return; }
    interrupt(p);
    // On shutdown, and for the host of a non-dedicated world, the injury is kept; otherwise
    // logging out while down counts as death by the original source.
    if (SurvivalCombat.stopping()) return;
    MinecraftServer server = p.level().getServer();
if (!server.isDedicatedServer() && server.isSingleplayerOwner(p.nameAndId())) return;
    WoundedState.Injury injury = injury(p);
    if (injury != null && injury.down()) finish(p, originalSource(p, injury));
  }

  private WoundedService() {}
}
