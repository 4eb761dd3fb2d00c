/*
 * Stores the world's matchmaking rating data as a single saved-data object: player profiles, mob
 * profiles and tombstones, per-pair histories, PvE anti-farm events, recent-team blocks and the
 * IDs of results already applied. Callers compute new profiles elsewhere and hand them to the
 * commit methods, which refuse a result ID already recorded so a replayed result is applied once.
 * Mob operations go through mobAuthority(), so a state attached to a global authority forwards mob
 * reads and writes there while keeping player data local. Every mutation ends in markChanged(),
 * which flags the vanilla save and runs the external dirty hook.
 */
package dev.braritec.rpg.mmr;

import com.mojang.logging.LogUtils;
import com.mojang.serialization.Codec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import dev.braritec.rpg.enemy.equipment.EnemyEquipmentAntifarmPolicy;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.UUID;

import net.minecraft.core.UUIDUtil;
import net.minecraft.resources.Identifier;
import net.minecraft.server.MinecraftServer;
import net.minecraft.util.ExtraCodecs;
import net.minecraft.util.datafix.DataFixTypes;
import net.minecraft.world.level.saveddata.SavedData;
import net.minecraft.world.level.saveddata.SavedDataType;

public final class MmrWorldState extends SavedData {
  /**
   * Leaderboard order is rating descending, then name case-insensitively, then case-sensitively,
   * then UUID, so equal ratings still sort the same way every time; with 1500 "bob" and 1500
   * "Alice", Alice comes first.
   */
  private static final Comparator<MmrProfile> TOP_ORDER = Comparator
      .comparingInt(MmrProfile::rating).reversed()
      .thenComparing(MmrProfile::lastKnownName, String.CASE_INSENSITIVE_ORDER)
      .thenComparing(MmrProfile::lastKnownName).thenComparing(MmrProfile::playerId);
  /**
   * Every field is optional with an empty, false or zero default, so a save written before a field
   * existed still loads. Getters copy the live collections, so encoding sees a fixed snapshot.
   */
  static final Codec<MmrWorldState> CODEC = RecordCodecBuilder.create(instance -> instance.group(
      MmrProfile.CODEC.listOf().optionalFieldOf("profiles", List.of())
          .forGetter(state -> List.copyOf(state.profiles.values())),
      MobMmrProfile.CODEC.listOf().optionalFieldOf("mob_profiles", List.of())
          .forGetter(state -> List.copyOf(state.mobProfiles.values())),
      MobMmrTombstone.CODEC.listOf().optionalFieldOf("mob_tombstones", List.of())
          .forGetter(state -> List.copyOf(state.mobTombstones.values())),
      PairHistory.CODEC.listOf().optionalFieldOf("pair_histories", List.of())
          .forGetter(state -> List.copyOf(state.pairHistories.values())),
      PveCreditEvent.CODEC.listOf().optionalFieldOf("pve_credit_events", List.of())
          .forGetter(state -> List.copyOf(state.pveCreditEvents)),
      PveEquipmentKillEvent.CODEC.listOf()
          .optionalFieldOf("pve_equipment_kill_events", List.of())
          .forGetter(state -> List.copyOf(state.pveEquipmentKillEvents)),
      RecentTeamPair.CODEC.listOf().optionalFieldOf("recent_team_pairs", List.of())
          .forGetter(state -> List.copyOf(state.recentTeamPairs.values())),
      UUIDUtil.CODEC.listOf().optionalFieldOf("processed_results", List.of())
          .forGetter(state -> List.copyOf(state.processedResults)),
      Codec.BOOL.optionalFieldOf("legacy_roster_migrated", false)
          .forGetter(state -> state.legacyRosterMigrated),
      ExtraCodecs.NON_NEGATIVE_LONG.optionalFieldOf("next_result_sequence", 0L)
          .forGetter(state -> state.nextResultSequence),
      Codec.STRING.listOf().optionalFieldOf("imported_local_sources", List.of())
          .forGetter(state -> List.copyOf(state.importedLocalSources)),
      Codec.BOOL.optionalFieldOf("player_scope_split_migrated", false)
          .forGetter(state -> state.playerScopeSplitMigrated))
      .apply(instance, (loadedProfiles, loadedMobProfiles, loadedMobTombstones,
          loadedPairs, loadedPveCreditEvents, loadedPveEquipmentKillEvents,
          loadedRecentTeamPairs, loadedResults, legacyRosterMigrated, nextResultSequence,
          importedLocalSources,
          playerScopeSplitMigrated) -> new MmrWorldState(loadedProfiles, loadedMobProfiles,
              loadedMobTombstones, loadedPairs, loadedPveCreditEvents,
              loadedPveEquipmentKillEvents, loadedRecentTeamPairs, loadedResults,
              legacyRosterMigrated, nextResultSequence, importedLocalSources,
              playerScopeSplitMigrated)));

  /**
   * The default constructor builds the state when nothing is stored under this id yet; otherwise
   * CODEC decodes it, with level data fixes applied.
   */
  private static final SavedDataType<MmrWorldState> TYPE = new SavedDataType<>(
      Identifier.fromNamespaceAndPath("braritec_rpg", "mmr_profiles"), MmrWorldState::new,
      CODEC, DataFixTypes.LEVEL);

