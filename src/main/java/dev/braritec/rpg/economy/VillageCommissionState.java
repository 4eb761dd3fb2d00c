/*
 * Keeps all commission data that must survive restarts in one SavedData: each player's single
 * active contract, per-village development and raid debt, per-player-per-village standing, pending
 * rescue intents, village projects, and the archive of retired and rewarded hunt targets. Every
 * mutator checks its preconditions, changes the maps and calls setDirty so the world save writes
 * them through CODEC. Several methods take the caller's earlier snapshot and act only if it still
 * equals the stored value, which rejects stale or repeated updates. The huntOwners index is not
 * saved; it is rebuilt from the contracts when loading and updated by accept, withdrawHunt,
 * complete and expire.
 */
package dev.braritec.rpg.economy;

import com.mojang.serialization.Codec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.minecraft.resources.Identifier;
import net.minecraft.server.MinecraftServer;
import net.minecraft.util.datafix.DataFixTypes;
import net.minecraft.world.level.saveddata.SavedData;
import net.minecraft.world.level.saveddata.SavedDataType;

/** Persistent individual contracts plus village progress and per-player standing. */
public final class VillageCommissionState extends SavedData {
    /**
     * Three in-game days at the 24,000 ticks per day that complete uses to derive its day number.
     */
    public static final long CONTRACT_DURATION_TICKS = 72_000L;
    /**
     * Reputation lost when a non-hunt contract expires; expire floors the result at -100.
     */
    public static final int EXPIRED_REPUTATION_PENALTY = 5;
    /**
     * Every field is optional and defaults to empty, so a save missing any of them still decodes.
     * The retired list is limited to 65,536 entries, and the private constructor re-validates the
     * decoded data. The getters hand over copies of the maps' values.
     */
    static final Codec<VillageCommissionState> CODEC = RecordCodecBuilder.create(
            instance -> instance.group(VillageCommission.CODEC.listOf().optionalFieldOf("contracts", List.of()).forGetter(
                    state -> List.copyOf(state.contracts.values())),
                    VillageProgress.CODEC.listOf().optionalFieldOf("villages", List.of())
                            .forGetter(state -> List.copyOf(state.villages.values())),
                    VillageStanding.CODEC.listOf().optionalFieldOf("standings", List.of())
                            .forGetter(state -> List.copyOf(state.standings.values())),
                    VillageRescueIntent.CODEC.listOf().optionalFieldOf("rescue_intents", List.of())
                            .forGetter(state -> List.copyOf(state.rescueIntents.values())),
                    VillageProject.CODEC.listOf().optionalFieldOf("projects", List.of())
                            .forGetter(state -> List.copyOf(state.projects.values())),
                    Codec.STRING.listOf(0, 65536).optionalFieldOf("retired_hunt_targets", List.of())
                            .forGetter(state -> List.copyOf(state.retiredHunts)),
                    Codec.unboundedMap(Codec.STRING, Codec.STRING)
                            .optionalFieldOf("rewarded_hunt_targets", Map.of())
                            .forGetter(state -> Map.copyOf(state.rewardedHunts)))
                    .apply(instance, (contractList, villageList, standingList, rescueList,
                            projectList, retiredList, rewardedMap) -> new VillageCommissionState(
                            contractList, villageList, standingList, rescueList,
                            projectList, retiredList, rewardedMap)));
    /**
     * Stores the data under the village_commissions id; the no-argument constructor supplies an
     * empty state when nothing is saved yet.
     */
    private static final SavedDataType<VillageCommissionState> TYPE = new SavedDataType<>(
            Identifier.fromNamespaceAndPath("braritec_rpg", "village_commissions"),
            VillageCommissionState::new, CODEC, DataFixTypes.LEVEL);
    /**
     * Keyed by player id, so a player has at most one active contract at a time; insertion order
     * is kept for saving.
     */
    private final Map<String, VillageCommission> contracts = new LinkedHashMap<>();
    private final Map<String, VillageProgress> villages = new LinkedHashMap<>();
    private final Map<String, VillageStanding> standings = new LinkedHashMap<>();
    /**
     * Keyed by the zombie villager's UUID string, so each zombie has at most one pending intent.
     */
    private final Map<String, VillageRescueIntent> rescueIntents = new LinkedHashMap<>();
    private final Map<String, VillageProject> projects = new LinkedHashMap<>();
    private final Set<String> retiredHunts = new LinkedHashSet<>();
    /**
     * Maps a retired hunt target's UUID string to the UUID string of the player who was paid for
     * it.
     */
    private final Map<String, String> rewardedHunts = new LinkedHashMap<>();
    /**
     * Runtime index from hunt target to owning player id, derived from contracts and never written
     * to disk.
     */
    private final Map<UUID, String> huntOwners = new HashMap<>();

