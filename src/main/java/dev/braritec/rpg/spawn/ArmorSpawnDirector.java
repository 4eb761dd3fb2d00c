/*
 * Gives naturally spawned hostile mobs a chance to become reinforced or resonant veteran variants,
 * with the chance taken from the armor of the players near the spawn. loaded queues natural
 * spawns, tick drains that queue a few entries at a time, and select makes the decision: it
 * averages the remembered armor ceilings of a linked player cohort and tests a seeded roll with
 * ArmorSpawnRules.choose. The chosen variant is stored only in an entity tag. read parses that tag
 * back, and restore turns it into attribute modifiers and tactics, both at selection and when the
 * mob reloads from disk. Per-server maps hold each player's remembered ceiling and post-death
 * recovery window, and clear must run when a server stops.
 */
package dev.braritec.rpg.spawn;

import dev.braritec.rpg.creature.CreatureKind;
import dev.braritec.rpg.creature.ForestCreature;
import dev.braritec.rpg.enemy.EnemyProfile;
import dev.braritec.rpg.enemy.EnemyRarity;
import dev.braritec.rpg.enemy.EnemyRuntime;
import dev.braritec.rpg.industry.dungeon.DungeonMobLease;
import dev.braritec.rpg.industry.forging.CreativeMobContexts;
import dev.braritec.rpg.industry.living.CohortDifficulty;
import dev.braritec.rpg.industry.spell.Necromancy;
import dev.braritec.rpg.industry.ui.ActionStatus;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.SplittableRandom;
import java.util.UUID;
import java.util.WeakHashMap;
import java.util.function.Predicate;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.resources.Identifier;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntitySpawnReason;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.OwnableEntity;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.monster.Enemy;
import net.minecraft.world.item.ItemStack;

/** Assigns armor variants to natural hostile spawns based on the armor of nearby players, with remembered ceilings and a recovery period after death. */
public final class ArmorSpawnDirector {
   /**
    * Entity tags: PREFIX starts the variant tag KIND:health:damage:family, NATURAL marks a mob
    * that may pay the experience bonus, and TEST marks test mobs.
    */
   public static final String PREFIX = "forest_armor_v1:", NATURAL = "forest_armor_natural",
         TEST = "forest_creative_mob", PAID = "forest_armor_bonus_paid";
   public static final Identifier HEALTH = Identifier.parse("braritec_rpg:armor_variant_health"),
         DAMAGE = Identifier.parse("braritec_rpg:armor_variant_damage");
   /**
    * A queued natural spawn; expires is the server tick after which the entry is dropped without a
    * decision.
    */
   private record Pending(EntitySpawnReason reason, long expires) {}
   /**
    * Insertion order doubles as the work queue: tick works from the front and re-appends mobs that
    * are not ready yet.
    */
   private static final Map<Mob, Pending> PENDING = new LinkedHashMap<>();
   /**
    * Accepts every mob by default, so without a readiness call a queued mob is decided on the
    * first tick it is found in its level.
    */
   private static Predicate<Mob> ready = mob -> true;