  /**
   * Keyed by player UUID; LinkedHashMap keeps insertion order, which sets the order of saved lists
   * and the tie order before sorting.
   */
  private final Map<UUID, MmrProfile> profiles = new LinkedHashMap<>();
  private final Map<UUID, MobMmrProfile> mobProfiles = new LinkedHashMap<>();
  /**
   * Holds retired mobs that had results. A mob id is meant to live in at most one of mobProfiles
   * and mobTombstones; the constructor, putMobProfile and the merge methods all keep that rule.
   */
  private final Map<UUID, MobMmrTombstone> mobTombstones = new LinkedHashMap<>();
  private final Map<PairKey, PairHistory> pairHistories = new LinkedHashMap<>();
  /**
   * Appended in time order, so index 0 is the oldest event; the equipment trimming loop relies on
   * this.
   */
  private final List<PveCreditEvent> pveCreditEvents = new ArrayList<>();
  private final List<PveEquipmentKillEvent> pveEquipmentKillEvents = new ArrayList<>();
  private final Map<PairKey, RecentTeamPair> recentTeamPairs = new LinkedHashMap<>();
  /**
   * Capped at 1024 by retainResultId; LinkedHashSet iteration order makes the first element the
   * oldest recorded ID.
   */
  private final Set<UUID> processedResults = new LinkedHashSet<>();
  private final Set<String> importedLocalSources = new LinkedHashSet<>();
  private boolean legacyRosterMigrated;
  private long nextResultSequence;
  private boolean playerScopeSplitMigrated;
  /**
   * Not encoded by CODEC. When set, every mob operation is forwarded to this state instead of the
   * local mob maps.
   */
  private transient MmrWorldState globalMobAuthority;
  /**
   * Start as no-op actions so markChanged() and saveExternalNow() work before
   * attachExternalPersistence is called.
   */
  private transient Runnable externalDirtyMarker = () -> {};
  private transient Runnable externalFlusher = () -> {};

  public MmrWorldState() {
  }

  private MmrWorldState(List<MmrProfile> loadedProfiles, List<MobMmrProfile> loadedMobProfiles,
      List<MobMmrTombstone> loadedMobTombstones, List<PairHistory> loadedPairs,
      List<PveCreditEvent> loadedPveCreditEvents,
      List<PveEquipmentKillEvent> loadedPveEquipmentKillEvents,
      List<RecentTeamPair> loadedRecentTeamPairs, List<UUID> loadedResults,
      boolean legacyRosterMigrated, long nextResultSequence,
      List<String> importedLocalSources, boolean playerScopeSplitMigrated) {
    loadedProfiles.forEach(profile -> profiles.put(profile.playerId(), profile));
    loadedMobProfiles.forEach(profile -> mobProfiles.put(profile.mobId(), profile));
    // A tombstone whose id also has an active profile is dropped, so a save holding both keeps
    // only the active profile.
    loadedMobTombstones.forEach(tombstone -> {
      if (!mobProfiles.containsKey(tombstone.mobId()))
        mobTombstones.put(tombstone.mobId(), tombstone);
    });
    loadedPairs.forEach(history -> pairHistories.put(history.key(), history));
    pveCreditEvents.addAll(loadedPveCreditEvents);
    pveEquipmentKillEvents.addAll(loadedPveEquipmentKillEvents);
    // Duplicate pairs in a save collapse into one entry with the later block.
    loadedRecentTeamPairs.forEach(pair -> recentTeamPairs.merge(pair.pair(), pair,
        MmrWorldState::laterTeamBlock));
    // Goes through retainResultId so the 1024 cap also applies to what was loaded.
    loadedResults.forEach(this::retainResultId);
    this.legacyRosterMigrated = legacyRosterMigrated;
    this.nextResultSequence = nextResultSequence;
    this.importedLocalSources.addAll(importedLocalSources);
    this.playerScopeSplitMigrated = playerScopeSplitMigrated;
  }

  public static MmrWorldState get(MinecraftServer server) {
    // Returns the instance already held by the server's data storage, or loads or creates it on
    // first use, so all callers share one object.
    return server.getDataStorage().computeIfAbsent(TYPE);
  }

  public MmrProfile getOrCreateProfile(UUID playerId, String playerName) {
    // El perfil se indexa por UUID, nunca por nombre. Si otro jugador tenía ese
    // nombre, su perfil queda con nombre vacío pero conserva su UUID y su rating.
    releaseNameFromOtherProfiles(playerId, playerName);
    MmrProfile current = profiles.get(playerId);
    if (current == null) {
      MmrProfile created = MmrProfile.initial(playerId, playerName);
      profiles.put(playerId, created);
      markChanged();
      return created;
    }

    // withName's result is compared by identity, so a change is persisted only when it returns a
    // new instance.
    MmrProfile renamed = current.withName(playerName);
    if (renamed != current) {
      profiles.put(playerId, renamed);
      markChanged();
    }
    return renamed;
  }

  /**
   * Never overwrites: an existing profile for the same UUID wins and false is returned. A name
   * taken by the imported profile is cleared from other profiles first.
   */
  public boolean importLegacyProfile(MmrProfile incoming) {
    if (incoming == null)
      throw new IllegalArgumentException("Legacy MMR profile is required");
    if (profiles.containsKey(incoming.playerId()))
      return false;
    releaseNameFromOtherProfiles(incoming.playerId(), incoming.lastKnownName());
    profiles.put(incoming.playerId(), incoming);
    markChanged();
    return true;
  }

