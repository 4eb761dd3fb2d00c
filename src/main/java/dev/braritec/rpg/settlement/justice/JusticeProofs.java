/*
 * Holds a per-server queue of justice facts until the economy journal and the case state can take
 * them, and keeps that queue on disk at justice/observed.nbt under the world root. The facts are
 * observed evidence of an incident and observed outcomes (death, rescue or retirement) of its
 * actor. The public entry points build proofs and pass them through append, which drops duplicates
 * and incidents already known and then rewrites the whole file. Recent outcomes are also kept in
 * memory so that evidence arriving shortly after an outcome can replay it. flush applies the
 * oldest pending proofs to JusticeState, persists the cases, and only then removes the applied
 * proofs from the file.
 */
package dev.braritec.rpg.settlement.justice;

import com.mojang.serialization.Codec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import dev.braritec.rpg.classarena.ArenaFiles;
import dev.braritec.rpg.settlement.exchange.EconomicAttachments;
import dev.braritec.rpg.settlement.exchange.EconomyJournal;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;
import java.util.WeakHashMap;

import net.minecraft.core.GlobalPos;
import net.minecraft.core.UUIDUtil;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.NbtAccounter;
import net.minecraft.nbt.NbtIo;
import net.minecraft.server.MinecraftServer;
import net.minecraft.world.level.storage.LevelResource;

import org.slf4j.LoggerFactory;

/** Durable source facts queued until the economic journal is ready to apply them. */
public final class JusticeProofs {
    /** Observed outcome of an actor: death, rescue or retirement. */
    record Death(UUID actor, GlobalPos place, long tick, String reason) {
        /**
         * Defaults the reason to threat_ended, which is the same default the codec uses when the
         * stored field is absent.
         */
        Death(UUID actor, GlobalPos place, long tick) {
            this(actor, place, tick, "threat_ended");
        }

        static final Codec<Death> CODEC = RecordCodecBuilder.create(i -> i.group(
                UUIDUtil.CODEC.fieldOf("actor").forGetter(Death::actor),
                GlobalPos.CODEC.fieldOf("place").forGetter(Death::place),
                Codec.LONG.fieldOf("tick").forGetter(Death::tick),
                Codec.STRING.optionalFieldOf("reason", "threat_ended").forGetter(Death::reason)
        ).apply(i, Death::new));

        /**
         * Rejects a negative tick or any reason outside the three outcomes. A Death, whether
         * constructed or decoded, therefore always carries one of those reasons; during loading
         * this exception makes the whole queue invalid.
         */
        Death {
            if (tick < 0L || !Set.of("threat_ended", "rescued", "retired").contains(reason))
                throw new IllegalArgumentException("Observed death tick");
        }
    }

    /** One queued source record: either evidence or an outcome, never both. */
    record Proof(Optional<JusticeEvidence> evidence, Optional<Death> death, long npcBaseline) {
        static final Codec<Proof> CODEC = RecordCodecBuilder.create(i -> i.group(
                JusticeEvidence.CODEC.optionalFieldOf("evidence").forGetter(Proof::evidence),
                Death.CODEC.optionalFieldOf("death").forGetter(Proof::death),
                Codec.LONG.fieldOf("npc_baseline").forGetter(Proof::npcBaseline)
        ).apply(i, Proof::new));

        /**
         * Exactly one of evidence or death must be present, so both or neither is refused. A
         * baseline of -1 is allowed because outcome proofs are built with it, and flush skips the
         * service step for negative baselines.
         */
        Proof {
            if (evidence.isPresent() == death.isPresent() || npcBaseline < -1L)
                throw new IllegalArgumentException("Native civic proof");
        }

        /**
         * Deduplication key for the queue. Evidence uses its event string and outcomes use
         * outcome/actor/reason. A repeated outcome with the same actor and reason is therefore
         * seen as already queued, while a different reason for the same actor gets its own entry.
         */
        String key() {
            return evidence.map(JusticeEvidence::event)
                    .orElseGet(() -> "outcome/" + death.orElseThrow().actor() + "/" + death.orElseThrow().reason());
        }
    }