    public VillageCommissionState() {}

    private VillageCommissionState(List<VillageCommission> contractList,
            List<VillageProgress> villageList, List<VillageStanding> standingList,
            List<VillageRescueIntent> rescueList, List<VillageProject> projectList,
            List<String> retiredList, Map<String, String> rewardedMap) {
        // A later contract with the same player id replaces an earlier one.
        contractList.forEach(value -> contracts.put(value.playerId(), value));
        // A hunt target claimed by two loaded contracts makes decoding fail instead of giving it
        // two owners.
        contractList.forEach(value -> value.hunt().ifPresent(hunt -> {
            if (huntOwners.putIfAbsent(hunt.entity(), value.playerId()) != null) {
                throw new IllegalArgumentException(
                        "Duplicate individual in hunt contracts");
            }
        }));
        villageList.forEach(value -> villages.put(value.villageKey(), value));
        standingList.forEach(value -> standings.put(standingKey(value.playerId(), value.villageKey()), value));
        rescueList.forEach(value -> rescueIntents.put(value.zombieId(), value));
        projectList.forEach(value -> projects.put(value.id(), value));
        // UUID.fromString throws on a malformed id, so one bad entry rejects the whole load.
        retiredList.forEach(id -> {
            UUID.fromString(id);
            retiredHunts.add(id);
        });
        // Uses the same 65,536 bound that the codec places on the retired list.
        if (rewardedMap.size() > 65_536) {
            throw new IllegalArgumentException("Hunt reward archive bound");
        }
        rewardedMap.forEach((target, player) -> {
            UUID.fromString(target);
            UUID.fromString(player);
            // Every rewarded target must already be retired. This is checked against the retired
            // set filled just above, so the two loops must stay in this order.
            if (!retiredHunts.contains(target)) {
                throw new IllegalArgumentException("Reward requires a retired hunt target");
            }
            rewardedHunts.put(target, player);
        });
    }

    /**
     * Looks up the key village|KIND, so it finds a project only when that project's id() has this
     * form.
     */
    public VillageProject project(String village, VillageProjectPlan.Kind kind) {
        return projects.get(village + "|" + kind.name());
    }

    public List<VillageProject> projects(String village) {
        return projects.values().stream()
                .filter(project -> project.villageKey().equals(village)).toList();
    }

    /**
     * Refuses unless the project is new (stage 0 and an unused id) and the village level meets the
     * type's requirement. A project with layout above 0 also needs its owner to pass
     * projectUnlock. Any incomplete project in the same village blocks it, so a village runs one
     * project at a time.
     */
    public boolean beginProject(VillageProject project) {
        if (project.stage() != 0 || projects.containsKey(project.id())
                || village(project.villageKey()).level() < project.type().requiredLevel()
                || (project.layout() > 0 && projectUnlock(
                        project.owner(), project.villageKey(), project.type()) != null)
                || projects(project.villageKey()).stream().anyMatch(value -> !value.complete())) {
            return false;
        }
        projects.put(project.id(), project);
        setDirty();
        return true;
    }

    /**
     * Returns a reason code for the first failed requirement, checked in this order, or null when
     * the player may unlock. For example, a player with one completed commission and reputation 0
     * in a village carrying 5 debt gets recovery_required.
     */
    public String projectUnlock(String player, String village, VillageProjectPlan.Kind kind) {
        VillageStanding standing = standing(player, village);
        if (standing.completed() < 1) {
            return "commission_required";
        }
        if (standing.reputation() < 0) {
            return "reputation_required";
        }
        if (village(village).recoveryDebt() > 0) {
            return "recovery_required";
        }
        if (village(village).level() < kind.requiredLevel()) {
            return "level";
        }
        return null;
    }

    /**
     * Compare-and-set: the caller's snapshot must be incomplete and equal to the stored project,
     * so two callers holding the same snapshot advance it only once.
     */
    public boolean advanceProject(VillageProject expected) {
        if (expected.complete() || !expected.equals(projects.get(expected.id()))) {
            return false;
        }
        projects.put(expected.id(), expected.advance());
        setDirty();
        return true;
    }