  /**
   * Cualquier otro perfil con el mismo nombre conserva su UUID y su rating,
   * pero renuncia al alias para que el nuevo titular no herede su pasado.
   */
  private void releaseNameFromOtherProfiles(UUID currentPlayerId, String currentName) {
    // Null or blank names are never released, so empty names never collide with each other.
    if (currentName == null || currentName.isBlank())
      return;

    boolean changed = false;
    for (Map.Entry<UUID, MmrProfile> entry : profiles.entrySet()) {
      MmrProfile profile = entry.getValue();
      // Matching is case-insensitive. If A is "Steve" and B arrives as "steve", A's name becomes
      // "" and A drops out of topProfiles, which skips blank names.
      if (!entry.getKey().equals(currentPlayerId)
          && profile.lastKnownName().equalsIgnoreCase(currentName)) {
        // setValue replaces the value without a structural change, so the loop's iterator stays
        // valid.
        entry.setValue(profile.withName(""));
        changed = true;
      }
    }
    if (changed)
      markChanged();
  }

  public MmrProfile profile(UUID playerId) {
    return profiles.get(playerId);
  }

  public Collection<MmrProfile> profiles() {
    return List.copyOf(profiles.values());
  }

  /**
   * initialRating is used only for a mob never seen before; an active or tombstoned mob keeps its
   * stored rating.
   */
  public MobMmrProfile getOrCreateMobProfile(UUID mobId, int initialRating) {
    MmrWorldState authority = mobAuthority();
    if (authority != this)
      return authority.getOrCreateMobProfile(mobId, initialRating);
    MobMmrProfile current = mobProfiles.get(mobId);
    if (current != null)
      return current;
    // Removing the tombstone before inserting the restored profile keeps the id in only one of the
    // two maps.
    MobMmrTombstone tombstone = mobTombstones.remove(mobId);
    if (tombstone != null) {
      MobMmrProfile restored = tombstone.restore();
      mobProfiles.put(mobId, restored);
      markChanged();
      return restored;
    }
    MobMmrProfile created = MobMmrProfile.initial(mobId, initialRating);
    mobProfiles.put(mobId, created);
    markChanged();
    return created;
  }

  /**
   * Read only: a tombstoned mob is returned as a restored copy but not reinserted, so looking it
   * up neither revives it nor marks the state dirty.
   */
  public MobMmrProfile mobProfile(UUID mobId) {
    MmrWorldState authority = mobAuthority();
    if (authority != this)
      return authority.mobProfile(mobId);
    MobMmrProfile active = mobProfiles.get(mobId);
    if (active != null)
      return active;
    MobMmrTombstone tombstone = mobTombstones.get(mobId);
    return tombstone == null ? null : tombstone.restore();
  }

  public Collection<MobMmrProfile> mobProfiles() {
    MmrWorldState authority = mobAuthority();
    return authority == this ? List.copyOf(mobProfiles.values()) : authority.mobProfiles();
  }

  /**
   * Player, pair and result counts come from this state; mob and imported-source counts come from
   * the mob authority. Competitive mobs are revised active mobs plus all tombstones: with active
   * revisions 0, 2 and 5 and four tombstones, mobs is 7 and competitiveMobs is 6.
   */
  public Diagnostics diagnostics() {
    MmrWorldState authority = mobAuthority();
    long competitiveMobs = authority.mobProfiles.values().stream()
        .filter(profile -> profile.revision() > 0L).count() + authority.mobTombstones.size();
    return new Diagnostics(profiles.size(),
        authority.mobProfiles.size() + authority.mobTombstones.size(), competitiveMobs,
        authority.mobTombstones.size(), pairHistories.size(), processedResults.size(),
        authority.importedLocalSources.size(), nextResultSequence);
  }

  /** Limpia únicamente registros temporales y nunca altera rating ni clasificaciones. */
  public Compaction compactHistory(long nowMillis, MmrPveCreditPolicy.Settings settings) {
    if (nowMillis < 0L || settings == null)
      throw new IllegalArgumentException("Invalid MMR compaction request");
    int pveBefore = pveCreditEvents.size();
    int equipmentBefore = pveEquipmentKillEvents.size();
    int teamsBefore = recentTeamPairs.size();
    int resultsBefore = processedResults.size();
    // The window start is clamped at 0. With now 1000 and a 5000 ms window, the start is 0 and no
    // event with a non-negative timestamp is dropped.
    pveCreditEvents.removeIf(event -> event.creditedAtMillis() < Math.max(0L,
        nowMillis - settings.creditWindowMillis()));
    pveEquipmentKillEvents.removeIf(event -> event.killedAtMillis() < Math.max(0L,
        nowMillis - settings.creditWindowMillis()));
    pruneRecentTeams(nowMillis);
    // The same oldest-first eviction that retainResultId applies, repeated here so a state over
    // the cap shrinks on compaction.
    while (processedResults.size() > 1024)
      processedResults.remove(processedResults.iterator().next());
    Compaction result = new Compaction(pveBefore - pveCreditEvents.size(),
        equipmentBefore - pveEquipmentKillEvents.size(), teamsBefore - recentTeamPairs.size(),
        resultsBefore - processedResults.size());
    // Only marks the state dirty when something was removed, so an idle compaction causes no save.
    if (result.removedTotal() > 0)
      markChanged();
    return result;
  }

