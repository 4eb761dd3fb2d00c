/*
 * Keeps the persistent ledger of civic justice cases for a server, stored as level saved data
 * through CODEC. record opens a case from evidence, replace advances a case's stage, and service
 * closes a stage-1 case once a work counter passes its baseline; every case is keyed by an
 * increasing sequence. The event-id, actor and victim indexes are derived from the case map, and
 * record, prune and restore must keep them in step with it. available and get refuse to stand in a
 * fresh ledger for a save that exists but failed to load, and snapshot/restore let the economic
 * attachment system copy the whole ledger.
 */
package dev.braritec.rpg.settlement.justice;

import com.mojang.serialization.Codec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import dev.braritec.rpg.settlement.exchange.EconomicAttachments;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.NbtOps;
import net.minecraft.resources.Identifier;
import net.minecraft.server.MinecraftServer;
import net.minecraft.util.datafix.DataFixTypes;
import net.minecraft.world.level.saveddata.SavedData;
import net.minecraft.world.level.saveddata.SavedDataType;
import net.minecraft.world.level.storage.SavedDataStorage;

public final class JusticeState extends SavedData {
    private static final Identifier ID = Identifier.parse("braritec_rpg:justice");
    /**
     * Schema is pinned to 1 and always written as that constant. Cases are saved as a flat list in
     * map order, and the indexes are not stored: the private constructor rebuilds them on load.
     */
    public static final Codec<JusticeState> CODEC = RecordCodecBuilder.create(i -> i.group(
            Codec.intRange(1, 1).fieldOf("schema").forGetter(s -> 1),
            Codec.LONG.fieldOf("sequence").forGetter(s -> s.sequence),
            JusticeCase.CODEC.listOf().fieldOf("cases").forGetter(s -> List.copyOf(s.cases.values())),
            Codec.unboundedMap(Codec.STRING, Codec.LONG).fieldOf("service_used").forGetter(s -> s.serviceUsed)
    ).apply(i, (schema, sequence, loaded, used) -> new JusticeState(schema, sequence, loaded, used)));
    public static final SavedDataType<JusticeState> TYPE = new SavedDataType<>(ID, JusticeState::new, CODEC, DataFixTypes.LEVEL);
    /**
     * Insertion-ordered, so iteration runs from the oldest to the newest sequence; prune relies on
     * this to drop the oldest closed cases first.
     */
    private final Map<Long, JusticeCase> cases = new LinkedHashMap<>();
    /**
     * Maps each evidence event id to its case sequence; record refuses a repeated event id, so one
     * incident is filed at most once.
     */
    private final Map<String, Long> events = new HashMap<>();
    /**
     * Case ids per actor UUID, in insertion order; this index feeds the per-actor open-case cap
     * and the actor listings.
     */
    private final Map<UUID, LinkedHashSet<Long>> actors = new HashMap<>();
    private final Map<UUID, LinkedHashSet<Long>> victims = new HashMap<>();
    /**
     * Highest completed-work counter already credited for each workKey, so one count of finished
     * work can close at most one case.
     */
    private final Map<String, Long> serviceUsed = new LinkedHashMap<>();
    /**
     * Last issued case id. record pre-increments it, so ids start at 1, and the loader rejects any
     * case numbered above it.
     */
    private long sequence;
    /**
     * Keeps register from adding the justice attachment twice.
     */
    private static boolean registered;

    public JusticeState() {}

    private JusticeState(int schema, long sequence, List<JusticeCase> loaded, Map<String, Long> used) {
        // Rejects saves that break the limits enforced at runtime: 4096 cases, 16384 service keys
        // of at most 400 characters each, and non-negative counters.
        if (schema != 1 || sequence < 0 || loaded.size() > 4096 || used.size() > 16384
                || used.entrySet().stream().anyMatch(e -> e.getKey().length() > 400 || e.getValue() < 0)) {
            throw new IllegalArgumentException("Civic case retention");
        }
        this.sequence = sequence;
        serviceUsed.putAll(used);
        for (JusticeCase c : loaded) {
            // Each case needs a unique sequence no higher than the saved counter and a unique
            // event id; a collision in either aborts the whole load.
            if (c.sequence() > sequence || cases.putIfAbsent(c.sequence(), c) != null || events.putIfAbsent(c.evidence().event(), c.sequence()) != null) {
                throw new IllegalArgumentException("Civic evidence duplicate");
            }
            index(c);
        }
        // After indexing, re-checks the open-case caps: at most 512 open cases overall and at most
        // 8 per actor.
        if (loaded.stream().filter(JusticeCase::open).count() > 512
                || actors.values().stream().anyMatch(ids -> ids.stream().filter(id -> cases.get(id).open()).count() > 8)) {
            throw new IllegalArgumentException("Open case limit");
        }
    }

