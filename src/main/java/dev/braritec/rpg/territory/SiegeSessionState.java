/*
 * Persists the active sieges as world saved data, one session per claim and attacker pair, kept in
 * insertion order. Every read or write first drops sessions whose last impact is older than the
 * session length. That length is not saved; it is refreshed from SiegeSessionRuntime each time
 * get() is called, so callers must get the state through get() rather than keep an old reference.
 */
package dev.braritec.rpg.territory;

import com.mojang.serialization.Codec;

import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.resources.Identifier;
import net.minecraft.server.MinecraftServer;
import net.minecraft.util.datafix.DataFixTypes;
import net.minecraft.world.level.saveddata.SavedData;
import net.minecraft.world.level.saveddata.SavedDataType;

public final class SiegeSessionState extends SavedData {
    /**
     * Used until get() supplies the configured length: 600000 ms, which is ten minutes.
     */
    public static final long DEFAULT_SESSION_MILLIS = 600_000L;
    /**
     * Saved as a plain list of sessions and rebuilt into the map on load, so the map keys never
     * need their own encoding.
     */
    static final Codec<SiegeSessionState> CODEC = SiegeSession.CODEC.listOf().fieldOf("sessions").codec()
            .xmap(SiegeSessionState::new, state -> List.copyOf(state.sessions.values()));
    private static final SavedDataType<SiegeSessionState> TYPE = new SavedDataType<>(
            Identifier.fromNamespaceAndPath("braritec_rpg", "siege_sessions"), SiegeSessionState::new,
            CODEC, DataFixTypes.LEVEL);
    private final Map<Key, SiegeSession> sessions = new LinkedHashMap<>();
    /**
     * Not part of the codec, so a freshly loaded state holds the default until get() sets it.
     */
    private transient long sessionMillis = DEFAULT_SESSION_MILLIS;
    public SiegeSessionState() {}
    /**
     * Rebuilds the map from loaded sessions and rejects data holding two sessions for the same
     * claim and attacker.
     */
    private SiegeSessionState(List<SiegeSession> loaded) {
        for (SiegeSession session : loaded)
            if (sessions.putIfAbsent(new Key(session.claimId(), session.attackerId()), session) != null)
                throw new IllegalArgumentException("Duplicate siege session");
    }
    public static SiegeSessionState get(MinecraftServer server) {
        SiegeSessionState state = server.getDataStorage().computeIfAbsent(TYPE);
        // Reapplied on every lookup because the stored instance is reused, which lets a config
        // change shorten or lengthen live sessions.
        state.sessionMillis = SiegeSessionRuntime.duration(server);
        return state;
    }
    public List<SiegeSession> entries() { return List.copyOf(sessions.values()); }
    public Result recordImpact(UUID claimId, UUID attackerId, BlockPos structure, long nowMillis) {
        if (nowMillis < 0L) throw new IllegalArgumentException("Negative siege timestamp");
        // Expired sessions are cleared first, so an attacker returning after the window starts a
        // new session and started is true again.
        cleanupExpired(nowMillis);
        Key key = new Key(claimId, attackerId);
        SiegeSession current = sessions.get(key);
        boolean started = current == null;
        // A new session begins with both its start and last impact at now and with the struck
        // structure as its only entry.
        SiegeSession updated = started ? new SiegeSession(claimId, attackerId, nowMillis, nowMillis, List.of(structure))
                : current.withImpact(structure, nowMillis);
        sessions.put(key, updated);
        setDirty();
        return new Result(started, updated);
    }
    public SiegeSessionSummary summary(UUID claimId, long nowMillis) {
        cleanupExpired(nowMillis);
        // expiresAt is the latest expiry among this claim's sessions; with a 600000 ms length and
        // last impacts at 1000 and 5000, it is 605000.
        long expiresAt = 0L; int attackers = 0; Set<BlockPos> structures = new LinkedHashSet<>();
        for (SiegeSession session : sessions.values()) if (session.claimId().equals(claimId)) {
            attackers++; expiresAt = Math.max(expiresAt, safeExpiry(session.lastImpactMillis()));
            // A structure hit by several attackers is counted once because the set removes
            // duplicates.
            structures.addAll(session.impactedStructures());
        }
        // Any attacker still present means the siege is active, which keeps SiegeSessionSummary's
        // rule that counts need active.
        return attackers == 0 ? SiegeSessionSummary.inactive()
                : new SiegeSessionSummary(true, expiresAt, attackers, structures.size());
    }
    public Set<UUID> activeAttackerIds(UUID claimId, long nowMillis) {
        cleanupExpired(nowMillis); LinkedHashSet<UUID> result = new LinkedHashSet<>();
        for (SiegeSession session : sessions.values()) if (session.claimId().equals(claimId)) result.add(session.attackerId());
        return Set.copyOf(result);
    }
    /**
     * Returns how many sessions were removed and only marks the data dirty when that is more than
     * zero.
     */
    public int cleanupExpired(long nowMillis) {
        int before = sessions.size(); sessions.entrySet().removeIf(entry -> expired(entry.getValue(), nowMillis));
        int removed = before - sessions.size(); if (removed > 0) setDirty(); return removed;
    }
    private boolean expired(SiegeSession session, long nowMillis) {
        // A last impact in the future never expires; otherwise, with 600000 ms, a hit at 1000
        // expires from 601000 on.
        return nowMillis >= session.lastImpactMillis() && nowMillis - session.lastImpactMillis() >= sessionMillis;
    }
    // Saturates at Long.MAX_VALUE instead of overflowing.
    private long safeExpiry(long lastImpactMillis) {
        return lastImpactMillis > Long.MAX_VALUE - sessionMillis ? Long.MAX_VALUE : lastImpactMillis + sessionMillis;
    }
    private record Key(UUID claimId, UUID attackerId) {}
    public record Result(boolean started, SiegeSession session) {}
    /**
     * Drops every session for the given claims whatever its age, saving only if something was
     * removed.
     */
    public void removeClaims(Set<UUID> claims) {
        if (sessions.values().removeIf(session -> claims.contains(session.claimId()))) setDirty();
    }
}