  /** Elimina el perfil de un mob solo si nunca cambió (revisión 0). */
  public boolean removeUnchangedMobProfile(UUID mobId) {
    MmrWorldState authority = mobAuthority();
    if (authority != this)
      return authority.removeUnchangedMobProfile(mobId);
    MobMmrProfile profile = mobProfiles.get(mobId);
    // Only an active profile with revision 0 is removed, and no tombstone is left; a revised or
    // tombstoned mob returns false.
    if (profile != null && profile.revision() == 0L) {
      mobProfiles.remove(mobId);
      markChanged();
      return true;
    }
    return false;
  }

  /** Retira el perfil de un mob destruido; si tuvo resultados, conserva un tombstone. */
  public boolean compactDestroyedMobProfile(UUID mobId) {
    MmrWorldState authority = mobAuthority();
    if (authority != this)
      return authority.compactDestroyedMobProfile(mobId);
    MobMmrProfile profile = mobProfiles.remove(mobId);
    if (profile == null)
      return false;
    // Si alguna vez cambió su rating, se conserva como tombstone.
    if (profile.revision() > 0L)
      mobTombstones.put(mobId, MobMmrTombstone.from(profile));
    markChanged();
    return true;
  }

  public boolean migrateLegacyRoster(Collection<UUID> legacyPlayerIds) {
    // The first call always reports a change because it sets the migration flag, even for an empty
    // roster; later calls report a change only when a new UUID is added.
    boolean changed = !legacyRosterMigrated;
    for (UUID playerId : legacyPlayerIds) {
      // putIfAbsent leaves existing profiles as they are; only unknown UUIDs get a
      // legacy-classified profile.
      if (profiles.putIfAbsent(playerId, MmrProfile.legacyClassified(playerId)) == null)
        changed = true;
    }
    legacyRosterMigrated = true;
    if (changed)
      markChanged();
    return changed;
  }

  public PairHistory pairHistory(PairKey key) {
    // The empty history is built on each miss and not stored; it is persisted only when a commit
    // puts a history back.
    return pairHistories.getOrDefault(key, PairHistory.empty(key));
  }

  public MmrPveCreditPolicy.Decision reservePveCredit(UUID playerId, String speciesId,
      String areaId, boolean spawnerLike, long nowMillis) {
    return reservePveCredit(playerId, speciesId, areaId, spawnerLike, nowMillis,
        MmrPveCreditPolicy.Settings.defaults());
  }

  public MmrPveCreditPolicy.Decision reservePveCredit(UUID playerId, String speciesId,
      String areaId, boolean spawnerLike, long nowMillis,
      MmrPveCreditPolicy.Settings settings) {
    // Expired events are pruned before evaluation, so the policy sees only events inside the
    // window.
    boolean pruned = pveCreditEvents.removeIf(event -> event.creditedAtMillis() < Math
        .max(0L, nowMillis - settings.creditWindowMillis()));
    MmrPveCreditPolicy.Decision decision = MmrPveCreditPolicy.evaluate(pveCreditEvents,
        playerId, speciesId, areaId, spawnerLike, nowMillis, settings);
    if (decision.credited()) {
      // La capacidad se reserva en la misma llamada que decide el crédito.
      pveCreditEvents.add(new PveCreditEvent(playerId, speciesId, areaId, spawnerLike,
          nowMillis));
      markChanged();
    } else if (pruned)
      markChanged();
    return decision;
  }

  /**
   * Reserva un crédito de equipamiento generado. Reusa la ventana anti-farm PvE
   * pero mantiene registros independientes de los créditos PvE.
   */
  public EnemyEquipmentAntifarmPolicy.Decision reserveGeneratedEquipmentDrop(UUID playerId,
      String speciesId, boolean spawnerLike, long nowMillis,
      MmrPveCreditPolicy.Settings settings) {
    if (playerId == null || speciesId == null || speciesId.isBlank() || nowMillis < 0L
        || settings == null)
      throw new IllegalArgumentException("Invalid generated equipment reservation");
    // Unlike reservePveCredit, arguments are checked here; the window start is clamped at 0.
    long windowStart = Math.max(0L, nowMillis - settings.creditWindowMillis());
    boolean changed =
        pveEquipmentKillEvents.removeIf(event -> event.killedAtMillis() < windowStart);
    // Counts earlier kills by this player of this species in the window, before the current kill
    // is added, and the decision uses that count.
    int repeated = 0;
    for (PveEquipmentKillEvent event : pveEquipmentKillEvents) {
      if (event.playerId().equals(playerId) && event.speciesId().equals(speciesId))
        repeated++;
    }
    EnemyEquipmentAntifarmPolicy.Decision decision = EnemyEquipmentAntifarmPolicy.evaluate(true,
        spawnerLike, repeated, settings.maxCreditsPerSpecies());
    // Spawner-like kills are not recorded, so they never add to the count for later kills.
    if (!spawnerLike) {
      pveEquipmentKillEvents.add(new PveEquipmentKillEvent(playerId, speciesId, nowMillis));
      changed = true;
      // Keeps at most maxCreditsPerSpecies events per player and species by dropping the oldest
      // match. With a limit of 3 and e1..e3 stored, adding e4 makes 4, so e1 is removed.
      while (sameEquipmentKillCount(playerId, speciesId) > settings.maxCreditsPerSpecies()) {
        for (int index = 0; index < pveEquipmentKillEvents.size(); index++) {
          PveEquipmentKillEvent event = pveEquipmentKillEvents.get(index);
          if (event.playerId().equals(playerId) && event.speciesId().equals(speciesId)) {
            pveEquipmentKillEvents.remove(index);
            break;
          }
        }
      }
    }
    if (changed)
      markChanged();
    return decision;
  }