    /** Pending proofs of one server; paused while invalid. */
    private static final class Queue {
        /** Insertion-ordered pending proofs; at capacity new facts are refused, none discarded. */
        final LinkedHashMap<String, Proof> pending = new LinkedHashMap<>();
        /**
         * Cleared when the file cannot be read. An invalid queue accepts no appends, is never
         * flushed and keeps ready false until clear drops it, and nothing is ever saved over the
         * file in that state.
         */
        boolean valid = true;
        /**
         * Set when the last save failed and reset by the next successful save; it is independent
         * of valid.
         */
        boolean failed;
        /**
         * Game time of the last failure log, which report uses to limit error lines to one per 200
         * ticks.
         */
        long lastLog;
        /**
         * Game time of the last queue-full warning, stored as at least 1 so that zero keeps
         * meaning never warned.
         */
        long lastFull;
    }
    /** Recent observed outcomes, matched against evidence arriving within 20 ticks. */
    private static final Map<MinecraftServer, LinkedHashMap<UUID, Death>> RECENT = new WeakHashMap<>();
    /**
     * Weak keys let a stopped server's queue be collected, and clear removes its entries
     * explicitly.
     */
    private static final Map<MinecraftServer, Queue> QUEUES = new WeakHashMap<>();

    private static Path path(MinecraftServer s) {
        return s.getWorldPath(LevelResource.ROOT).resolve("justice/observed.nbt");
    }

    /**
     * Loads lazily once per server. The fresh Queue is cached before the file is read, so a failed
     * read still leaves one cached, invalid queue, and the file is not read again until clear. A
     * missing file yields an empty, valid queue.
     */
    private static Queue queue(MinecraftServer s) {
        Queue cached = QUEUES.get(s);
        if (cached != null) return cached;
        Queue data = new Queue();
        QUEUES.put(s, data);
        Path file = path(s);
        if (!Files.exists(file)) return data;
        try {
            // The size on disk is checked before decompression, and the accounter bounds the
            // decompressed NBT, so an oversized file is refused before or during reading.
            if (Files.size(file) > 2097152L) throw new IOException("Civic proof size");
            CompoundTag root = NbtIo.readCompressed(file, NbtAccounter.create(8388608L));
            // Only schema 1 is accepted; an absent schema reads as 0 and is refused.
            if (root.getIntOr("schema", 0) != 1) throw new IOException("Civic proof schema");
            // A decode failure throws here and is handled by the catch below like any other
            // invalid file.
            List<Proof> all = root.read("pending", Proof.CODEC.listOf()).orElseThrow();
            // Uses the same 512 cap as append, so a file holding more proofs than append could
            // have written is treated as damaged.
            if (all.size() > 512) throw new IOException("Civic proof count");
            // Two stored proofs with one key fail the whole load instead of silently keeping one
            // of them.
            for (Proof proof : all)
                if (data.pending.putIfAbsent(proof.key(), proof) != null)
                    throw new IOException("Repeated civic source proof");
        } catch (IOException | RuntimeException invalid) {
            data.valid = false;
            LoggerFactory.getLogger("ForestCivicJustice").error(
                    "Original source proofs retained; hearings paused ({})", invalid.getClass().getSimpleName());
        }
        return data;
    }

    /**
     * Writes every pending proof in insertion order. The size is checked before ArenaFiles.atomic,
     * so an oversized queue throws and the previous file is never overwritten.
     */
    private static void save(MinecraftServer s, Queue data) throws IOException {
        CompoundTag tag = new CompoundTag();
        tag.putInt("schema", 1);
        tag.store("pending", Proof.CODEC.listOf(), List.copyOf(data.pending.values()));
        var bytes = new ByteArrayOutputStream();
        NbtIo.writeCompressed(tag, bytes);
        if (bytes.size() > 2097152) throw new IOException("Civic source proof budget");
        ArenaFiles.atomic(path(s), bytes.toByteArray());
    }

    /** True only while the queue is valid, saved and empty. */
    public static boolean ready(MinecraftServer s) {
        Queue data = queue(s);
        return data.valid && !data.failed && data.pending.isEmpty();
    }

    /**
     * Actor, victim, kind and town decide the match, while event, place and tick are ignored, so
     * repeated reports of one incident collapse into a single case.
     */
    private static boolean sameIncident(JusticeEvidence a, JusticeEvidence b) {
        return a.actor().equals(b.actor()) && a.victim().equals(b.victim())
                && a.kind().equals(b.kind()) && a.town().equals(b.town());
    }