   /** Sets the check that decides when a queued natural spawn is ready for variant selection. */
   public static void readiness(Predicate<Mob> value) { ready = Objects.requireNonNull(value); }
   /**
    * 200 ticks is ten seconds at the standard 20 ticks per second.
    */
   private static final int MAX_OBSERVATION_TICKS = 200;
   /**
    * A player's armor snapshot; ceiling is in hundredths of a percent and expires is a server
    * tick.
    */
   private record Memory(int ceiling, boolean resonant, long expires) {}
   /**
    * Keyed weakly by server so a discarded server's per-player maps can be collected; DEATH holds
    * the tick at which each player's recovery ends.
    */
   private static final Map<MinecraftServer, Map<UUID, Memory>> MEMORY = new WeakHashMap<>();
   private static final Map<MinecraftServer, Map<UUID, Long>> DEATH = new WeakHashMap<>();
   /**
    * Last full-set state per player, so the notice goes out only when a player changes to a full
    * set.
    */
   private static final Map<ServerPlayer, Boolean> SET_NOTICE = new WeakHashMap<>();
   /**
    * Mobs that already received veteran tactics, so restore never installs them twice on the same
    * instance.
    */
   private static final Set<Mob> INSTALLED = Collections.newSetFromMap(new WeakHashMap<>());
   /**
    * health and damage are percentages added on top of the base attributes; family names the
    * tactics set.
    */
   public record Variant(ArmorSpawnRules.Variant kind, int health, int damage, String family) {}
   public static Component text(String key, Object... args) { return Component.translatable("resonance.braritec_rpg." + key, args); }
   /**
    * Reads the slots in chest, legs, head, feet order, which matches ArmorSpawnRules.WEIGHTS; an
    * item without the slot's expected suffix, including an empty slot, counts as no material.
    */
   public static ArmorSpawnRules.Equipment equipment(ServerPlayer p) {
      return new ArmorSpawnRules.Equipment(List.of(EquipmentSlot.CHEST, EquipmentSlot.LEGS, EquipmentSlot.HEAD, EquipmentSlot.FEET).stream().map(slot -> {
         var stack = p.getItemBySlot(slot); var path = BuiltInRegistries.ITEM.getKey(stack.getItem()).toString();
         var expected = switch (slot) { case CHEST -> "_chestplate"; case LEGS -> "_leggings"; case HEAD -> "_helmet"; default -> "_boots"; };
         return path.endsWith(expected) ? ArmorSpawnRules.material(path) : "";
      }).toList());
   }
   /**
    * Returns the player's effective armor snapshot and keeps the stored one current. A dead player
    * triggers death and counts as wearing nothing. During recovery the stored memory is dropped
    * and the live ceiling is returned without being stored. Otherwise a higher unexpired memory
    * wins, so taking armor off does not lower spawn odds until that memory expires: a remembered
    * 1500 beats a live 800. In every other case a fresh memory lasting memorySeconds is stored.
    */
   private static Memory observe(ServerPlayer p, ArmorSpawnConfig config) {
      var server = p.level().getServer(); var now = server.getTickCount(); var actual = equipment(p); var ceiling = actual.ceiling(config.ceilings());
      var memoryByPlayer = MEMORY.computeIfAbsent(server, s -> new HashMap<>()); var prior = memoryByPlayer.get(p.getUUID());
      if (!p.isAlive()) { death(p); return new Memory(0, false, now); }
      var grace = DEATH.computeIfAbsent(p.level().getServer(), s -> new HashMap<>()).getOrDefault(p.getUUID(), 0L);
      if (now < grace) { memoryByPlayer.remove(p.getUUID()); return new Memory(ceiling, actual.resonant(), now); }
      if (prior != null && prior.expires() > now && prior.ceiling() > ceiling) return prior;
      var memory = new Memory(ceiling, actual.resonant(), now + config.memorySeconds() * 20L);
      // At most 2048 players are remembered per server; players already in the map are still
      // updated.
      if (memoryByPlayer.size() < 2048 || memoryByPlayer.containsKey(p.getUUID())) memoryByPlayer.put(p.getUUID(), memory);
      return memory;
   }
   /**
    * Runs every server tick and processes up to 32 queued mobs of this server per call; entries of
    * other servers are skipped without spending budget.
    */
   public static void tick(MinecraftServer server) {
      var budget = 32;
      // Iterates over a copy because the loop removes and re-appends entries.
      for (var entry : new ArrayList<>(PENDING.entrySet())) {
         var mob = entry.getKey();
         if (mob.level().getServer() != server) continue;
         var pending = entry.getValue(); var level = (ServerLevel) mob.level(); var observed = level.getEntity(mob.getUUID());
         // The entry is dropped if the mob is gone, its window ran out, another entity holds its
         // UUID, or it has already fought, so a mob that has been in combat never gets a variant.
         // A mob not yet found in its level (observed is null) falls through to the requeue
         // branch.
         if (mob.isRemoved() || server.getTickCount() >= pending.expires()
               || observed != null && observed != mob || mob.getLastHurtByMob() != null || mob.getLastHurtMob() != null) PENDING.remove(mob);
         else if (observed == mob && ready.test(mob)) { PENDING.remove(mob); select(mob, level, pending.reason(), false); }
         // Not ready yet: move the mob to the back of the queue.
         else { PENDING.remove(mob); PENDING.put(mob, pending); }
         if (--budget == 0) break;
      }
      // The remaining housekeeping runs once per second.
      if (Math.floorMod(server.getTickCount(), 20) != 0) return;
      // Without a valid configuration nothing is pruned or observed.
      var configured = ArmorSpawnConfig.get(server); if (configured.isEmpty()) return;
      // Pruning expired recovery windows and memories here keeps the 2048-entry caps from filling
      // with stale players.
      var deaths = DEATH.computeIfAbsent(server, s -> new HashMap<>()); deaths.entrySet().removeIf(e -> e.getValue() <= server.getTickCount());
      var memories = MEMORY.get(server); if (memories != null) memories.entrySet().removeIf(e -> e.getValue().expires() <= server.getTickCount());
      for (var p : server.getPlayerList().getPlayers()) {
         // Observing every second refreshes each player's memory even when no spawn asks for it.
         // The notice fires only on a change from not full to full; put returns the prior value,
         // and a null prior counts as false.
         observe(p, configured.get()); var full = p.isAlive() && equipment(p).resonant();
         var previous = Boolean.TRUE.equals(SET_NOTICE.put(p, full));
         if (full && !previous) new ActionStatus(ActionStatus.Category.WORKING, "working", text("full_set", configured.get().memorySeconds())).notice(p, "resonant_armor");
      }
   }
   /**
    * Forgets the remembered ceiling and starts the recovery window from the current tick, using
    * recoverySeconds from the live configuration, or from the default configuration when the live
    * one is invalid.
    */
   public static void death(ServerPlayer p) {
      var memories = MEMORY.get(p.level().getServer()); if (memories != null) memories.remove(p.getUUID());
      var map = DEATH.computeIfAbsent(p.level().getServer(), s -> new HashMap<>());
      if (map.size() < 2048 || map.containsKey(p.getUUID())) map.put(p.getUUID(), p.level().getServer().getTickCount()
            + ArmorSpawnConfig.get(p.level().getServer()).orElse(ArmorSpawnConfig.DEFAULT).recoverySeconds() * 20L);
   }
   /**
    * Drops every piece of state tied to this server, so queued mobs, memories and installed
    * tactics do not carry over to a later server.
    */
   public static void clear(MinecraftServer server) { MEMORY.remove(server); SET_NOTICE.keySet().removeIf(p -> p.level().getServer() == server); DEATH.remove(server); PENDING.keySet().removeIf(m -> m.level().getServer() == server); ArmorSpawnConfig.clear(server); INSTALLED.removeIf(m -> m.level().getServer() == server); }
   /**
    * Werewolves count as hostile only while it is dark outside; owned, excluded,
    * necromancy-marked, dungeon-managed, regional and legendary mobs never qualify.
    */
   public static boolean eligible(Mob mob) {
      var hostile = mob instanceof Enemy || mob instanceof ForestCreature forest
            && forest.kind == CreatureKind.WEREWOLF && mob.level().isDarkOutside();
      if (!hostile || mob instanceof OwnableEntity owned && owned.getRootOwner() != null
            || CreativeMobContexts.progressExcluded(mob) || Necromancy.marked(mob) || DungeonMobLease.managed(mob)
            || EnemyRuntime.regional(mob) != null) return false; var profile = EnemyRuntime.profile(mob);
      if (profile != null && profile.rarity() == EnemyRarity.LEGENDARY) return false;
      // Only mob types with a known tactics family can receive a variant.
      return !ArmorVeteranTactics.family(BuiltInRegistries.ENTITY_TYPE.getKey(mob.getType()).toString()).isEmpty();
   }
   /**
    * Spawn hook that always returns true. A reloaded mob gets its stored variant reapplied, and a
    * non-natural spawn loses NATURAL so it never pays the bonus. A natural spawn is queued for up
    * to MAX_OBSERVATION_TICKS if fewer mobs of its own level are queued than the per-dimension cap.
    */
   public static boolean loaded(Entity entity, ServerLevel level, EntitySpawnReason reason, boolean fromDisk) {
      if (entity instanceof Mob mob) {
         if (fromDisk) { restore(mob); return true; }
         if (reason != EntitySpawnReason.NATURAL) { mob.removeTag(NATURAL); return true; }
         var cap = EnemyRuntime.config(level.getServer()).spawnDirector().queueCapPerDimension();
         // putIfAbsent keeps the first deadline if the same mob is reported twice.
         if (PENDING.keySet().stream().filter(m -> m.level() == level).count() < cap) PENDING.putIfAbsent(mob, new Pending(reason, level.getServer().getTickCount() + MAX_OBSERVATION_TICKS));
         return true;
      }
      return true;
   }

