/*
 * Decides whether a player's turret may fire at a living target, and records the player-on-player
 * aggression that AGGRESSORS mode needs. aggression stores (defender, attacker) incidents per
 * server, each with an expiry tick. reason walks a fixed chain of checks and returns the code of
 * the first one that fails, or "ready". allows reduces that code to a boolean. clear drops a
 * server's incidents together with its cached config.
 */
package dev.braritec.rpg.industry.turret;

import dev.braritec.rpg.account.AccountRuntime;
import dev.braritec.rpg.industry.artifact.ArtifactRuntime;
import dev.braritec.rpg.industry.electric.ElectricService;
import dev.braritec.rpg.permissions.BasePlatform;
import dev.braritec.rpg.pvp.SurvivalCombat;
import dev.braritec.rpg.team.RpgTeamState;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;
import java.util.WeakHashMap;

import net.minecraft.core.BlockPos;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.gamerules.GameRules;

public final class TurretAuthority {
   /**
    * Maps each server to its incidents, each keyed by (defended player, attacker) with the server
    * tick at which it expires. The weak keys let a stopped server's table be collected.
    */
   private static final Map<MinecraftServer, LinkedHashMap<TurretAuthority.Incident, Long>> INCIDENTS = new WeakHashMap<>();

   public static void aggression(ServerPlayer victim, ServerPlayer attacker) {
      Optional<TurretConfig> cfg = TurretConfig.get(victim.level().getServer());
      if (!cfg.isEmpty() && cfg.get().enabled()) {
         LinkedHashMap<TurretAuthority.Incident, Long> map = INCIDENTS.computeIfAbsent(victim.level().getServer(), s -> new LinkedHashMap<>());
         long now = victim.level().getServer().getTickCount();
         // Expired entries are purged only here, so the table shrinks only when someone is
         // attacked again.
         map.values().removeIf(until -> until <= now);
         // Incidents are capped at 1024 per server; only existing entries may be refreshed once full.
         if (map.size() >= 1024 && !map.containsKey(new TurretAuthority.Incident(victim.getUUID(), attacker.getUUID()))) {
            return;
         }

         // A repeat attack extends the expiry. For example, at tick 1000 with aggressionTicks 600
         // the incident lasts until 1600.
         map.put(new TurretAuthority.Incident(victim.getUUID(), attacker.getUUID()), now + cfg.get().aggressionTicks());
         BasePlatform.View claim = BasePlatform.at(victim.level(), victim.blockPosition(), false);
         // Owner propagation stops when there is no active claim at the victim's position, or the
         // victim has a zero role mask on it.
         if (claim == null || !claim.active() || claim.mask(victim.getUUID()) == 0) {
            return;
         }

         // An attack on a claim member also counts as aggression against the claim owner.
         if (map.size() < 1024) {
            map.put(new TurretAuthority.Incident(claim.owner(), attacker.getUUID()), now + cfg.get().aggressionTicks());
         }
      }
   }