    private static void append(MinecraftServer s, Proof proof) {
        Queue data = queue(s);
        // A key that is already pending is not added again, except that a repeated identical
        // outcome is moved to the end so that it follows evidence queued since.
        if (!data.valid) return;
        if (data.pending.containsKey(proof.key())) {
            if (proof.evidence().isPresent() || !proof.equals(data.pending.get(proof.key()))) return;
            data.pending.remove(proof.key());
        }
        if (proof.evidence().isPresent()) {
            JusticeEvidence evidence = proof.evidence().get();
            Optional<JusticeState> cases = JusticeState.available(s);
            // Evidence is dropped when the cases cannot be loaded, when its event is already a
            // case, when the actor has an open case for the same incident, or when matching
            // evidence is already queued.
            if (cases.isEmpty() || cases.get().event(evidence.event()) != null ||
                    cases.get().actor(evidence.actor()).stream().anyMatch(
                            c -> c.open() && sameIncident(c.evidence(), evidence)) ||
                    data.pending.values().stream().anyMatch(
                            p -> p.evidence().filter(a -> sameIncident(a, evidence)).isPresent())) return;
        }
        // At 512 entries new proofs are refused and no older ones are evicted. The warning is
        // limited to once per 200 ticks.
        if (data.pending.size() >= 512) {
            long now = s.overworld().getGameTime();
            if (data.lastFull == 0L || now - data.lastFull >= 200L) {
                data.lastFull = Math.max(1L, now);
                LoggerFactory.getLogger("ForestCivicJustice").warn(
                    "Civic source queue full; no new case or penalty created");
            }
            return;
        }
        // The proof stays in memory even if saving fails, so the next successful save or flush
        // writes it too; meanwhile failed keeps ready false.
        data.pending.put(proof.key(), proof);
        try {
            save(s, data);
            data.failed = false;
        } catch (IOException | RuntimeException invalid) {
            data.failed = true;
            report(s, data, invalid);
        }
    }

    private static void report(MinecraftServer s, Queue data, Exception invalid) {
        long now = s.overworld().getGameTime();
        if (data.lastLog == 0L || now - data.lastLog >= 200L) {
            data.lastLog = now;
            LoggerFactory.getLogger("ForestCivicJustice").error(
                    "Native civic facts retained; no hearing payment accepted ({})",
                    invalid.getClass().getSimpleName());
        }
    }

    /** Queues observed evidence and replays a matching recent outcome of the same actor. */
    public static void evidence(MinecraftServer server, JusticeEvidence evidence, long baseline) {
        // The evidence is queued first so that a replayed outcome sees it pending and treats the
        // actor as known.
        append(server, new Proof(Optional.of(evidence), Optional.empty(), baseline));
        // A remembered outcome replays only if it lies at the evidence tick or up to 20 ticks
        // after it, and in the same dimension. For example, evidence at tick 100 matches an
        // outcome at ticks 100 through 120, but not one at 99 or 121. getOrDefault avoids creating
        // a map for a server that has no outcomes yet.
        Death recent = RECENT.getOrDefault(server, new LinkedHashMap<>()).get(evidence.actor());
        if (recent != null && recent.tick() >= evidence.tick() &&
                recent.tick() - evidence.tick() <= 20L && recent.place().dimension()
                        .equals(evidence.place().dimension()))
            outcome(server, recent);
    }

    /** Records an actor's death as a threat-ended outcome. */
    public static void death(MinecraftServer server, UUID actor, GlobalPos place, long tick) {
        outcome(server, new Death(actor, place, tick));
    }

    /** Records an actor's retirement outcome. */
    public static void retired(MinecraftServer server, UUID actor, GlobalPos place, long tick) {
        outcome(server, new Death(actor, place, tick, "retired"));
    }

    /** Records an actor's rescue outcome. */
    public static void rescued(MinecraftServer server, UUID actor, GlobalPos place, long tick) {
        outcome(server, new Death(actor, place, tick, "rescued"));
    }

