/*
 * Keeps the server's beacon territory claims as saved world data, keyed by claim id, and answers
 * which active claim protects a given block. Each change (create, renew, resize, authorizations,
 * role edits, access codes, abandon) finds the claim at an exact beacon position and checks
 * ownership, city residency and limits. It then stores a rebuilt immutable BeaconClaim and marks
 * the data dirty, reporting the outcome as a Status inside a Result rather than by throwing. A
 * per-dimension chunk index of claim ids is rebuilt lazily whenever it is flagged stale. Callers
 * should obtain the instance through get, which attaches the server and loads the prepaid limit
 * from config.
 */
package dev.braritec.rpg.territory;

import com.mojang.serialization.Codec;

import dev.braritec.rpg.config.RpgServerConfigService;
import dev.braritec.rpg.industry.city.CityProtection;
import dev.braritec.rpg.permissions.BaseRoles;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.stream.Collectors;

import net.minecraft.core.BlockPos;
import net.minecraft.resources.Identifier;
import net.minecraft.server.MinecraftServer;
import net.minecraft.util.datafix.DataFixTypes;
import net.minecraft.world.level.saveddata.SavedData;
import net.minecraft.world.level.saveddata.SavedDataType;

public final class BeaconClaimState extends SavedData {
    /**
     * 72 hours in milliseconds (72 × 3,600,000 = 259,200,000); only used until get overwrites the
     * limit from config.
     */
    public static final long DEFAULT_MAX_PREPAID_MILLIS = 72L * 60L * 60L * 1_000L;
    /**
     * Only the claims list is written, under "claims"; the chunk index and transient fields are
     * rebuilt or reloaded. On decode a later entry with a duplicate id replaces the earlier one.
     */
    static final Codec<BeaconClaimState> CODEC = BeaconClaim.CODEC.listOf()
            .fieldOf("claims")
            .codec()
            .xmap(BeaconClaimState::new, state -> List.copyOf(state.claims.values()));
    /**
     * The no-argument factory supplies an empty state for worlds that have no saved claims yet.
     */
    private static final SavedDataType<BeaconClaimState> TYPE = new SavedDataType<>(
            Identifier.fromNamespaceAndPath("braritec_rpg", "beacon_claims"),
            BeaconClaimState::new,
            CODEC,
            DataFixTypes.LEVEL);

    /**
     * Insertion order is kept, so claims(), the saved list and exact() all see claims in creation
     * order; replacing an existing id keeps its position.
     */
    private final Map<UUID, BeaconClaim> claims = new LinkedHashMap<>();
    /**
     * Derived cache of dimension → packed chunk key → claim ids. It can still list removed or
     * expired claims until rebuilt, which is why claimAt re-checks every candidate against claims.
     */
    private final Map<String, Map<Long, List<UUID>>> claimsByChunk = new HashMap<>();
    /**
     * Starts true so a freshly loaded state builds its index on the first claimAt call.
     */
    private boolean chunkIndexDirty = true;
    /**
     * Stays null until get is called; while null, every city-residency check is skipped.
     */
    private transient MinecraftServer cityServer;
    private transient long maximumPrepaidMillis = DEFAULT_MAX_PREPAID_MILLIS;

    public BeaconClaimState() { }
    private BeaconClaimState(List<BeaconClaim> loaded) { loaded.forEach(claim -> claims.put(claim.claimId(), claim)); }

    /**
     * computeIfAbsent hands back the same stored instance each time, and every call refreshes the
     * server and the limit; for example, 72 configured hours become 259,200,000 ms.
     */
    public static BeaconClaimState get(MinecraftServer server) {
        var state = server.getDataStorage().computeIfAbsent(TYPE);
        state.cityServer = server;
        state.maximumPrepaidMillis = RpgServerConfigService.current(server).siege().maximumPrepaidMaintenanceHours() * 60L * 60L * 1_000L;
        return state;
    }