    /**
     * Only the owner can cancel, and only an incomplete project that matches the stored one; the
     * project is removed outright.
     */
    public boolean cancelProject(VillageProject expected, String owner) {
        if (expected.complete() || !expected.owner().equals(owner)
                || !expected.equals(projects.get(expected.id()))) {
            return false;
        }
        projects.remove(expected.id());
        setDirty();
        return true;
    }

    /**
     * computeIfAbsent returns the loaded instance or creates an empty one through TYPE.
     */
    public static VillageCommissionState get(MinecraftServer server) {
        return server.getDataStorage().computeIfAbsent(TYPE);
    }

    public VillageCommission active(String playerId) {
        return contracts.get(playerId);
    }

    /**
     * An unknown village reads as development 0 and debt 0, and the default is not stored.
     */
    public VillageProgress village(String villageKey) {
        return villages.getOrDefault(villageKey, new VillageProgress(villageKey, 0, 0));
    }

    /**
     * An unknown pair reads as a zero standing with lastCompletedDay -1, so accept does not block
     * it even on day 0.
     */
    public VillageStanding standing(String playerId, String villageKey) {
        return standings.getOrDefault(standingKey(playerId, villageKey),
                new VillageStanding(playerId, villageKey, 0, 0, 0, -1L));
    }

    public List<VillageProgress> villages() {
        return List.copyOf(villages.values());
    }

    public int activeCount() {
        return contracts.size();
    }

    public List<VillageCommission> hunts() {
        return contracts.values().stream().filter(value -> value.hunt().isPresent()).toList();
    }

    /**
     * Counts only hunts not yet in a terminal phase; accept caps these at 32.
     */
    public int huntCount() {
        return (int) contracts.values().stream().filter(value -> value.hunt()
                .filter(hunt -> !hunt.terminal()).isPresent()).count();
    }

    public int retiredHuntCount() {
        return retiredHunts.size();
    }

    public boolean huntRetired(UUID target) {
        return retiredHunts.contains(target.toString());
    }

    /**
     * Reflects the in-memory owner index, which holds targets of active hunt contracts.
     */
    public boolean huntReserved(UUID target) {
        return huntOwners.containsKey(target);
    }

    public VillageCommission hunt(UUID target) {
        String owner = huntOwners.get(target);
        return owner == null ? null : contracts.get(owner);
    }

    /**
     * True once the player has been paid for any hunt target.
     */
    public boolean completedHunt(String player) {
        return rewardedHunts.containsValue(player);
    }

    /**
     * Applies new hunt evidence only to the current, non-terminal hunt contract. From trail the
     * next phase must be identified or lost; from identified it must be identified, ready or lost.
     * Other current phases are not restricted here. Terminal evidence archives the target as
     * retired.
     */
    public boolean huntEvidence(VillageCommission expected,
            VillageCommissionHuntTarget evidence) {
        if (!expected.equals(contracts.get(expected.playerId()))
                || expected.hunt().isEmpty() || expected.hunt().get().terminal()) {
            return false;
        }
        if ((expected.hunt().get().phase().equals("trail")
                && !Set.of("identified", "lost").contains(evidence.phase()))
                || (expected.hunt().get().phase().equals("identified")
                && !Set.of("identified", "ready", "lost").contains(evidence.phase()))) {
            return false;
        }
        VillageCommission next = expected.withHunt(evidence);
        contracts.put(expected.playerId(), next);
        if (evidence.terminal()) {
            retiredHunts.add(evidence.entity().toString());
        }
        setDirty();
        return true;
    }

    /**
     * Drops the player's hunt contract and retires its target so the same individual cannot be
     * accepted again; standing is not changed.
     */
    public boolean withdrawHunt(VillageCommission expected) {
        if (expected.hunt().isEmpty() || !expected.equals(
                contracts.get(expected.playerId()))) {
            return false;
        }
        retiredHunts.add(expected.hunt().get().entity().toString());
        contracts.remove(expected.playerId());
        huntOwners.remove(expected.hunt().get().entity());
        setDirty();
        return true;
    }

    /**
     * Debt is summed as a long, so many villages cannot overflow it; the highest level is 0 when
     * no village is stored.
     */
    public Summary summary() {
        return new Summary(villages.size(), contracts.size(), standings.size(),
                villages.values().stream().mapToLong(VillageProgress::recoveryDebt).sum(),
                villages.values().stream().mapToInt(VillageProgress::level).max().orElse(0));
    }