    /**
     * Keeps the latest outcome per actor, then queues a proof only if the actor has an open NPC
     * case or pending NPC evidence. Outcomes of players or of unknown actors stay only in memory,
     * where a later evidence call can replay them.
     */
    private static void outcome(MinecraftServer server, Death observed) {
        LinkedHashMap<UUID, Death> recent = RECENT.computeIfAbsent(server,
                s -> new LinkedHashMap<>());
        recent.put(observed.actor(), observed);
        while (recent.size() > 512) recent.remove(recent.keySet().iterator().next());
        Optional<JusticeState> cases = JusticeState.available(server);
        if (cases.isEmpty()) return;
        boolean known = cases.get().actor(observed.actor()).stream()
                .anyMatch(c -> c.open() && !c.evidence().player()) ||
                queue(server).pending.values().stream().anyMatch(p ->
                        p.evidence().filter(e -> !e.player() &&
                        e.actor().equals(observed.actor())).isPresent());
        // The -1 baseline marks an outcome proof as having no service baseline.
        if (known) append(server, new Proof(Optional.empty(), Optional.of(observed), -1L));
    }

    /** Persists the case snapshot into the economic attachments. */
    private static void persistCases(MinecraftServer server, JusticeState cases) throws IOException {
        CompoundTag attached = new CompoundTag();
        attached.put("justice", cases.snapshot());
        EconomicAttachments.persist(server, attached);
    }

    /** Applies up to eight queued proofs to the cases once the economy journal is ready. */
    public static void flush(MinecraftServer server) {
        if (!EconomyJournal.ready()) return;
        Queue data = queue(server);
        if (!data.valid || data.pending.isEmpty()) return;
        Optional<JusticeState> found = JusticeState.available(server);
        if (found.isEmpty()) return;
        JusticeState state = found.get();
        // Taken before any change so that the in-memory cases can be rolled back if anything fails
        // before they are persisted.
        CompoundTag before = state.snapshot();
        // The eight oldest pending proofs, in insertion order.
        List<Proof> batch = data.pending.values().stream().limit(8).toList();
        boolean caseSaved = false;
        try {
            // Saving the unchanged queue first detects a failing disk before any case is touched.
            save(server, data);
            for (Proof proof : batch) {
                if (proof.evidence().isPresent()) {
                    JusticeEvidence evidence = proof.evidence().get();
                    // For newly recorded NPC evidence with a non-negative baseline, the new case
                    // is replaced at once by its service form built from the queued baseline.
                    if (state.record(evidence) && !evidence.player() && proof.npcBaseline() >= 0L) {
                        JusticeCase c = state.event(evidence.event());
                        state.replace(c, c.service(proof.npcBaseline(), c.revised()));
                    }
                } else {
                    Death death = proof.death().orElseThrow();
                    // Closes with code 4 and the outcome's reason every open NPC case of the actor
                    // in the outcome's dimension. The close time is never earlier than the case's
                    // last revision.
                    for (JusticeCase c : state.actor(death.actor()))
                        if (c.open() && !c.evidence().player() && c.evidence().place().dimension()
                                .equals(death.place().dimension()))
                            state.replace(c, c.close(4, death.reason(), Math.max(c.revised(), death.tick())));
                }
            }
            // Cases are stored before the queue shrinks. If the next save fails, the batch stays
            // queued while the cases are not rolled back, because they are already stored.
            persistCases(server, state);
            caseSaved = true;
            // The remaining queue is built separately and copied into memory only after it has
            // been saved, so a failed save leaves the in-memory queue unchanged.
            Queue after = new Queue();
            data.pending.forEach((key, value) -> {
                if (batch.stream().noneMatch(p -> p.key().equals(key))) after.pending.put(key, value);
            });
            save(server, after);
            data.pending.clear();
            data.pending.putAll(after.pending);
            data.failed = false;
        } catch (IOException | RuntimeException invalid) {
            // Rollback happens only when the cases were never persisted.
            if (!caseSaved) state.restore(before);
            data.failed = true;
            report(server, data, invalid);
        }
    }

    /** Drops the cached queue and recent outcomes of the server. */
    public static void clear(MinecraftServer server) {
        QUEUES.remove(server);
        RECENT.remove(server);
    }

    private JusticeProofs() {
    }
}
