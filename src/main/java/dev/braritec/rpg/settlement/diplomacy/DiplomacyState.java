/*
 * Persists treaties between towns, each town's chosen policy and the tick of each town's last
 * proposal, as world saved data. Treaties are held by id in insertion order and indexed by town
 * twice: byTown holds every treaty a town is party to, working only those still at stage 0 or 1,
 * and replace keeps working in step by dropping ids once a treaty closes. propose expires stale
 * treaties for both towns before checking capacity, cooldown and dependence rules. snapshot and
 * restore round-trip the whole state through the same codec used for saving.
 */
package dev.braritec.rpg.settlement.diplomacy;

import com.mojang.serialization.Codec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import java.lang.reflect.Method;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.NbtOps;
import net.minecraft.resources.Identifier;
import net.minecraft.server.MinecraftServer;
import net.minecraft.world.level.saveddata.SavedData;
import net.minecraft.world.level.saveddata.SavedDataType;
import net.minecraft.world.level.storage.SavedDataStorage;

public final class DiplomacyState extends SavedData {
    /**
     * Only treaties, negotiated and policies are saved; both town indexes are rebuilt from the
     * treaty list when decoding.
     */
    public static final Codec<DiplomacyState> CODEC = RecordCodecBuilder.create(value -> value.group(
            Codec.intRange(1, 1).fieldOf("schema").forGetter(state -> 1),
            Treaty.CODEC.listOf(0, 4_096).fieldOf("treaties")
                    .forGetter(state -> List.copyOf(state.treaties.values())),
            Codec.unboundedMap(Codec.STRING, Codec.LONG).fieldOf("negotiated")
                    .forGetter(state -> Map.copyOf(state.negotiated)),
            Codec.unboundedMap(Codec.STRING, Codec.STRING).fieldOf("policies")
                    .forGetter(state -> Map.copyOf(state.policies))
    ).apply(value, (schema, records, negotiatedMap, policyMap) ->
            new DiplomacyState(records, negotiatedMap, policyMap)));
    private static final Identifier ID = Identifier.parse("braritec_rpg:diplomacy");
    private static final SavedDataType<DiplomacyState> TYPE = new SavedDataType<>(
            ID, DiplomacyState::new, CODEC, null);
    public static final List<String> POLICIES = List.of("balanced", "trade", "defense", "conserve", "isolated");
    private final Map<UUID, Treaty> treaties = new LinkedHashMap<>();
    /**
     * Town name to ids of every treaty naming it, in insertion order, so reversing gives newest
     * first.
     */
    private final Map<String, LinkedHashSet<UUID>> byTown = new HashMap<>();
    /**
     * Town name to ids of treaties at stage 0 or 1; an id leaves when replace moves its treaty to
     * stage 2 or above.
     */
    private final Map<String, LinkedHashSet<UUID>> working = new HashMap<>();
    /**
     * Town name to the tick of its latest accepted proposal as first party, read as a cooldown by
     * propose.
     */
    private final Map<String, Long> negotiated = new LinkedHashMap<>();
    private final Map<String, String> policies = new LinkedHashMap<>();

    public DiplomacyState() {
    }

    private DiplomacyState(final List<Treaty> records, final Map<String, Long> n, final Map<String, String> p) {
        // Decoded maps are bounded and checked: tick values must be non-negative and every policy
        // must be one of POLICIES.
        if (n.size() > 2_048 || p.size() > 1_024 || n.entrySet().stream().anyMatch(e -> e.getKey().isBlank()
                || e.getKey().length() > 256 || e.getValue() < 0L)
                || p.entrySet().stream().anyMatch(e -> e.getKey().isBlank() || e.getKey().length() > 256
                || !POLICIES.contains(e.getValue()))) {
            throw new IllegalArgumentException("Diplomatic policy bounds");
        }
        negotiated.putAll(n);
        policies.putAll(p);
        for (final Treaty treaty : records) {
            if (treaties.putIfAbsent(treaty.id(), treaty) != null) {
                throw new IllegalArgumentException("Duplicate treaty");
            }
            index(treaty);
        }
    }

    private void index(final Treaty treaty) {
        byTown.computeIfAbsent(treaty.first(), key -> new LinkedHashSet<>()).add(treaty.id());
        byTown.computeIfAbsent(treaty.second(), key -> new LinkedHashSet<>()).add(treaty.id());
        if (treaty.stage() <= 1) {
            working.computeIfAbsent(treaty.first(), key -> new LinkedHashSet<>()).add(treaty.id());
            working.computeIfAbsent(treaty.second(), key -> new LinkedHashSet<>()).add(treaty.id());
        }
    }