   /**
    * Makes the decision for a queued natural spawn; a mob that already carries a variant tag is
    * left alone, so each mob is decided at most once.
    */
   private static boolean select(Entity entity, ServerLevel level, EntitySpawnReason reason, boolean fromDisk) {
      if (entity instanceof Mob mob) {
         if (fromDisk) { restore(mob); return true; }
         if (reason != EntitySpawnReason.NATURAL) { mob.removeTag(NATURAL); return true; }
         if (read(mob) != null || !eligible(mob)) return true;
         var configured = ArmorSpawnConfig.get(level.getServer());
         if (configured.isEmpty()) return true;
         var config = configured.get();
         var radius = EnemyRuntime.config(level.getServer()).spawnDirector().nearbyMmrRadius();
         var squared = (double) radius * radius;
         // Only living players in survival mode within nearbyMmrRadius count; with none nearby the
         // mob stays normal.
         var nearby = level.players().stream().filter(p -> p.isAlive() && !p.isSpectator()
               && !p.isCreative() && p.distanceToSqr(mob) <= squared).toList();
         // The closest player anchors the cohort, and the UUID breaks distance ties so the choice
         // is stable.
         ServerPlayer anchor = nearby.stream().min(Comparator.<ServerPlayer>comparingDouble(p -> p.distanceToSqr(mob)).thenComparing(Entity::getUUID)).orElse(null);
         if (anchor == null) return true;
         var cohort = nearby.stream().filter(p -> CohortDifficulty.linked(anchor, p)).map(p -> observe(p, config)).toList();
         // Both values are in hundredths of a percent. Two linked players with ceilings 800 and
         // 1200, one of them resonant, with veteranPercent 10, give a ceiling of 1000 and veterans
         // of 1 × 10 × 100 / 2 = 500. An empty cohort gives 0 for both, since 0.0 / 0 is NaN and
         // rounds to 0.
         var ceiling = (int) Math.round(cohort.stream().mapToInt(Memory::ceiling).average().orElse(0));
         var veterans = (int) Math.round(cohort.stream().filter(Memory::resonant).count() * config.veteranPercent() * 100.0 / cohort.size());
         // The seed comes from the level seed and the mob's UUID, so the same mob always gets the
         // same roll.
         var seed = level.getSeed() ^ mob.getUUID().getMostSignificantBits() ^ mob.getUUID().getLeastSignificantBits();
         // veterans is clamped to ceiling because choose rejects a veteran chance above the total
         // chance.
         var roll = new SplittableRandom(seed).nextInt(10_000); var kind = ArmorSpawnRules.choose(ceiling, Math.min(ceiling, veterans), roll);
         if (kind == ArmorSpawnRules.Variant.NORMAL) return true;
         var variant = new Variant(kind, kind == ArmorSpawnRules.Variant.REINFORCED ? config.reinforcedHealth() : config.veteranHealth(), kind == ArmorSpawnRules.Variant.REINFORCED ? config.reinforcedDamage() : config.veteranDamage(), ArmorVeteranTactics.family(BuiltInRegistries.ENTITY_TYPE.getKey(mob.getType()).toString()));
         // The tag is the only lasting record of the variant, and read depends on its four-part
         // form.
         mob.addTag(PREFIX + kind.name() + ":" + variant.health() + ":" + variant.damage() + ":" + variant.family()); mob.addTag(NATURAL);
         // restore raises max health. A mob that was at full health is topped up to the new
         // maximum, while a wounded one keeps its current health.
         var healthy = mob.getHealth() >= mob.getMaxHealth(); restore(mob); if (healthy) mob.setHealth(mob.getMaxHealth());
         if (mob.getCustomName() == null) mob.setCustomName(text(kind == ArmorSpawnRules.Variant.REINFORCED ? "reinforced_name" : "veteran_name", mob.getType().getDescription()));
         return true;
      }
      return true;
   }
   /**
    * Returns the first tag that parses as KIND:health:damage:family with health 0–100 and damage
    * 0–30, or null. Tags with the wrong part count, out-of-range numbers or an unknown kind are
    * skipped. NumberFormatException is an IllegalArgumentException, so bad numbers are caught as
    * well.
    */
   public static Variant read(Entity entity) {
      for (var tag : entity.entityTags()) if (tag.startsWith(PREFIX)) try {
         var parts = tag.substring(PREFIX.length()).split(":");
         if (parts.length != 4) continue;
         var health = Integer.parseInt(parts[1]); var damage = Integer.parseInt(parts[2]);
         if (health < 0 || health > 100 || damage < 0 || damage > 30) continue;
         return new Variant(ArmorSpawnRules.Variant.valueOf(parts[0]), health, damage, parts[3]);
      } catch (IllegalArgumentException ignored) {}
      return null;
   }
   /**
    * Turns the stored variant into permanent modifiers: health 25 multiplies max health by 1.25.
    * The hasModifier checks make repeated calls harmless, and INSTALLED limits tactics to one
    * installation per instance.
    */
   public static void restore(Mob mob) {
      var variant = read(mob); if (variant == null) return;
      var health = mob.getAttribute(Attributes.MAX_HEALTH); if (health != null && !health.hasModifier(HEALTH)) health.addOrReplacePermanentModifier(new AttributeModifier(HEALTH, variant.health() / 100.0, AttributeModifier.Operation.ADD_MULTIPLIED_TOTAL));
      var damage = mob.getAttribute(Attributes.ATTACK_DAMAGE); if (damage != null && !damage.hasModifier(DAMAGE)) damage.addOrReplacePermanentModifier(new AttributeModifier(DAMAGE, variant.damage() / 100.0, AttributeModifier.Operation.ADD_MULTIPLIED_TOTAL));
      if (variant.kind() == ArmorSpawnRules.Variant.RESONANT_VETERAN && INSTALLED.add(mob)) ArmorVeteranTactics.install(mob, variant.family());
   }
   /**
    * Seconds left are rounded up: 21 ticks remaining shows as 2.
    */
   public static Component setDescription(ServerPlayer player) {
      var cfg = ArmorSpawnConfig.get(player.level().getServer()); if (cfg.isEmpty()) return text("config_invalid");
      var c = cfg.get(); var server = player.level().getServer(); var now = server.getTickCount(); var actual = equipment(player);
      var out = Component.empty().append(Component.translatable("identity.braritec_rpg.resonance.current",
            actual.ceiling(c.ceilings()) / 100.0, actual.resonant()
            ? Component.translatable("identity.braritec_rpg.resonance.full")
            : Component.translatable("identity.braritec_rpg.resonance.partial")));
      var remembered = MEMORY.getOrDefault(server, Map.of()).get(player.getUUID());
      if (remembered != null && remembered.expires() > now) out.append("\n").append(Component.translatable(
            "identity.braritec_rpg.resonance.memory", remembered.ceiling() / 100.0,
            Math.max(0, (remembered.expires() - now + 19) / 20)));
      else out.append("\n").append(Component.translatable("identity.braritec_rpg.resonance.memory_unknown"));
      var grace = DEATH.getOrDefault(server, Map.of()).getOrDefault(player.getUUID(), 0L);
      if (grace > now) out.append("\n").append(Component.translatable("identity.braritec_rpg.resonance.recovery",
            (grace - now + 19) / 20));
      // For a full resonant set, set_details receives the normal, reinforced and veteran chances
      // in percent as 100 − total, total − veterans and veterans.
      var total = c.ceilings().get("resonant_obsidian"); var veterans = c.veteranPercent();
      return out.append("\n\n").append(Component.translatable("rhythm.braritec_rpg.resonance.tradeoff",
            c.reinforcedDamage(), c.veteranDamage(), c.reinforcedExperience(), c.veteranExperience()))
            .append("\n").append(Component.translatable("rhythm.braritec_rpg.resonance.scope"))
            .append("\n\n").append(Component.translatable("identity.braritec_rpg.resonance.reference"))
            .append("\n")
            .append(text("set_details", 100 - total, total - veterans, veterans, c.memorySeconds(), c.recoverySeconds(), c.reinforcedHealth(), c.veteranHealth(), c.reinforcedExperience(), c.veteranExperience()))
            .append("\n").append(Component.translatable("identity.braritec_rpg.resonance.damage", c.reinforcedDamage(), c.veteranDamage()));
   }
   /** Adds the variant's experience bonus once per naturally spawned armored mob. */
   public static int combatExperience(Entity dead, Entity responsible, int base) {
      // Only a kill of a natural, unpaid, non-excluded mob by a non-creative, non-spectator player
      // outside a test context earns the bonus; a zero or negative base is returned unchanged.
      if (base <= 0 || !(responsible instanceof ServerPlayer player && !player.isCreative()
            && !player.isSpectator() && dead instanceof Mob mob && mob.entityTags().contains(NATURAL)
            && !CreativeMobContexts.progressExcluded(mob) && !mob.entityTags().contains("forest_armor_xp_paid")
            && !CreativeMobContexts.test(responsible))) return base;
      var variant = read(dead); if (variant == null) return base;
      var config = ArmorSpawnConfig.get(player.level().getServer()); if (config.isEmpty()) return base;
      var percent = variant.kind() == ArmorSpawnRules.Variant.RESONANT_VETERAN
            ? config.get().veteranExperience() : config.get().reinforcedExperience();
      // The paid tag makes the bonus one-time. The sum is rounded half up in long arithmetic and
      // clamped: base 7 with percent 25 gives (875 + 50) / 100 = 9.
      mob.addTag("forest_armor_xp_paid"); return (int) Math.min(Integer.MAX_VALUE, ((long) base * (100 + percent) + 50) / 100);
   }
   public static boolean veteran(Entity mob) { var variant = read(mob); return variant != null && variant.kind() == ArmorSpawnRules.Variant.RESONANT_VETERAN; }
   /** Scales damage by the variant's damage percentage. */
   public static float speciesDamage(Entity mob, float base) {
      var variant = read(mob);
      if (variant == null) return base;
      // Damage 20 turns a base of 5 into 6.
      return base * (100 + variant.damage()) / 100F;
   }
   /** Test variants are marked as test mobs and never count as natural. */
   public static void testVariant(Mob mob, ArmorSpawnRules.Variant kind) {
      // Marking comes first, so even NORMAL leaves the mob non-natural; a missing configuration
      // throws for the other kinds.
      test(mob);
      if (kind == ArmorSpawnRules.Variant.NORMAL) return;
      var config = ArmorSpawnConfig.get(mob.level().getServer())
            .orElseThrow(() -> new IllegalStateException("Invalid armor director configuration"));
      var variant = new Variant(kind, kind == ArmorSpawnRules.Variant.REINFORCED
            ? config.reinforcedHealth() : config.veteranHealth(), kind == ArmorSpawnRules.Variant.REINFORCED
            ? config.reinforcedDamage() : config.veteranDamage(), ArmorVeteranTactics.family(
            BuiltInRegistries.ENTITY_TYPE.getKey(mob.getType()).toString()));
      // Iterates over a copy of the tag set while removing from it; the old variant tags are
      // cleared so read finds the new one.
      for (var tag : List.copyOf(mob.entityTags())) if (tag.startsWith(PREFIX)) mob.removeTag(tag);
      mob.addTag(PREFIX + kind.name() + ":" + variant.health() + ":" + variant.damage() + ":" + variant.family());
      restore(mob); mob.setHealth(mob.getMaxHealth());
   }
   /**
    * Removing NATURAL keeps test mobs out of the experience bonus.
    */
   public static void test(Mob mob) { mob.removeTag(NATURAL); mob.addTag(TEST); mob.addTag("forest_profession_farmed"); }
   private ArmorSpawnDirector() {}
}