   /**
    * Returns the first failing check in this order: settings, an owner who is online in this
    * level, a different connected player as target, loaded chunks and electric access, an owner's
    * claim covering the target, the same claim at the target, artifact contexts, survival state,
    * alliance, PvP and mode. Reordering the checks changes which code callers see.
    */
   public static String reason(ServerLevel level, UUID identity, BlockPos origin, LivingEntity victim, TurretAuthority.Mode mode) {
      TurretPlatform.Backend adapter = TurretPlatform.get();
      Optional<TurretConfig> cfg = TurretConfig.get(level.getServer());
      if (adapter != null && !cfg.isEmpty() && cfg.get().enabled()) {
         ServerPlayer owner = level.getServer().getPlayerList().getPlayer(identity);
         // A turret whose owner is offline, disconnecting or in another level never fires.
         if (owner == null || owner.connection == null || !owner.connection.isAcceptingMessages() || owner.hasDisconnected() || owner.level() != level) {
            return "owner_absent";
         } else if (victim instanceof ServerPlayer target
            && level.getServer().getPlayerList().getPlayer(target.getUUID()) == target
            && target.connection != null
            && target.connection.isAcceptingMessages()
            && !target.hasDisconnected()
            && owner != target
            && target.level() == level) {
            if (!level.hasChunkAt(origin) || !level.hasChunkAt(target.blockPosition()) || !ElectricService.access(level, origin, identity)) {
               return "territory";
            } else {
               BasePlatform.View claim = BasePlatform.at(level, origin, false);
               if (claim != null && claim.active() && claim.owner().equals(identity) && claim.contains(target.blockPosition())) {
                  BasePlatform.View targetClaim = BasePlatform.at(level, target.blockPosition(), false);
                  // The target must stand in the same beacon's claim with the same owner. Standing
                  // in another claim of the same owner gives "perimeter".
                  if (targetClaim == null || !targetClaim.beacon().equals(claim.beacon()) || !targetClaim.owner().equals(identity)) {
                     return "perimeter";
                  } else if (ArtifactRuntime.context(owner) && ArtifactRuntime.targetContext(target)) {
                     if (!owner.isCreative()
                        && !target.isCreative()
                        && owner.isAlive()
                        && target.isAlive()
                        && !target.isInvulnerable()
                        && !owner.isSpectator()
                        && !target.isSpectator()
                        && !AccountRuntime.blocked(owner)
                        && !AccountRuntime.blocked(target)
                        && SurvivalCombat.survival(owner)
                        && SurvivalCombat.survival(target)) {
                        // Any role on the claim, a scoreboard team, an artifact alliance or an RPG
                        // team alliance makes the target an ally.
                        if (claim.mask(target.getUUID()) == 0
                           && !owner.isAlliedTo(target)
                           && !ArtifactRuntime.allied(owner, target)
                           && !RpgTeamState.get(level.getServer()).allied(identity, target.getUUID())) {
                           // The PvP game rule and both canHarmPlayer directions must all allow
                           // the hit.
                           if (!level.getGameRules().get(GameRules.PVP) || !owner.canHarmPlayer(target) || !target.canHarmPlayer(owner)) {
                              return "pvp_protected";
                           } else if (adapter.protectedPlayer(owner) || adapter.protectedPlayer(target)) {
                              return "pvp_protected";
                           } else {
                              boolean siege = adapter.siegeAttacker(owner, origin, target);
                              // SIEGE fires only at players the adapter reports as siege
                              // attackers. INTRUDERS fires at any enemy that got this far.
                              if (mode == TurretAuthority.Mode.SIEGE && !siege) {
                                 return "no_siege";
                              } else {
                                 // In AGGRESSORS mode a non-siege target needs an unexpired
                                 // incident with the owner as defender and the target as attacker.
                                 // A missing entry reads as 0, which counts as expired. An entry
                                 // expiring at 1600 already gives "no_aggression" at tick 1600.
                                 return mode == TurretAuthority.Mode.AGGRESSORS
                                       && !siege
                                       && INCIDENTS.getOrDefault(level.getServer(), new LinkedHashMap<>())
                                             .getOrDefault(new TurretAuthority.Incident(identity, target.getUUID()), 0L)
                                          <= level.getServer().getTickCount()
                                    ? "no_aggression"
                                    : "ready";
                              }
                           }
                        } else {
                           return "ally";
                        }
                     } else {
                        return "safe_context";
                     }
                  } else {
                     return "safe_context";
                  }
               } else {
                  return "perimeter";
               }
            }
         } else {
            // Non-player targets end here, as do the owner themself and players who are not the
            // listed, connected instance in this level.
            return "not_enemy";
         }
      } else {
         return "settings";
      }
   }

   public static boolean allows(ServerLevel level, UUID owner, BlockPos origin, LivingEntity target, TurretAuthority.Mode mode) {
      // True only for the exact code "ready".
      return reason(level, owner, origin, target, mode).equals("ready");
   }

   public static void clear(MinecraftServer server) {
      INCIDENTS.remove(server);
      // Also clears the config cache, so the next TurretConfig.get reads the file again.
      TurretConfig.clear(server);
   }

   private TurretAuthority() {
   }

   public static enum Mode {
      AGGRESSORS,
      INTRUDERS,
      SIEGE;
   }

   /**
    * owner is the defended player: the victim, or the owner of the claim the victim belongs to.
    */
   private record Incident(UUID owner, UUID attacker) {
   }
}