    public static DiplomacyState get(final MinecraftServer s) {
        final SavedDataStorage storage = s.getDataStorage();
        final DiplomacyState found = storage.get(TYPE);
        if (found != null) {
            return found;
        }
        // A file that exists but failed to load must not be overwritten by fresh data.
        try {
            final Method method = SavedDataStorage.class.getDeclaredMethod("getDataFile", Identifier.class);
            method.setAccessible(true);
            if (Files.exists((Path) method.invoke(storage, ID))) {
                throw new IllegalStateException("Original treaties require recovery");
            }
        } catch (final ReflectiveOperationException invalid) {
            throw new IllegalStateException("Diplomatic recovery path unavailable", invalid);
        }
        return storage.computeIfAbsent(TYPE);
    }

    public Treaty treaty(final UUID id) {
        return treaties.get(id);
    }

    public String policy(final String town) {
        return policies.getOrDefault(town, "balanced");
    }

    public List<Treaty> forTown(final String town) {
        final ArrayList<Treaty> result = new ArrayList<>();
        // Open treaties come first, newest first, then closed ones from byTown, newest first; the
        // stage check skips ids already taken from working. At most 64 are returned.
        for (final UUID id : working.getOrDefault(town, new LinkedHashSet<>()).reversed()) {
            if (result.size() >= 64) {
                break;
            }
            result.add(treaties.get(id));
        }
        for (final UUID id : byTown.getOrDefault(town, new LinkedHashSet<>()).reversed()) {
            if (result.size() >= 64) {
                break;
            }
            if (treaties.get(id).stage() > 1) {
                result.add(treaties.get(id));
            }
        }
        return List.copyOf(result);
    }

    public List<Treaty> open(final String town, final long now) {
        // working can still hold treaties whose window has passed if expire has not run for this
        // town, so the time filter drops them here.
        return working.getOrDefault(town, new LinkedHashSet<>()).stream()
                .map(treaties::get)
                .filter(t -> t.active(now) || t.pending(now))
                .toList();
    }

    public boolean negotiated(final String town) {
        return negotiated.containsKey(town);
    }

    public long last(final String town) {
        return negotiated.getOrDefault(town, 0L);
    }

    public boolean policy(final String town, final String p) {
        if (town == null || town.isBlank() || town.length() > 256 || !POLICIES.contains(p)
                || !policies.containsKey(town) && policies.size() >= 1_024) {
            return false;
        }
        policies.put(town, p);
        setDirty();
        return true;
    }

    public boolean propose(final Treaty t, final long now, final int limit, final long wait) {
        expire(t.first(), now);
        expire(t.second(), now);
        // A dependence is refused if it would close a loop or if the first town is already first
        // party of another open dependence. Cooldown with wait 12,000 and last 5,000: now 16,000
        // is refused since 11,000 is below 12,000, now 17,000 passes, and a now earlier than last
        // is refused too.
        if (limit < 1 || limit > 8 || wait < 0L || t.kind() == TreatyKind.DEPENDENCE
                && (wouldCycle(t.first(), t.second(), now) || open(t.first(), now).stream()
                .anyMatch(r -> r.kind() == TreatyKind.DEPENDENCE && r.first().equals(t.first())))
                || t.stage() != 0 || !t.pending(now) || treaties.containsKey(t.id())
                || !capacity(t.first(), t.second(), now, limit)
                || negotiated.containsKey(t.first()) && (now < last(t.first()) || now - last(t.first()) < wait)
                || !negotiated.containsKey(t.first()) && negotiated.size() >= 2_048) {
            return false;
        }
        // Pruning may free room by dropping closed treaties; if none can go, the 4,096 cap still
        // refuses the proposal.
        prune();
        if (treaties.size() >= 4_096) {
            return false;
        }
        treaties.put(t.id(), t);
        index(t);
        // Only the first party's cooldown starts; the second town can still propose at once.
        negotiated.put(t.first(), now);
        setDirty();
        return true;
    }

    public boolean capacity(final String a, final String b, final long now, final int limit) {
        // Both towns must be under the limit of open treaties and must not already share one.
        final List<Treaty> first = open(a, now);
        return first.size() < limit && open(b, now).size() < limit
                && first.stream().noneMatch(t -> t.involves(b));
    }