    private void index(JusticeCase c) {
        actors.computeIfAbsent(c.evidence().actor(), id -> new LinkedHashSet<>()).add(c.sequence());
        victims.computeIfAbsent(c.evidence().victim(), id -> new LinkedHashSet<>()).add(c.sequence());
    }

    public static void register() {
        if (registered) return;
        registered = true;
        EconomicAttachments.register("justice", new EconomicAttachments.Part(s -> get(s).snapshot(), (s, t) -> get(s).restore(t)));
    }

    /**
     * Servers whose ledger failed to load. The weak keys let a stopped server be collected even if
     * clear is never called.
     */
    private static final java.util.Set<MinecraftServer> RECOVERY = java.util.Collections.newSetFromMap(new java.util.WeakHashMap<>());

    /**
     * Returns empty once a load has failed for this server, so callers skip new hearings instead
     * of retrying and logging on every event until clear is called.
     */
    public static Optional<JusticeState> available(MinecraftServer server) {
        if (RECOVERY.contains(server)) return Optional.empty();
        try {
            return Optional.of(get(server));
        } catch (RuntimeException invalid) {
            RECOVERY.add(server);
            org.slf4j.LoggerFactory.getLogger("ForestCivicJustice").error("Civic evidence unavailable; original file retained and new hearings paused ({})", invalid.getClass().getSimpleName());
            return Optional.empty();
        }
    }

    /**
     * Lets the next available call try loading again for this server.
     */
    public static void clear(MinecraftServer server) {
        RECOVERY.remove(server);
    }

    public static JusticeState get(MinecraftServer server) {
        var storage = server.getDataStorage();
        JusticeState found = storage.get(TYPE);
        if (found != null) return found;
        // A file that exists but did not load must not be replaced by a fresh state.
        try {
            // getDataFile is not public, so it is reached by reflection. If the method cannot be
            // reached, the lookup fails rather than assuming that no file exists.
            java.lang.reflect.Method method = SavedDataStorage.class.getDeclaredMethod("getDataFile", Identifier.class);
            method.setAccessible(true);
            if (java.nio.file.Files.exists((java.nio.file.Path) method.invoke(storage, ID))) {
                throw new IllegalStateException("Original civic evidence needs recovery");
            }
        } catch (ReflectiveOperationException unavailable) {
            throw new IllegalStateException("Civic evidence path unavailable", unavailable);
        }
        return storage.computeIfAbsent(TYPE);
    }

    /**
     * Returns null when the event id is unknown, because the null sequence matches no case.
     */
    public JusticeCase event(String event) { return cases.get(events.get(event)); }
    public JusticeCase get(long id) { return cases.get(id); }

    public List<JusticeCase> actor(UUID actor) {
        var result = new ArrayList<JusticeCase>();
        // Open cases come first, oldest first, and are never cut. Closed cases follow newest
        // first, and are added only while the list holds fewer than 64 entries.
        for (Long id : actors.getOrDefault(actor, new LinkedHashSet<>())) if (cases.get(id).open()) {
            result.add(cases.get(id));
        }
        for (Long id : actors.getOrDefault(actor, new LinkedHashSet<>()).reversed()) if (result.size() < 64 && !cases.get(id).open()) {
            result.add(cases.get(id));
        }
        return List.copyOf(result);
    }

    public List<JusticeCase> involved(UUID actor, String town) {
        // Merges cases where the UUID is either the actor or the victim, counting a case in both
        // sets once. It keeps only those in the town, orders open before closed and then newest
        // first, and caps the list at 64.
        var ids = new LinkedHashSet<Long>(actors.getOrDefault(actor, new LinkedHashSet<>()));
        ids.addAll(victims.getOrDefault(actor, new LinkedHashSet<>()));
        return ids.stream().map(cases::get).filter(c -> c.evidence().town().equals(town))
                .sorted(java.util.Comparator.comparing(JusticeCase::open).reversed().thenComparing(JusticeCase::sequence, java.util.Comparator.reverseOrder()))
                .limit(64).toList();
    }

    public List<JusticeCase> town(String town) {
        return cases.values().stream().filter(c -> c.evidence().town().equals(town))
                .sorted(java.util.Comparator.comparing(JusticeCase::open).reversed().thenComparing(JusticeCase::sequence, java.util.Comparator.reverseOrder()))
                .limit(64).toList();
    }

    public List<JusticeCase> active() {
        // Open cases in sequence order, at most 512, which matches the global open-case cap.
        return cases.values().stream().filter(JusticeCase::open).limit(512).toList();
    }