  /**
   * Linear scan of all equipment events, run again after each trim in the loop above.
   */
  private int sameEquipmentKillCount(UUID playerId, String speciesId) {
    int count = 0;
    for (PveEquipmentKillEvent event : pveEquipmentKillEvents) {
      if (event.playerId().equals(playerId) && event.speciesId().equals(speciesId))
        count++;
    }
    return count;
  }

  public void rememberRecentTeam(Collection<UUID> members, long nowMillis) {
    // The default block is 86,400,000 ms, which is 24 hours.
    rememberRecentTeam(members, nowMillis, 86400000L);
  }

  public void rememberRecentTeam(Collection<UUID> members, long nowMillis, long blockMillis) {
    if (members == null || nowMillis < 0L)
      throw new IllegalArgumentException("Invalid recent team update");
    if (blockMillis < 0L)
      throw new IllegalArgumentException("Invalid recent team duration");
    // Nulls and repeated UUIDs are dropped so no pair pairs a player with itself.
    List<UUID> unique =
        members.stream().filter(Objects::nonNull).distinct().toList();
    long blockedUntil = saturatedAdd(nowMillis, blockMillis);
    // Expired pairs are pruned first so the map does not grow with stale blocks.
    boolean changed = pruneRecentTeams(nowMillis);
    // Visits every unordered pair once: three members give the pairs (0,1), (0,2) and (1,2).
    for (int first = 0; first < unique.size(); first++) {
      for (int second = first + 1; second < unique.size(); second++) {
        // Both this method and recentlyTeamed build the key with PairKey.canonical, so lookups
        // match what was stored.
        PairKey key = PairKey.canonical(unique.get(first), unique.get(second));
        RecentTeamPair current = recentTeamPairs.get(key);
        // Conserva el bloqueo que vence más tarde.
        if (current == null || current.blockedUntilMillis() < blockedUntil) {
          recentTeamPairs.put(key, new RecentTeamPair(key, blockedUntil));
          changed = true;
        }
      }
    }
    if (changed)
      markChanged();
  }

  public boolean recentlyTeamed(UUID first, UUID second, long nowMillis) {
    // Invalid input answers false instead of throwing, so a query never fails.
    if (first == null || second == null || first.equals(second) || nowMillis < 0L)
      return false;
    // Even this query prunes expired pairs and marks the state dirty when it does.
    boolean pruned = pruneRecentTeams(nowMillis);
    if (pruned)
      markChanged();
    RecentTeamPair pair = recentTeamPairs.get(PairKey.canonical(first, second));
    return pair != null && pair.activeAt(nowMillis);
  }

  public boolean hasProcessed(UUID resultId) {
    return processedResults.contains(resultId);
  }

  public UUID allocateResultId(UUID subjectId) {
    // The sequence is incremented before use, so the first ID comes from 1; the guard stops it
    // from wrapping past Long.MAX_VALUE.
    if (nextResultSequence == Long.MAX_VALUE)
      throw new IllegalStateException("MMR result sequence exhausted");
    nextResultSequence++;
    // The sequence is persisted right away so a restart does not hand out the same ID again.
    // Allocating an ID does not record it as processed; only a commit does.
    markChanged();
    return MmrResultIds.fromSequence(subjectId, nextResultSequence);
  }

  /**
   * Stores the caller's already computed profiles and history as given. A result ID already
   * recorded returns false and changes nothing, which makes replays harmless.
   */
  public boolean commitPvp(UUID resultId, MmrProfile winner, MmrProfile loser,
      PairHistory pairHistory) {
    if (processedResults.contains(resultId))
      return false;
    profiles.put(winner.playerId(), winner);
    profiles.put(loser.playerId(), loser);
    pairHistories.put(pairHistory.key(), pairHistory);
    retainResultId(resultId);
    markChanged();
    return true;
  }

  /**
   * Confirma muertes recíprocas como dos resultados independientes, cada uno
   * con su propio UUID; no existe un vencedor sintético.
   */
  public boolean commitSimultaneousPvp(UUID firstResultId, UUID secondResultId,
      MmrProfile first, MmrProfile second, PairHistory pairHistory) {
    // All or nothing: both IDs must be non-null, distinct and new, or neither result is applied.
    if (firstResultId == null || secondResultId == null
        || firstResultId.equals(secondResultId) || processedResults.contains(firstResultId)
        || processedResults.contains(secondResultId))
      return false;
    profiles.put(first.playerId(), first);
    profiles.put(second.playerId(), second);
    pairHistories.put(pairHistory.key(), pairHistory);
    retainResultId(firstResultId);
    retainResultId(secondResultId);
    markChanged();
    return true;
  }

  /**
   * Stores only the assister's profile and the pair history; no other profile is touched.
   */
  public boolean commitAssist(UUID resultId, MmrProfile assister, PairHistory pairHistory) {
    if (processedResults.contains(resultId))
      return false;
    profiles.put(assister.playerId(), assister);
    pairHistories.put(pairHistory.key(), pairHistory);
    retainResultId(resultId);
    markChanged();
    return true;
  }

  public boolean commitMobLoss(UUID resultId, MmrProfile victim) {
    return commitSoloResult(resultId, victim);
  }