    /**
     * Recorded only while the player has an incomplete rescue contract for this same village; a
     * new intent for the same zombie replaces the old one.
     */
    public boolean recordRescueIntent(String zombieId, String playerId, String villageKey,
            long expiresTick) {
        VillageCommission contract = contracts.get(playerId);
        if (contract == null || contract.type() != VillageCommissionType.RESCUE_VILLAGER
                || !contract.villageKey().equals(villageKey) || contract.complete()) {
            return false;
        }
        rescueIntents.put(zombieId,
                new VillageRescueIntent(zombieId, playerId, villageKey, expiresTick));
        setDirty();
        return true;
    }

    /** Removes the intent for this zombie and returns it only while it and its rescue contract are still valid. */
    public VillageRescueIntent finishRescue(String zombieId, long nowTick) {
        // Removed before any check, so each conversion uses up the intent even when it no longer
        // counts.
        VillageRescueIntent intent = rescueIntents.remove(zombieId);
        if (intent == null) {
            return null;
        }
        setDirty();
        // Expiry is exclusive of the deadline: a nowTick equal to expiresTick still counts.
        if (nowTick > intent.expiresTick()) {
            return null;
        }
        VillageCommission contract = contracts.get(intent.playerId());
        return contract == null || contract.expired(nowTick)
                || contract.type() != VillageCommissionType.RESCUE_VILLAGER
                || !contract.villageKey().equals(intent.villageKey()) ? null : intent;
    }

    /**
     * Saves only when at least one intent was past its deadline.
     */
    public void pruneRescueIntents(long nowTick) {
        if (rescueIntents.values().removeIf(intent -> nowTick > intent.expiresTick())) {
            setDirty();
        }
    }

    /**
     * Checks run in this order, so an existing contract wins over the other checks. A hunt is also
     * refused as ALREADY_ACTIVE when 32 hunts are open, when retired plus open hunts reach 65,536,
     * or when the target is reserved or retired. DAILY_COMPLETE applies when the player's last
     * completion in this village is on day or later.
     */
    public AcceptStatus accept(VillageCommission contract, long day) {
        if (contracts.containsKey(contract.playerId())) {
            return AcceptStatus.ALREADY_ACTIVE;
        }
        if (contract.hunt().isPresent() && (huntCount() >= 32
                || retiredHunts.size() + huntCount() >= 65_536
                || huntReserved(contract.hunt().get().entity())
                || huntRetired(contract.hunt().get().entity()))) {
            return AcceptStatus.ALREADY_ACTIVE;
        }
        if (standing(contract.playerId(), contract.villageKey()).lastCompletedDay() >= day) {
            return AcceptStatus.DAILY_COMPLETE;
        }
        contracts.put(contract.playerId(), contract);
        contract.hunt().ifPresent(hunt -> huntOwners.put(hunt.entity(), contract.playerId()));
        setDirty();
        return AcceptStatus.ACCEPTED;
    }

    /**
     * Advances only when the active contract has the expected type and village. When
     * VillageCommission.advance returns the same instance, nothing is stored and no save is
     * scheduled.
     */
    public VillageCommission advance(String playerId, VillageCommissionType expectedType,
            String villageKey, int amount, Long evidence) {
        VillageCommission current = contracts.get(playerId);
        if (current == null || current.type() != expectedType
                || !current.villageKey().equals(villageKey)) {
            return null;
        }
        VillageCommission updated = current.advance(amount, evidence);
        if (updated != current) {
            contracts.put(playerId, updated);
            setDirty();
        }
        return updated;
    }

