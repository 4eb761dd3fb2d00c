/*
 * Works out which player is answerable for a damage source or entity by walking from projectiles,
 * pets, constructs and golems up their owner links until a player or a recorded owner id turns up.
 * The player methods return only an online ServerPlayer, while the playerId methods also return
 * ids of absent owners and read recorded projectile origins. Both walks stop after MAX_DEPTH hops
 * and keep an identity set, so an owner loop always ends. The other helpers build on these to
 * decide whether one player's entity may move another and whether a source is marked invalid, and
 * to hold the origin an explosion runs under on the current thread.
 */
package dev.braritec.rpg.combat;

import dev.braritec.rpg.classarena.AdventureGames;
import dev.braritec.rpg.classarena.ArenaWorld;
import dev.braritec.rpg.classarena.ClassArena;
import dev.braritec.rpg.companion.bond.BondService;
import dev.braritec.rpg.creature.bestiary.BestiaryConstruct;
import dev.braritec.rpg.industry.TroopOrders;
import dev.braritec.rpg.industry.artifact.ArtifactRuntime;
import dev.braritec.rpg.industry.city.MaterialGolem;
import dev.braritec.rpg.industry.spell.BoneGuardian;
import dev.braritec.rpg.industry.turret.RunicProjectileCarrier;
import dev.braritec.rpg.official.OfficialLobbyService;
import dev.braritec.rpg.pvp.SurvivalCombat;

import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.Set;
import java.util.UUID;
import java.util.function.IntSupplier;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.OwnableEntity;
import net.minecraft.world.entity.TraceableEntity;
import net.minecraft.world.entity.animal.golem.IronGolem;
import net.minecraft.world.level.gamerules.GameRules;

/**
 * Resolves the player responsible for a damage source or entity by following
 * a bounded, cycle-safe owner chain.
 */
public final class CombatAttribution {
  /**
   * Hop limit for both owner walks; a chain longer than this resolves to no owner.
   */
  public static final int MAX_DEPTH = 8;
  /**
   * Written only by explosion(), which restores the outer value afterwards, so nested calls on one
   * thread stack correctly.
   */
  private static final ThreadLocal<UUID> EXPLOSION_ORIGIN = new ThreadLocal<>();

  public static ServerPlayer player(DamageSource source) {
    if (source == null) { return null; }
    // A residual origin is trusted only when its causing entity is an online player whose UUID
    // equals the recorded id; otherwise the result is null, and the direct entity is never
    // consulted.
    if (source instanceof CombatResidualDamage.Origin origin) {
      if (origin.invalid() || origin.playerId() == null) { return null; }
      Entity entity = source.getEntity();
      return entity instanceof ServerPlayer candidate && CombatAttribution.online(candidate) && candidate.getUUID().equals(origin.playerId())
          ? candidate
          : null;
    }
    // The causing entity wins; the direct entity (for example the projectile itself) is the
    // fallback.
    ServerPlayer direct = player(source.getEntity());
    return direct != null ? direct : player(source.getDirectEntity());
  }

  public static ServerPlayer player(Entity origin) {
    // Identity-based, so entities whose equals treats distinct instances as one are still visited
    // separately and a revisited instance ends the loop.
    Set<Entity> seen = Collections.newSetFromMap(new IdentityHashMap<>());
    Entity current = origin;
    for (int depth = 0; current != null && depth < MAX_DEPTH && seen.add(current); depth++) {
      // The first link that names an owner decides: if that owner is offline the result is null
      // rather than a search further up the chain.
      if (current instanceof ServerPlayer player) { return online(player) ? player : null; }
      ServerPlayer bonded = BondService.owner(current);
      if (bonded != null) { return online(bonded) ? bonded : null; }
      UUID registered = registeredOwner(current);
      // Registered owners are looked up in the server player list, so this branch is skipped on a
      // non-server level and the walk goes on to the entity's own owner.
      if (registered != null && current.level() instanceof ServerLevel level) {
        ServerPlayer candidate = level.getServer().getPlayerList().getPlayer(registered);
        return candidate != null && online(candidate) ? candidate : null;
      }
      Entity next = current instanceof OwnableEntity ownable ? ownable.getOwner() : null;
      // Falls back to the traceable owner when the ownable owner is missing or points back at the
      // entity itself.
      if ((next == null || next == current) && current instanceof TraceableEntity traceable) { next = traceable.getOwner(); }
      if (next == current) { break; }
      current = next;
    }
    return null;
  }

  public static boolean versusPlayer(LivingEntity victim, DamageSource source) {
    UUID owner = playerId(source);
    // Counts offline owners too, because playerId keeps their ids; hits on oneself are excluded.
    return victim instanceof ServerPlayer && owner != null && !owner.equals(victim.getUUID());
  }

  public static UUID playerId(DamageSource source) {
    if (source == null) { return null; }
    // Unlike player(DamageSource), a valid residual origin returns its recorded id without looking
    // at any entity.
    if (source instanceof CombatResidualDamage.Origin origin) { return origin.invalid() ? null : origin.playerId(); }
    UUID direct = playerId(source.getEntity());
    return direct != null ? direct : playerId(source.getDirectEntity());
  }