    /**
     * Returns a snapshot that can include expired claims that create has not yet pruned.
     */
    public List<BeaconClaim> claims() { return List.copyOf(claims.values()); }

    /**
     * Block coordinates are shifted right by 4 to get chunk coordinates, which floors toward
     * negative infinity, so x = -1 lands in chunk -1. Candidates may be expired or stale, so each
     * one must be active and contain the position. The first match in index order wins.
     */
    public BeaconClaim claimAt(String dimension, BlockPos pos, long nowMillis) {
        ensureChunkIndex();
        var dimensionIndex = claimsByChunk.get(dimension);
        if (dimensionIndex == null) return null;
        var candidates = dimensionIndex.get(chunkKey(pos.getX() >> 4, pos.getZ() >> 4));
        if (candidates == null) return null;
        for (UUID id : candidates) {
            var claim = claims.get(id);
            if (claim != null && claim.activeAt(nowMillis) && claim.contains(dimension, pos)) return claim;
        }
        return null;
    }

    public Result create(String dimension, BlockPos beaconPos, UUID ownerId, long nowMillis, long durationMillis) {
        // Convenience overload that uses an area size of 32.
        return create(dimension, beaconPos, ownerId, nowMillis, durationMillis, 32);
    }

    /**
     * Checks run in this order: residency, duration (must be 1..maximumPrepaidMillis), area size,
     * pruning, overlap. The new claim gets a random id, an immutable copy of the position and an
     * expiry of now + duration.
     */
    public Result create(String dimension, BlockPos beaconPos, UUID ownerId, long nowMillis, long durationMillis, int areaSize) {
        if (cityServer != null && CityProtection.resident(cityServer, ownerId)) return Result.failure(Status.PVE_RESIDENT);
        if (durationMillis <= 0L || durationMillis > maximumPrepaidMillis) return Result.failure(Status.INVALID_DURATION);
        if (!BeaconProtectionAreaRules.validSize(areaSize)) return Result.failure(Status.INVALID_AREA);
        // Expired claims are deleted before the overlap test so they cannot block a new claim; the
        // index is flagged because ids disappeared.
        if (claims.values().removeIf(claim -> !claim.activeAt(nowMillis))) {
            chunkIndexDirty = true;
            setDirty();
        }
        // Every remaining claim in the dimension counts here, since the pruning above leaves only
        // active ones.
        if (claims.values().stream().anyMatch(claim -> claim.dimensionId().equals(dimension) && rectanglesOverlap(claim, beaconPos, areaSize))) return Result.failure(Status.OVERLAP);
        var claim = new BeaconClaim(UUID.randomUUID(), dimension, beaconPos.immutable(), ownerId,
                nowMillis + durationMillis, areaSize);
        claims.put(claim.claimId(), claim);
        chunkIndexDirty = true;
        setDirty();
        return Result.success(claim);
    }

    /**
     * Uses exact rather than activeExact, so an expired claim that has not been pruned can still
     * be renewed. Authorized ids that have since become city residents are dropped from the
     * renewed claim.
     */
    public Result renew(UUID ownerId, String dimension, BlockPos beaconPos, long nowMillis, long durationMillis) {
        if (cityServer != null && CityProtection.resident(cityServer, ownerId)) return Result.failure(Status.PVE_RESIDENT);
        var current = exact(dimension, beaconPos);
        if (current == null) return Result.failure(Status.NOT_FOUND);
        if (!current.ownerId().equals(ownerId)) return Result.failure(Status.NOT_OWNER);
        // Extends from the current expiry while it is still running, otherwise from now.
        var base = Math.max(nowMillis, current.expiresAtMillis());
        // Equivalent to base - now + duration > max, written as a subtraction to avoid overflow.
        // Example with max 72h: expiry 50h ahead and 24h requested gives 50 > 48, so MAX_PREPAID;
        // 22h passes and the new expiry is 72h ahead.
        if (durationMillis <= 0L || base - nowMillis > maximumPrepaidMillis - durationMillis) return Result.failure(Status.MAX_PREPAID);
        var updated = new BeaconClaim(current.claimId(), dimension, current.beaconPos(), ownerId, base + durationMillis,
                current.areaSize(), current.authorizedIds().stream().filter(id -> cityServer == null || !CityProtection.resident(cityServer, id)).collect(Collectors.toSet()),
                current.codeHash(), current.codeAttempts(), current.permissions());
        // The footprint is unchanged, so the chunk index does not need flagging.
        claims.put(updated.claimId(), updated);
        setDirty();
        return Result.success(updated);
    }