    /**
     * Needs a complete, unexpired contract; a hunt contract also pays out only in the ready phase
     * and only once per target.
     */
    public Completion complete(String playerId, long nowTick) {
        VillageCommission contract = contracts.get(playerId);
        if (contract == null || !contract.complete() || contract.expired(nowTick)) {
            return null;
        }
        if (contract.hunt().isPresent()) {
            String target = contract.hunt().get().entity().toString();
            if (rewardedHunts.containsKey(target)
                    || !contract.hunt().get().phase().equals("ready")) {
                return null;
            }
            retiredHunts.add(target);
            rewardedHunts.put(target, playerId);
        }
        contracts.remove(playerId);
        contract.hunt().ifPresent(hunt -> huntOwners.remove(hunt.entity()));
        VillageCommissionType type = contract.type();
        VillageProgress before = village(contract.villageKey());
        // Points go first to raid debt: with debt 20 and 10 points, all 10 repair debt (leaving
        // 10) and development gains 0; with debt 4, 4 repair and development gains 6.
        int repaired = Math.min(before.recoveryDebt(), type.projectPoints());
        int developmentGain = type.projectPoints() - repaired;
        VillageProgress after = new VillageProgress(contract.villageKey(),
                saturatedAdd(before.development(), developmentGain),
                before.recoveryDebt() - repaired);
        villages.put(after.villageKey(), after);
        // Day number from ticks, for example tick 50,000 gives day 2.
        long day = Math.floorDiv(nowTick, 24_000L);
        VillageStanding old = standing(playerId, contract.villageKey());
        // Reputation is capped at 100, and lastCompletedDay is set to today, which makes accept
        // refuse another contract for this village on the same day.
        VillageStanding updated = new VillageStanding(playerId, contract.villageKey(),
                Math.min(100, old.reputation() + type.reputation()),
                saturatedAdd(old.completed(), 1), old.failed(), day);
        standings.put(standingKey(playerId, contract.villageKey()), updated);
        setDirty();
        return new Completion(contract, before, after, updated, repaired, developmentGain);
    }

    /**
     * Iterates over a copy because contracts changes inside the loop. Expired hunts only retire
     * their target and free the reservation; other expired contracts cost 5 reputation and add one
     * failure.
     */
    public List<VillageCommission> expire(long nowTick) {
        List<VillageCommission> expired = new ArrayList<>();
        for (VillageCommission contract : List.copyOf(contracts.values())) {
            if (!contract.expired(nowTick)) {
                continue;
            }
            contracts.remove(contract.playerId());
            if (contract.hunt().isPresent()) {
                retiredHunts.add(contract.hunt().get().entity().toString());
                huntOwners.remove(contract.hunt().get().entity());
                expired.add(contract);
                continue;
            }
            VillageStanding old = standing(contract.playerId(), contract.villageKey());
            standings.put(standingKey(contract.playerId(), contract.villageKey()),
                    new VillageStanding(contract.playerId(), contract.villageKey(),
                            Math.max(-100, old.reputation() - EXPIRED_REPUTATION_PENALTY),
                            old.completed(), saturatedAdd(old.failed(), 1), old.lastCompletedDay()));
            expired.add(contract);
        }
        if (!expired.isEmpty()) {
            setDirty();
        }
        return List.copyOf(expired);
    }

    /**
     * Debt only grows here, saturating at Integer.MAX_VALUE, and development is unchanged.
     */
    public VillageProgress recordRaidLoss(String villageKey, int debt) {
        if (debt < 1) {
            throw new IllegalArgumentException("Raid debt must be positive");
        }
        VillageProgress current = village(villageKey);
        VillageProgress updated = new VillageProgress(villageKey, current.development(),
                saturatedAdd(current.recoveryDebt(), debt));
        villages.put(villageKey, updated);
        setDirty();
        return updated;
    }

    /**
     * Reputation 45 gives floorDiv(45, 20) = 2, negated to -2; debt 12 gives floorDiv(21, 10) = 2;
     * at level 1 the result is -2 + 2 - 1 = -1. The sum is kept within -8 to 8.
     */
    public int priceAdjustment(String playerId, String villageKey) {
        VillageStanding standing = standing(playerId, villageKey);
        VillageProgress village = village(villageKey);
        int reputation = -Math.clamp(Math.floorDiv(standing.reputation(), 20), -5, 5);
        int recovery = Math.min(4, Math.floorDiv(village.recoveryDebt() + 9, 10));
        return Math.clamp(reputation + recovery - village.level(), -8, 8);
    }

    /**
     * Key for the standings map, formed as player@village.
     */
    private static String standingKey(String player, String village) {
        return player + "@" + village;
    }

    /**
     * Caps instead of wrapping for a non-negative right value: saturatedAdd(Integer.MAX_VALUE - 3,
     * 5) returns Integer.MAX_VALUE.
     */
    private static int saturatedAdd(int left, int right) {
        return left > Integer.MAX_VALUE - right ? Integer.MAX_VALUE : left + right;
    }

    public enum AcceptStatus {
        ACCEPTED, ALREADY_ACTIVE, DAILY_COMPLETE
    }

    public record Completion(VillageCommission contract, VillageProgress before, VillageProgress after,
            VillageStanding standing, int recoveryRepaired, int developmentGained) {}

    public record Summary(int villages, int activeContracts, int standings, long recoveryDebt,
            int highestLevel) {}
}