    public boolean replace(final Treaty before, final Treaty after) {
        // The identity check means only the instance currently stored can be replaced, so a stale
        // copy fails. Allowed moves are stage 0 to any later stage, and stage 1 to a closed stage
        // with unchanged started and ends; every other field must match and revision must rise by
        // exactly one.
        if (treaties.get(before.id()) != before || before.stage() > 1 || !before.id().equals(after.id())
                || !before.first().equals(after.first()) || !before.second().equals(after.second())
                || !before.dimension().equals(after.dimension())
                || !before.firstOwner().equals(after.firstOwner())
                || !before.secondOwner().equals(after.secondOwner()) || before.kind() != after.kind()
                || before.proposed() != after.proposed() || before.until() != after.until()
                || after.revision() != before.revision() + 1
                || before.stage() == 1 && (after.stage() < 2 || before.started() != after.started()
                || before.ends() != after.ends()) || before.stage() == 0 && after.stage() == 0) {
            return false;
        }
        treaties.put(after.id(), after);
        if (after.stage() > 1) {
            // Closed treaties stay in byTown but leave working, so open and capacity no longer
            // count them.
            working.getOrDefault(before.first(), new LinkedHashSet<>()).remove(before.id());
            working.getOrDefault(before.second(), new LinkedHashSet<>()).remove(before.id());
        }
        setDirty();
        return true;
    }

    public void expire(final String town, final long now) {
        // Ids are copied to a list first because replace removes closed ids from this same set; at
        // most 16 are examined per call.
        for (final UUID id : working.getOrDefault(town, new LinkedHashSet<>()).stream().limit(16).toList()) {
            final Treaty t = treaties.get(id);
            // Pending treaties past until and active ones past ends are closed with outcome 4.
            if (t.stage() == 0 && now > t.until() || t.stage() == 1 && now > t.ends()) {
                replace(t, t.close(4));
            }
        }
    }

    public boolean wouldCycle(final String dependent, final String patron, final long now) {
        // Walks the patron chain through open dependence treaties, where first depends on second.
        // Proposing A dependent on B with open B-to-C and C-to-A visits B, then C, then A, which
        // is already seen, so true. A chain longer than eight steps also counts as a cycle.
        final HashSet<String> seen = new HashSet<>();
        seen.add(dependent);
        String at = patron;
        for (int depth = 0; depth < 8; depth++) {
            if (!seen.add(at)) {
                return true;
            }
            final String current = at;
            final Treaty next = open(current, now).stream()
                    .filter(t -> t.kind() == TreatyKind.DEPENDENCE && t.first().equals(current))
                    .findFirst().orElse(null);
            if (next == null) {
                return false;
            }
            at = next.second();
        }
        return true;
    }

    private void prune() {
        // Runs only once 2,048 treaties are stored, then removes closed treaties oldest first
        // until 1,024 remain or none are left to check; open treaties are kept whatever the count.
        if (treaties.size() < 2_048) {
            return;
        }
        final Iterator<Treaty> it = treaties.values().iterator();
        while (it.hasNext() && treaties.size() > 1_024) {
            final Treaty t = it.next();
            if (t.stage() > 1) {
                it.remove();
                byTown.get(t.first()).remove(t.id());
                byTown.get(t.second()).remove(t.id());
            }
        }
    }

    public CompoundTag snapshot() {
        return (CompoundTag) CODEC.encodeStart(NbtOps.INSTANCE, this).getOrThrow();
    }

    public void restore(final CompoundTag tag) {
        // Parsing into a separate instance validates the tag before anything is cleared, so a bad
        // tag throws and leaves this state unchanged.
        final DiplomacyState s = CODEC.parse(NbtOps.INSTANCE, tag).getOrThrow();
        treaties.clear();
        treaties.putAll(s.treaties);
        byTown.clear();
        // The parsed instance built its indexes in its constructor; the sets are copied so this
        // state holds its own.
        s.byTown.forEach((k, v) -> byTown.put(k, new LinkedHashSet<>(v)));
        working.clear();
        s.working.forEach((k, v) -> working.put(k, new LinkedHashSet<>(v)));
        negotiated.clear();
        negotiated.putAll(s.negotiated);
        policies.clear();
        policies.putAll(s.policies);
        setDirty();
    }
}