    /**
     * Resizes an active claim in place. A size equal to the current one succeeds without writing
     * anything.
     */
    public Result reconcileArea(String dimension, BlockPos beaconPos, long nowMillis, int areaSize) {
        if (!BeaconProtectionAreaRules.validSize(areaSize)) return Result.failure(Status.INVALID_AREA);
        var current = activeExact(dimension, beaconPos, nowMillis);
        if (current == null) return Result.failure(Status.NOT_FOUND);
        if (current.areaSize() == areaSize) return Result.success(current);
        // Unlike create, nothing is pruned here; expired claims and the claim itself are simply
        // ignored in the overlap test.
        var overlap = claims.values().stream().anyMatch(other -> other.activeAt(nowMillis)
                && !other.claimId().equals(current.claimId())
                && other.dimensionId().equals(dimension)
                && rectanglesOverlap(other, beaconPos, areaSize));
        // The unchanged claim is returned along with OVERLAP so the caller can still show it.
        if (overlap) return Result.withClaim(Status.OVERLAP, current);
        var updated = new BeaconClaim(current.claimId(), current.dimensionId(), current.beaconPos(), current.ownerId(),
                current.expiresAtMillis(), areaSize, current.authorizedIds(), current.codeHash(),
                current.codeAttempts(), current.permissions());
        // replace flags the index because a new size changes which chunks the claim covers.
        replace(updated);
        return Result.success(updated);
    }

    /**
     * Residency is checked for the target, not the owner. At most 32 ids can be authorized,
     * because a claim already holding 32 is rejected.
     */
    public Result authorize(UUID ownerId, UUID targetId, String dimension, BlockPos beaconPos, long nowMillis) {
        if (cityServer != null && CityProtection.resident(cityServer, targetId)) return Result.failure(Status.PVE_RESIDENT);
        var current = activeExact(dimension, beaconPos, nowMillis);
        if (current == null) return Result.failure(Status.NOT_FOUND);
        if (!current.ownerId().equals(ownerId)) return Result.failure(Status.NOT_OWNER);
        if (current.ownerId().equals(targetId)) return Result.failure(Status.OWNER_IMPLICIT);
        if (current.authorizedIds().contains(targetId)) return Result.failure(Status.ALREADY_AUTHORIZED);
        if (current.authorizedIds().size() >= 32) {
            return Result.failure(Status.AUTHORIZATION_LIMIT);
        }
        var updatedIds = new LinkedHashSet<>(current.authorizedIds());
        updatedIds.add(targetId);
        var updated = withAuthorizedIds(current, updatedIds);
        // Only ids that are new relative to the current claim get role 1; after the checks above,
        // that is exactly targetId.
        if (updatedIds.size() > current.authorizedIds().size()) {
            var roles = new HashMap<>(updated.permissions());
            updatedIds.stream().filter(id -> !current.authorizedIds().contains(id)).forEach(id -> roles.put(id, 1));
            updated = withPermissions(updated, roles);
        }
        // Writes directly without flagging the index, since authorizations do not change the
        // footprint.
        claims.put(updated.claimId(), updated);
        setDirty();
        return Result.success(updated);
    }