  public boolean commitMobKill(UUID resultId, MmrProfile killer) {
    return commitSoloResult(resultId, killer);
  }

  /** Jugador cazador vs mob víctima. */
  public boolean commitPlayerKilledHostile(UUID resultId, MmrProfile killer,
      MobMmrProfile defeatedHostile) {
    return commitPlayerMobResult(resultId, killer, defeatedHostile);
  }

  /** Mob cazador vs jugador víctima. */
  public boolean commitHostileKilledPlayer(UUID resultId, MmrProfile victim,
      MobMmrProfile victoriousHostile) {
    return commitPlayerMobResult(resultId, victim, victoriousHostile);
  }

  /**
   * The mob profile goes through putMobProfile, so with an attached authority the mob lands and is
   * marked dirty there, while the player and result ID stay here.
   */
  private boolean commitPlayerMobResult(UUID resultId, MmrProfile player,
      MobMmrProfile hostile) {
    if (processedResults.contains(resultId))
      return false;
    profiles.put(player.playerId(), player);
    putMobProfile(hostile);
    retainResultId(resultId);
    markChanged();
    return true;
  }

  /**
   * Only the mob side changes: no player profile is written.
   */
  public boolean commitNeutralHostileVictory(UUID resultId, MobMmrProfile neutral) {
    if (processedResults.contains(resultId))
      return false;
    putMobProfile(neutral);
    retainResultId(resultId);
    markChanged();
    return true;
  }

  /**
   * Transfiere el perfil de un mob convertido a su nuevo UUID. El original se
   * retira y, si tuvo resultados, queda como tombstone.
   */
  public MobMmrProfile transferMobProfile(UUID previousId, UUID convertedId,
      int convertedBaseline) {
    // Runs entirely on the authority, so the old and new ids are handled in the same map.
    MmrWorldState authority = mobAuthority();
    if (authority != this)
      return authority.transferMobProfile(previousId, convertedId, convertedBaseline);
    if (previousId == null || convertedId == null)
      throw new IllegalArgumentException("Mob conversion UUIDs cannot be null");
    // Converting to the same id creates nothing new; the existing, tombstoned or new profile is
    // returned.
    if (previousId.equals(convertedId))
      return getOrCreateMobProfile(convertedId, convertedBaseline);

    // mobProfile also finds tombstoned mobs, so a retired mob's history still moves to the new id.
    MobMmrProfile previous = mobProfile(previousId);
    MobMmrProfile transferred =
        previous == null ? MobMmrProfile.initial(convertedId, convertedBaseline)
            : previous.transferredTo(convertedId);
    if (previous != null) {
      // For a mob found only as a tombstone this remove does nothing and the tombstone is rebuilt
      // from the restored copy below.
      mobProfiles.remove(previousId);
      // Si nunca participó no deja tombstone; si ya tenía resultados, el
      // tombstone los conserva.
      if (previous.revision() > 0L)
        mobTombstones.put(previousId, MobMmrTombstone.from(previous));
      else
        mobTombstones.remove(previousId);
    }
    // putMobProfile also clears any tombstone under the new id.
    putMobProfile(transferred);
    markChanged();
    return transferred;
  }

  /**
   * Shared by mob kills and losses: only the player's profile is stored.
   */
  private boolean commitSoloResult(UUID resultId, MmrProfile profile) {
    if (processedResults.contains(resultId))
      return false;
    profiles.put(profile.playerId(), profile);
    retainResultId(resultId);
    markChanged();
    return true;
  }

  /**
   * The profile must already exist; the state is marked dirty only when withVisibility returns a
   * new instance.
   */
  public MmrProfile setVisibility(UUID playerId, MmrVisibilityMode mode) {
    MmrProfile current = profiles.get(playerId);
    if (current == null)
      throw new IllegalStateException("MMR profile must exist before changing visibility");
    MmrProfile updated = current.withVisibility(mode);
    if (updated != current) {
      profiles.put(playerId, updated);
      markChanged();
    }
    return updated;
  }

  /** Registra que el jugador usó el modo Creativo. */
  public MmrProfile markPlayerUsedCreative(UUID playerId) {
    MmrProfile current = profiles.get(playerId);
    if (current == null)
      throw new IllegalStateException(
          "MMR profile must exist before recording Creative history");
    // Same identity check as setVisibility: recording again only persists when markUsedCreative
    // returns a new instance.
    MmrProfile updated = current.markUsedCreative();
    if (updated != current) {
      profiles.put(playerId, updated);
      markChanged();
    }
    return updated;
  }

  public List<MmrProfile> topProfiles(int limit) {
    if (limit < 0)
      throw new IllegalArgumentException("TOP limit cannot be negative");
    // Only classified profiles with a name are ranked, so players whose name was released vanish
    // from the list. A limit of 0 gives an empty list.
    return profiles.values().stream().filter(MmrProfile::classified)
        .filter(profile -> !profile.lastKnownName().isBlank()).sorted(TOP_ORDER)
        .limit(limit).toList();
  }

  private void retainResultId(UUID resultId) {
    // Adding an ID already present does not move it in LinkedHashSet order. When the 1025th
    // distinct ID arrives, the oldest one is evicted.
    processedResults.add(resultId);
    while (processedResults.size() > 1024)
      processedResults.remove(processedResults.iterator().next());
  }