  /**
   * Resolves the owning player's id even when that player is offline.
   * Bounded and cycle-safe.
   */
  public static UUID playerId(Entity source) {
    // Tries the online path and the bond owner first; the walk below then accepts ids whose player
    // is absent.
    ServerPlayer player = player(source);
    if (player != null) { return player.getUUID(); }
    UUID bonded = BondService.ownerId(source);
    if (bonded != null) { return bonded; }
    Set<Entity> seen = Collections.newSetFromMap(new IdentityHashMap<>());
    // A link pointing back at itself is not broken explicitly here; seen.add fails on the second
    // visit and ends the loop.
    for (int depth = 0; source != null && depth < MAX_DEPTH && seen.add(source); depth++) {
      UUID registered = registeredOwner(source);
      if (registered != null) { return registered; }
      if (source instanceof ProjectilePlayerOrigin recorded) {
        UUID id = recorded.forest$knownPlayerOrigin(); if (id != null) { return id; }
      }
      Entity next = source instanceof OwnableEntity ownable ? ownable.getOwner() : null;
      if (next == null && source instanceof TraceableEntity traceable) { next = traceable.getOwner(); }
      source = next;
    }
    return null;
  }

  /** Owner id recorded by the mod's own entities, or the player itself. */
  private static UUID registeredOwner(Entity source) {
    // A player counts as its own owner, which ends both walks at the first player met.
    if (source instanceof ServerPlayer player) { return player.getUUID(); }
    if (source instanceof BestiaryConstruct construct) { return construct.creator(); }
    if (source instanceof MaterialGolem golem) { return golem.creator(); }
    if (source instanceof BoneGuardian guardian) { return guardian.owner(); }
    // Player-built iron golems report the owner of their troop order.
    if (source instanceof IronGolem troop && troop.isPlayerCreated() && source.level() instanceof ServerLevel level) {
      TroopOrders.Order order = TroopOrders.get(level).order(troop.getUUID());
      if (order != null) { return order.owner(); }
    }
    return null;
  }

  /** True for runic projectiles that still carry a valid shot. */
  public static boolean autonomous(Entity source) {
    return source instanceof RunicProjectileCarrier carrier
        && carrier.forest$runicShot() != null
        && !carrier.forest$runicInvalid();
  }

  /**
   * True when any one of these combat or arena states holds for the player.
   */
  public static boolean pvpContext(ServerPlayer player) {
    return SurvivalCombat.active(player)
        || CombatEffectContext.active(player)
        || OfficialLobbyService.isPersonalDuelPlayer(player)
        || ArenaWorld.managed(player.level())
        || AdventureGames.participant(player);
  }

  public static boolean online(ServerPlayer player) {
    // The last check needs the player list to map this UUID to this very instance, so a
    // ServerPlayer object that the list no longer holds under its UUID counts as offline.
    return !player.isRemoved()
        && player.connection != null
        && player.connection.isAcceptingMessages()
        && player.level().getServer().getPlayerList().getPlayer(player.getUUID()) == player;
  }

  /** Is one player-authored entity/projectile allowed to move the victim? */
  public static boolean motionAllowed(Entity target, DamageSource source) {
    // Entities other than players may always be moved.
    if (target instanceof ServerPlayer victim) {
      if (invalid(source)) { return false; }
      ServerPlayer owner = player(source);
      if (owner == victim) { return true; }
      // With no online owner, motion is allowed only when no owner id exists at all; an offline
      // player's projectile is refused.
      if (owner == null) { return playerId(source) == null; }
      // Arena and duel pairs skip the PVP game rule and the protection checks.
      if (ClassArena.activePair(owner, victim) || OfficialLobbyService.isActiveDuelPair(owner, victim)) { return true; }
      return victim.level().getGameRules().get(GameRules.PVP)
          && !owner.isSpectator()
          && !victim.isSpectator()
          && victim.canHarmPlayer(owner)
          && ArtifactRuntime.protectionAllows(owner, victim);
    }
    return true;
  }

  /** The thread-local origin exists only synchronously around one explosion call. */
  public static UUID explosionOrigin() { return EXPLOSION_ORIGIN.get(); }

  /** Known player origin that has been marked invalid. */
  public static boolean invalid(Entity source) {
    return source instanceof ProjectilePlayerOrigin origin && origin.forest$invalidPlayerOrigin();
  }

  public static boolean invalid(DamageSource source) {
    // && binds tighter than ||, so the first term covers residual origins and the second, guarded
    // against null, checks both the causing and the direct entity.
    return source instanceof CombatResidualDamage.Origin origin && origin.invalid()
        || source != null && (invalid(source.getEntity()) || invalid(source.getDirectEntity()));
  }

  /** Runs the action with the given explosion origin, restoring the previous one afterwards. */
  public static int explosion(UUID owner, IntSupplier action) {
    // Example: explosion(A, () -> explosion(B, f)) lets f see B, sees A again after the inner
    // call, and leaves the value empty once the outer call returns.
    UUID previous = EXPLOSION_ORIGIN.get();
    if (owner == null) { EXPLOSION_ORIGIN.remove(); } else { EXPLOSION_ORIGIN.set(owner); }
    try { return action.getAsInt(); }
    finally { if (previous == null) { EXPLOSION_ORIGIN.remove(); } else { EXPLOSION_ORIGIN.set(previous); } }
  }

  private CombatAttribution() {}
}