    /**
     * Only the authorized set changes; withAuthorizedIds carries the permissions map over as it
     * is.
     */
    public Result deauthorize(UUID ownerId, UUID targetId, String dimension, BlockPos beaconPos, long nowMillis) {
        var current = activeExact(dimension, beaconPos, nowMillis);
        if (current == null) return Result.failure(Status.NOT_FOUND);
        if (!current.ownerId().equals(ownerId)) return Result.failure(Status.NOT_OWNER);
        if (current.ownerId().equals(targetId)) return Result.failure(Status.OWNER_IMPLICIT);
        if (!current.authorizedIds().contains(targetId)) return Result.failure(Status.NOT_AUTHORIZED);
        var updatedIds = new LinkedHashSet<>(current.authorizedIds());
        updatedIds.remove(targetId);
        var updated = withAuthorizedIds(current, updatedIds);
        claims.put(updated.claimId(), updated);
        setDirty();
        return Result.success(updated);
    }

    /**
     * Read-only; the claim is returned only to its owner.
     */
    public Result viewAuthorizations(UUID ownerId, String dimension, BlockPos beaconPos, long nowMillis) {
        var current = activeExact(dimension, beaconPos, nowMillis);
        if (current == null) return Result.failure(Status.NOT_FOUND);
        if (!current.ownerId().equals(ownerId)) return Result.failure(Status.NOT_OWNER);
        return Result.success(current);
    }

    public Result deauthorizeAll(UUID ownerId, String dimension, BlockPos beaconPos, long nowMillis) {
        var current = activeExact(dimension, beaconPos, nowMillis);
        if (current == null) return Result.failure(Status.NOT_FOUND);
        if (!current.ownerId().equals(ownerId)) return Result.failure(Status.NOT_OWNER);
        // An already empty set returns success without writing or marking the data dirty.
        if (current.authorizedIds().isEmpty()) return Result.success(current);
        var updated = withAuthorizedIds(current, Set.of());
        replace(updated);
        return Result.success(updated);
    }

    /**
     * Acts as a compare-and-set: expected must equal the target's current role, so an edit based
     * on a stale view fails. Both that mismatch and a BaseRoles.mayEdit denial are reported as
     * NOT_OWNER.
     */
    public Result permissions(UUID actor, UUID target, String dimension, BlockPos at, long now, int expected, int next) {
        var c = activeExact(dimension, at, now);
        if (c == null) return Result.failure(Status.NOT_FOUND);
        if (c.permissionsFor(target) != expected || !BaseRoles.mayEdit(c.ownerId(), actor, c.permissionsFor(actor), target, expected, next)) return Result.failure(Status.NOT_OWNER);
        // Residency only blocks granting a role; next == 0 removes the target from both the
        // authorized set and the role map.
        if (next > 0 && cityServer != null && CityProtection.resident(cityServer, target)) return Result.failure(Status.PVE_RESIDENT);
        var ids = new HashSet<>(c.authorizedIds());
        if (next == 0) ids.remove(target); else ids.add(target);
        // The limit is applied after the change, so adding a 33rd id fails while removals always
        // pass.
        if (ids.size() > 32) return Result.failure(Status.AUTHORIZATION_LIMIT);
        var roles = new HashMap<>(c.permissions());
        if (next == 0) roles.remove(target); else roles.put(target, next);
        var updated = withPermissions(withAuthorizedIds(c, ids), roles);
        replace(updated);
        return Result.success(updated);
    }

    /**
     * Copies the claim with only the role map replaced.
     */
    private static BeaconClaim withPermissions(BeaconClaim c, Map<UUID, Integer> roles) {
        return new BeaconClaim(c.claimId(), c.dimensionId(), c.beaconPos(), c.ownerId(), c.expiresAtMillis(),
                c.areaSize(), c.authorizedIds(), c.codeHash(), c.codeAttempts(), roles);
    }