  /**
   * Importa cada fuente local una sola vez. Los perfiles existentes se combinan
   * sin reducir su historial y los eventos ya presentes no se duplican.
   */
  public boolean mergeMissingFrom(MmrWorldState source, String sourceId) {
    // Recording sourceId makes a second import of the same source return false without touching
    // anything.
    if (source == null || sourceId == null || sourceId.isBlank()
        || importedLocalSources.contains(sourceId))
      return false;

    int playerConflicts = 0;
    for (MmrProfile incoming : source.profiles.values()) {
      MmrProfile existing = profiles.get(incoming.playerId());
      // Counted only for the warning: a conflicting profile is still merged, never replaced.
      if (existing != null && !existing.equals(incoming))
        playerConflicts++;
      if (existing == null)
        profiles.put(incoming.playerId(), incoming);
      else
        // Un respaldo local nunca reduce el historial ya existente.
        profiles.put(incoming.playerId(), existing.mergeMonotonicHistory(incoming));
    }
    int mobConflicts = 0;
    for (MobMmrProfile incoming : source.mobProfiles.values()) {
      MobMmrProfile existing = mobProfiles.get(incoming.mobId());
      if (existing != null && !existing.equals(incoming))
        mobConflicts++;
      // Un mob ya presente o tombstoned no se reemplaza.
      if (existing == null && !mobTombstones.containsKey(incoming.mobId()))
        mobProfiles.put(incoming.mobId(), incoming);
    }
    // A tombstone is skipped when the mob is active here; putIfAbsent keeps a tombstone already
    // present.
    for (MobMmrTombstone incoming : source.mobTombstones.values()) {
      if (!mobProfiles.containsKey(incoming.mobId()))
        mobTombstones.putIfAbsent(incoming.mobId(), incoming);
    }
    for (PairHistory incoming : source.pairHistories.values())
      pairHistories.merge(incoming.key(), incoming, MmrWorldState::mostConservativeHistory);
    for (PveCreditEvent event : source.pveCreditEvents) {
      // Events are compared with equals, so an identical event already present is not added twice.
      if (!pveCreditEvents.contains(event))
        pveCreditEvents.add(event);
    }
    for (PveEquipmentKillEvent event : source.pveEquipmentKillEvents) {
      if (!pveEquipmentKillEvents.contains(event))
        pveEquipmentKillEvents.add(event);
    }
    pveEquipmentKillEvents.sort(Comparator.comparingLong(PveEquipmentKillEvent::killedAtMillis));
    for (RecentTeamPair pair : source.recentTeamPairs.values())
      recentTeamPairs.merge(pair.pair(), pair, MmrWorldState::laterTeamBlock);
    // Imported result IDs share the 1024 cap, so a large import may evict older local IDs.
    for (UUID resultId : source.processedResults)
      retainResultId(resultId);
    // Taking the larger sequence keeps new IDs from repeating ones the source already handed out.
    nextResultSequence = Math.max(nextResultSequence, source.nextResultSequence);
    legacyRosterMigrated |= source.legacyRosterMigrated;
    importedLocalSources.add(sourceId);
    if (playerConflicts > 0 || mobConflicts > 0)
      LogUtils.getLogger().warn(
          "Importacion MMR {} conservo la autoridad global previa ante {} conflictos de jugador y {} de mob.",
          sourceId, playerConflicts, mobConflicts);
    // Marks the state changed on every accepted import, even when no data differed, so the
    // recorded sourceId is saved.
    markChanged();
    return true;
  }

  /**
   * Migra una sola vez los datos de jugador del estado global legacy, siempre
   * que este ya hubiera importado la fuente indicada.
   */
  boolean migratePlayerScopeFrom(MmrWorldState legacyGlobal, String sourceId) {
    // The flag is set even when nothing matched, so the split runs once per state whichever way it
    // went.
    if (playerScopeSplitMigrated)
      return false;
    boolean knownLegacyWorld = legacyGlobal != null && sourceId != null
        && legacyGlobal.importedLocalSources.contains(sourceId);
    if (knownLegacyWorld) {
      // Unlike mergeMissingFrom, legacy profiles replace local profiles that share their UUID
      // instead of merging. Mob data is not copied here.
      legacyGlobal.profiles.forEach(profiles::put);
      legacyGlobal.pairHistories.forEach((key, incoming) -> pairHistories.merge(key, incoming,
          MmrWorldState::mostConservativeHistory));
      for (PveCreditEvent event : legacyGlobal.pveCreditEvents) {
        if (!pveCreditEvents.contains(event)) pveCreditEvents.add(event);
      }
      for (PveEquipmentKillEvent event : legacyGlobal.pveEquipmentKillEvents) {
        if (!pveEquipmentKillEvents.contains(event))
          pveEquipmentKillEvents.add(event);
      }
      pveEquipmentKillEvents.sort(Comparator.comparingLong(PveEquipmentKillEvent::killedAtMillis));
      legacyGlobal.recentTeamPairs.forEach((key, incoming) -> recentTeamPairs.merge(key, incoming,
          MmrWorldState::laterTeamBlock));
      legacyGlobal.processedResults.forEach(this::retainResultId);
      nextResultSequence = Math.max(nextResultSequence, legacyGlobal.nextResultSequence);
      legacyRosterMigrated |= legacyGlobal.legacyRosterMigrated;
    }
    playerScopeSplitMigrated = true;
    markChanged();
    return knownLegacyWorld;
  }