    public boolean record(JusticeEvidence evidence) {
        // Refuses when the actor already has an open case of the same kind against the same victim
        // in the same town; this duplicate check runs before the capacity limits.
        if (actor(evidence.actor()).stream().anyMatch(c -> c.open() && c.evidence().town().equals(evidence.town())
                && c.evidence().kind().equals(evidence.kind()) && c.evidence().victim().equals(evidence.victim()))) return false;
        // Also refuses at 512 open cases overall, on a repeated event id, when the sequence is
        // exhausted, or when this actor already has 8 open cases.
        if (cases.values().stream().filter(JusticeCase::open).count() >= 512
                || events.containsKey(evidence.event()) || sequence == Long.MAX_VALUE
                || actor(evidence.actor()).stream().filter(JusticeCase::open).count() >= 8) return false;
        // prune acts only when the store holds 4096 cases, and removes only closed ones. Because
        // at most 512 cases are open, trimming down to 3072 can always free room; the check below
        // refuses the case if it did not.
        prune();
        if (cases.size() >= 4096) return false;
        // The new case id is the incremented sequence, and the evidence tick is passed into the
        // new case.
        JusticeCase c = new JusticeCase(++sequence, evidence, 0, 0, evidence.tick(), "");
        cases.put(c.sequence(), c);
        events.put(evidence.event(), c.sequence());
        index(c);
        setDirty();
        return true;
    }

    public boolean replace(JusticeCase before, JusticeCase after) {
        // Works as a compare-and-set: before must be the exact stored instance and still open, the
        // sequence and evidence must not change, revised must not decrease, and the stage must
        // change. A stage-1 case may not go back to stage 0, so 0→1 passes while 1→0 and 1→1 fail.
        if (cases.get(before.sequence()) != before || !before.open() || before.sequence() != after.sequence()
                || !before.evidence().equals(after.evidence()) || after.revised() < before.revised()
                || after.stage() == before.stage() || before.stage() == 1 && after.stage() == 0) return false;
        cases.put(after.sequence(), after);
        setDirty();
        return true;
    }

    /**
     * Puts the actor kind in the key, e.g. "player/<uuid>/<town>", so NPC and player counters
     * never collide.
     */
    private static String workKey(UUID actor, String town, boolean npc) { return (npc ? "npc/" : "player/") + actor + "/" + town; }

    public boolean service(JusticeCase before, long completed, long now) {
        // Closes a stage-1 case with close(2, "service", now) only when completed exceeds both the
        // case baseline and the last counter credited for this actor and town. For example, with
        // baseline 5 and a stored 7, completed 8 succeeds and stores 8, while 7 fails.
        if (cases.get(before.sequence()) != before || before.stage() != 1 || completed <= before.baseline()) return false;
        String key = workKey(before.evidence().actor(), before.evidence().town(), !before.evidence().player());
        // A missing key reads as -1, so only the baseline limits the first credit. A new key is
        // refused once 16384 keys exist.
        if (completed <= serviceUsed.getOrDefault(key, -1L) || !serviceUsed.containsKey(key) && serviceUsed.size() >= 16384) return false;
        JusticeCase after = before.close(2, "service", now);
        // The counter is stored only after replace succeeds, so a rejected close uses up no work.
        if (!replace(before, after)) return false;
        serviceUsed.put(key, completed);
        setDirty();
        return true;
    }

    private void prune() {
        // Starts only at 4096 cases and then removes the oldest closed cases until 3072 remain.
        // Each removed case is also cleared from the event, actor and victim indexes, and emptied
        // sets are dropped; open cases are skipped.
        if (cases.size() < 4096) return;
        var it = cases.values().iterator();
        while (it.hasNext() && cases.size() > 3072) {
            JusticeCase c = it.next();
            if (c.open()) continue;
            it.remove();
            events.remove(c.evidence().event());
            LinkedHashSet<Long> actor = actors.get(c.evidence().actor());
            actor.remove(c.sequence());
            if (actor.isEmpty()) actors.remove(c.evidence().actor());
            LinkedHashSet<Long> victim = victims.get(c.evidence().victim());
            victim.remove(c.sequence());
            if (victim.isEmpty()) victims.remove(c.evidence().victim());
        }
    }

    /**
     * Encodes the current ledger; getOrThrow raises an exception if encoding fails.
     */
    public CompoundTag snapshot() { return (CompoundTag) CODEC.encodeStart(NbtOps.INSTANCE, this).getOrThrow(); }

    public void restore(CompoundTag tag) {
        // The tag is parsed into a separate state first, so invalid data fails the constructor
        // checks before anything here is cleared. Only then are every map, including the derived
        // indexes, and the sequence copied across.
        JusticeState saved = CODEC.parse(NbtOps.INSTANCE, tag).getOrThrow();
        cases.clear();
        cases.putAll(saved.cases);
        events.clear(); events.putAll(saved.events);
        actors.clear(); saved.actors.forEach((k, v) -> actors.put(k, new LinkedHashSet<>(v)));
        victims.clear(); saved.victims.forEach((k, v) -> victims.put(k, new LinkedHashSet<>(v)));
        serviceUsed.clear(); serviceUsed.putAll(saved.serviceUsed);
        sequence = saved.sequence;
        setDirty();
    }
}