    /**
     * The format is validated before the lookup. The stored hash is derived from both the claim id
     * and the code, and all attempt records are cleared, which also lifts any running blocks.
     */
    public Result setCode(UUID ownerId, String dimension, BlockPos beaconPos, long nowMillis, String code) {
        if (!BeaconCodeRules.validCode(code)) return Result.failure(Status.INVALID_CODE_FORMAT);
        var current = activeExact(dimension, beaconPos, nowMillis);
        if (current == null) return Result.failure(Status.NOT_FOUND);
        if (!current.ownerId().equals(ownerId)) return Result.failure(Status.NOT_OWNER);
        var updated = withCodeState(current, BeaconCodeRules.hash(current.claimId(), code),
                Map.of());
        replace(updated);
        return Result.success(updated);
    }

    public Result disableCode(UUID ownerId, String dimension, BlockPos beaconPos, long nowMillis) {
        var current = activeExact(dimension, beaconPos, nowMillis);
        if (current == null) return Result.failure(Status.NOT_FOUND);
        if (!current.ownerId().equals(ownerId)) return Result.failure(Status.NOT_OWNER);
        // With no code set, the claim is returned with CODE_DISABLED and nothing is written.
        if (!current.hasCode()) return Result.withClaim(Status.CODE_DISABLED, current);
        // Setting a new hash also clears every attempt record.
        var updated = withCodeState(current, "", Map.of());
        replace(updated);
        return Result.success(updated);
    }

    /**
     * A non-owner enters the code to join a claim. Residency, format, an active claim, an enabled
     * code, not being the owner and not being authorized are all checked before any attempt record
     * is touched.
     */
    public Result useCode(UUID playerId, String dimension, BlockPos beaconPos, long nowMillis, String code) {
        if (cityServer != null && CityProtection.resident(cityServer, playerId)) return Result.failure(Status.PVE_RESIDENT);
        if (!BeaconCodeRules.validCode(code)) return Result.failure(Status.INVALID_CODE_FORMAT);
        var current = activeExact(dimension, beaconPos, nowMillis);
        if (current == null) return Result.failure(Status.NOT_FOUND);
        if (!current.hasCode()) return Result.withClaim(Status.CODE_DISABLED, current);
        if (current.ownerId().equals(playerId)) return Result.withClaim(Status.OWNER_IMPLICIT, current);
        if (current.authorizedIds().contains(playerId)) {
            return Result.withClaim(Status.ALREADY_AUTHORIZED, current);
        }
        // Drop attempt records that are no longer retained.
        var attempts = new LinkedHashMap<UUID, BeaconCodeAttempt>();
        current.codeAttempts().forEach((id, attempt) -> {
            if (attempt.retainedAt(nowMillis)) attempts.put(id, attempt);
        });
        // The pruned records are saved even if this attempt then fails.
        if (attempts.size() != current.codeAttempts().size()) {
            current = withCodeState(current, current.codeHash(), attempts);
            replace(current);
        }
        var previous = attempts.get(playerId);
        // A blocked player is rejected before the hash is compared, so even the correct code fails
        // until the block runs out.
        if (previous != null && previous.blockedAt(nowMillis)) {
            return Result.withClaim(Status.CODE_BLOCKED, current);
        }
        // The player's own failure record, if any, stays in the claim after a successful entry.
        if (BeaconCodeRules.matches(current.claimId(), code, current.codeHash())) {
            // Same 32-id cap as authorize.
            if (current.authorizedIds().size() >= 32) {
                return Result.withClaim(Status.AUTHORIZATION_LIMIT, current);
            }
            var updatedIds = new LinkedHashSet<>(current.authorizedIds());
            updatedIds.add(playerId);
            var updated = withAuthorizedIds(current, updatedIds);
            if (updatedIds.size() > current.authorizedIds().size()) {
                var roles = new HashMap<>(updated.permissions());
                for (UUID id : updatedIds) {
                    if (!current.authorizedIds().contains(id)) roles.put(id, 1);
                }
                updated = withPermissions(updated, roles);
            }
            replace(updated);
            return Result.success(updated);
        }
        // The failure counter starts over once a previous block has run out.
        var previousFailures = previous == null || previous.failedAttempts() == 3
                ? 0
                : previous.failedAttempts();
        // Example: first wrong code gives 1 and CODE_INCORRECT, the second gives 2, and the third
        // gives 3, a block of 1,800,000 ms (30 minutes) and CODE_BLOCKED. Once the block has
        // expired, a record still held at 3 restarts at 1.
        var failures = previousFailures + 1;
        // saturatedAdd caps the block end at Long.MAX_VALUE rather than wrapping to a negative
        // time.
        var blockedUntil = failures == 3 ? saturatedAdd(nowMillis, 30L * 60L * 1_000L) : 0L;
        // Once 256 records are held, only players who already have a record can fail again; a new
        // player gets CODE_ATTEMPT_LIMIT and nothing is recorded.
        if (previous == null && attempts.size() >= 256) {
            return Result.withClaim(Status.CODE_ATTEMPT_LIMIT, current);
        }
        // nowMillis is stored as the time of this attempt alongside the failure count and block
        // end.
        attempts.put(playerId, new BeaconCodeAttempt(playerId, failures, blockedUntil, nowMillis));
        var updated = withCodeState(current, current.codeHash(), attempts);
        replace(updated);
        return Result.withClaim(failures == 3 ? Status.CODE_BLOCKED : Status.CODE_INCORRECT, updated);
    }