  /** Añade los mobs y tombstones de la fuente que aún no se conocen aquí. */
  boolean mergeMissingMobsFrom(MmrWorldState source, String sourceId) {
    if (source == null || sourceId == null || sourceId.isBlank())
      return false;
    // Reads from the source's authority, so an attached source contributes the global mob set;
    // writes go to this state's own maps.
    MmrWorldState incomingAuthority = source.mobAuthority();
    boolean changed = false;
    for (MobMmrProfile incoming : incomingAuthority.mobProfiles.values()) {
      // Ids already active or tombstoned here are left alone, so local mob history always wins.
      if (!mobProfiles.containsKey(incoming.mobId())
          && !mobTombstones.containsKey(incoming.mobId())) {
        mobProfiles.put(incoming.mobId(), incoming);
        changed = true;
      }
    }
    for (MobMmrTombstone incoming : incomingAuthority.mobTombstones.values()) {
      if (!mobProfiles.containsKey(incoming.mobId())
          && mobTombstones.putIfAbsent(incoming.mobId(), incoming) == null)
        changed = true;
    }
    if (changed)
      markChanged();
    return changed;
  }

  void attachGlobalMobAuthority(MmrWorldState authority) {
    // The authority must not itself have an authority, so forwarding is at most one hop and never
    // loops back.
    if (authority == null || authority == this || authority.globalMobAuthority != null)
      throw new IllegalArgumentException("A detached global mob authority is required");
    this.globalMobAuthority = authority;
  }

  /**
   * Combines histories field by field with max, so merging never lowers a count: 3 rated
   * encounters against 5 gives 5.
   */
  private static PairHistory mostConservativeHistory(PairHistory left, PairHistory right) {
    return new PairHistory(left.key(),
        Math.max(left.ratedEncounters(), right.ratedEncounters()),
        Math.max(left.provisionalCreditsFirst(), right.provisionalCreditsFirst()),
        Math.max(left.provisionalCreditsSecond(), right.provisionalCreditsSecond()));
  }

  private boolean pruneRecentTeams(long nowMillis) {
    // Returns whether anything was removed so callers can decide to mark the state dirty.
    return recentTeamPairs.values().removeIf(pair -> !pair.activeAt(nowMillis));
  }

  private static RecentTeamPair laterTeamBlock(RecentTeamPair left, RecentTeamPair right) {
    // On equal expiry the left value, the one already in the map, is kept.
    return left.blockedUntilMillis() >= right.blockedUntilMillis() ? left : right;
  }

  /**
   * Callers pass a non-negative right operand. With left Long.MAX_VALUE - 10 and right 100, the
   * sum would overflow, so Long.MAX_VALUE is returned.
   */
  private static long saturatedAdd(long left, long right) {
    if (left > Long.MAX_VALUE - right)
      return Long.MAX_VALUE;
    return left + right;
  }

  private void putMobProfile(MobMmrProfile profile) {
    MmrWorldState authority = mobAuthority();
    // The authority is marked dirty here because the caller's markChanged only flags this state.
    if (authority != this) {
      authority.putMobProfile(profile);
      authority.markChanged();
      return;
    }
    // The local path does not mark anything dirty; every caller does that after the call.
    mobTombstones.remove(profile.mobId());
    mobProfiles.put(profile.mobId(), profile);
  }

  private MmrWorldState mobAuthority() {
    return globalMobAuthority == null ? this : globalMobAuthority;
  }

  /** Conecta la persistencia externa; un valor nulo se sustituye por una acción vacía. */
  void attachExternalPersistence(Runnable dirtyMarker, Runnable flusher) {
    // The external hooks are not encoded by CODEC and are set again for each instance.
    this.externalDirtyMarker = dirtyMarker == null ? () -> {
    } : dirtyMarker;
    this.externalFlusher = flusher == null ? () -> {
    } : flusher;
  }

  void saveExternalNow() {
    externalFlusher.run();
  }

  private void markChanged() {
    // Flags the vanilla saved data and also runs the external hook, so both kinds of persistence
    // learn of every change.
    setDirty();
    externalDirtyMarker.run();
  }

  List<PairHistory> pairHistorySnapshot() {
    // Unlike the other snapshots, this returns a mutable ArrayList copy; changing it does not
    // affect the stored histories.
    return new ArrayList<>(pairHistories.values());
  }

  List<PveCreditEvent> pveCreditSnapshot() {
    return List.copyOf(pveCreditEvents);
  }

  List<PveEquipmentKillEvent> pveEquipmentKillSnapshot() {
    return List.copyOf(pveEquipmentKillEvents);
  }

  List<RecentTeamPair> recentTeamSnapshot() {
    return List.copyOf(recentTeamPairs.values());
  }

  /**
   * The mob counts include tombstones, so mobs is active plus tombstoned and
   * compactedMobTombstones is the tombstoned part.
   */
  public record Diagnostics(int players, int mobs, long competitiveMobs,
      int compactedMobTombstones, int pairHistories, int retainedResults, int importedSources,
      long nextResultSequence) {
  }

  /**
   * Each field is a before-minus-after count from one compactHistory call, so all are zero or
   * positive.
   */
  public record Compaction(int pveEvents, int equipmentEvents, int teamPairs, int resultIds) {
    public int removedTotal() {
      return pveEvents + equipmentEvents + teamPairs + resultIds;
    }
  }
}