    /**
     * Uses exact, so the owner can also abandon an expired claim that has not yet been pruned.
     */
    public Result abandon(UUID ownerId, String dimension, BlockPos beaconPos) {
        var current = exact(dimension, beaconPos);
        if (current == null) return Result.failure(Status.NOT_FOUND);
        if (!current.ownerId().equals(ownerId)) return Result.failure(Status.NOT_OWNER);
        claims.remove(current.claimId());
        chunkIndexDirty = true;
        setDirty();
        return Result.success(current);
    }

    /**
     * Linear scan; the first match in insertion order wins.
     */
    private BeaconClaim exact(String dimension, BlockPos pos) {
        return claims.values().stream().filter(claim -> claim.dimensionId().equals(dimension) && claim.beaconPos().equals(pos)).findFirst().orElse(null);
    }

    private BeaconClaim activeExact(String dimension, BlockPos pos, long nowMillis) {
        var claim = exact(dimension, pos);
        return claim != null && claim.activeAt(nowMillis) ? claim : null;
    }

    /**
     * Copies the claim with only the authorized set replaced.
     */
    private static BeaconClaim withAuthorizedIds(BeaconClaim claim, Set<UUID> authorizedIds) {
        return new BeaconClaim(claim.claimId(), claim.dimensionId(), claim.beaconPos(), claim.ownerId(),
                claim.expiresAtMillis(), claim.areaSize(), authorizedIds, claim.codeHash(),
                claim.codeAttempts(), claim.permissions());
    }

    /**
     * Copies the claim with only the code hash and attempt map replaced.
     */
    private static BeaconClaim withCodeState(
            BeaconClaim claim,
            String codeHash,
            Map<UUID, BeaconCodeAttempt> attempts) {
        return new BeaconClaim(claim.claimId(), claim.dimensionId(), claim.beaconPos(),
                claim.ownerId(), claim.expiresAtMillis(), claim.areaSize(),
                claim.authorizedIds(), codeHash, attempts, claim.permissions());
    }

    /**
     * Always flags the chunk index, even for changes that leave the footprint as it was.
     */
    private void replace(BeaconClaim claim) {
        claims.put(claim.claimId(), claim);
        chunkIndexDirty = true;
        setDirty();
    }

    /**
     * Rebuilds the whole index from every stored claim, including expired ones, listing each claim
     * in every chunk its rectangle touches. For example, with beacon X = 20 and radii 16 and 15,
     * blocks 4..35 fall in chunks 0..2.
     */
    private void ensureChunkIndex() {
        if (!chunkIndexDirty) return;
        claimsByChunk.clear();
        for (BeaconClaim claim : claims.values()) {
            var dimensionIndex = claimsByChunk.computeIfAbsent(claim.dimensionId(), ignored -> new HashMap<>());
            int negative = BeaconProtectionAreaRules.negativeRadius(claim.areaSize());
            int positive = BeaconProtectionAreaRules.positiveRadius(claim.areaSize());
            int minChunkX = (claim.beaconPos().getX() - negative) >> 4;
            int maxChunkX = (claim.beaconPos().getX() + positive) >> 4;
            int minChunkZ = (claim.beaconPos().getZ() - negative) >> 4;
            int maxChunkZ = (claim.beaconPos().getZ() + positive) >> 4;
            for (int chunkX = minChunkX; chunkX <= maxChunkX; chunkX++) {
                for (int chunkZ = minChunkZ; chunkZ <= maxChunkZ; chunkZ++) {
                    dimensionIndex.computeIfAbsent(chunkKey(chunkX, chunkZ), ignored -> new ArrayList<>()).add(claim.claimId());
                }
            }
        }
        chunkIndexDirty = false;
    }

    // Packs chunk X into the low 32 bits and chunk Z into the high 32 bits.
    private static long chunkKey(int chunkX, int chunkZ) {
        // Masking stops a negative X from sign-extending into the Z half; chunk X -1 becomes
        // 0xffffffff in the low bits.
        return ((long) chunkX & 0xffff_ffffL) | (((long) chunkZ & 0xffff_ffffL) << 32);
    }

    /**
     * Only guards overflow for a non-negative right operand, which holds here because the only
     * caller passes 30 minutes.
     */
    private static long saturatedAdd(long left, long right) {
        return left > Long.MAX_VALUE - right ? Long.MAX_VALUE : left + right;
    }

    /**
     * Edges are inclusive, so two areas that share a single border block count as overlapping. The
     * negative and positive radii come separately from BeaconProtectionAreaRules, so areas need
     * not be centered on the beacon.
     */
    private static boolean rectanglesOverlap(BeaconClaim left, BlockPos rightPos, int rightSize) {
        int leftNegative = BeaconProtectionAreaRules.negativeRadius(left.areaSize());
        int leftPositive = BeaconProtectionAreaRules.positiveRadius(left.areaSize());
        int rightNegative = BeaconProtectionAreaRules.negativeRadius(rightSize);
        int rightPositive = BeaconProtectionAreaRules.positiveRadius(rightSize);
        return left.beaconPos().getX() - leftNegative <= rightPos.getX() + rightPositive
                && left.beaconPos().getX() + leftPositive >= rightPos.getX() - rightNegative
                && left.beaconPos().getZ() - leftNegative <= rightPos.getZ() + rightPositive
                && left.beaconPos().getZ() + leftPositive >= rightPos.getZ() - rightNegative;
    }

    public enum Status {
        PVE_RESIDENT, SUCCESS, INVALID_DURATION, INVALID_AREA, OVERLAP, NOT_FOUND, NOT_OWNER, MAX_PREPAID,
        OWNER_IMPLICIT, ALREADY_AUTHORIZED, NOT_AUTHORIZED, AUTHORIZATION_LIMIT, INVALID_CODE_FORMAT,
        CODE_DISABLED, CODE_INCORRECT, CODE_BLOCKED, CODE_ATTEMPT_LIMIT, UNOBSERVED
    }
    /**
     * claim is null for plain failures, and set on success or on failures built with withClaim.
     * Only SUCCESS counts as succeeded.
     */
    public record Result(Status status, BeaconClaim claim) {
        static Result success(BeaconClaim claim) { return new Result(Status.SUCCESS, claim); }
        static Result failure(Status status) { return new Result(status, null); }
        static Result withClaim(Status status, BeaconClaim claim) { return new Result(status, claim); }
        public boolean succeeded() { return status == Status.SUCCESS; }
    }
}
