/*
 * Decides whether an expedition's seal has been paid and which member paid it, caching answers per
 * server. Proof is a member's seal UUID, read through ProfessionWork for online players and from
 * KEY in the saved player file for offline ones. PAID holds run ids already proven, PAYERS the
 * proving member for each, and CHECKED the runs whose offline files were already scanned. retain
 * trims all three to the live run ids, and clear drops a server's entries entirely.
 */
package dev.braritec.rpg.industry.spirit;

import dev.braritec.rpg.profession.ProfessionWork;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;
import java.util.WeakHashMap;

import net.minecraft.core.UUIDUtil;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.NbtAccounter;
import net.minecraft.nbt.NbtIo;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.storage.LevelResource;

import org.slf4j.LoggerFactory;

/** Per-server record of which spirit runs have a paid seal, and by whom. */
public final class SpiritSealProof {
        /**
         * The NBT key read from an offline player's data file; online players are read under
         * "forest_spirit_seal" through ProfessionWork instead.
         */
        public static final String KEY = "forest_spirit_seal_payment";

        /**
         * Each map holds its server key weakly, so entries for a server no longer referenced
         * elsewhere can be collected. Every place that adds to PAID also sets PAYERS for the same
         * run.
         */
        private static final Map<
                        MinecraftServer,
                        Map<UUID, UUID>
        > PAYERS = new WeakHashMap<>();
        private static final Map<
                        MinecraftServer,
                        Set<UUID>
        > PAID = new WeakHashMap<>();
        /**
         * Run ids whose offline files have been scanned once, whether or not proof was found.
         */
        private static final Map<
                        MinecraftServer,
                        Set<UUID>
        > CHECKED = new WeakHashMap<>();

        /**
         * Gives the run id on an online player's seal. It is empty when ProfessionWork is not
         * ready, when the stored string is empty, or when the string does not parse as a UUID, so
         * bad data reads as unpaid instead of throwing.
         */
        public static Optional<UUID> current(ServerPlayer p) {
                if (!ProfessionWork.ready()) return Optional.empty();
                String value = ProfessionWork.activity(p)
                                .getStringOr(
                                                "forest_spirit_seal",
                                                ""
                                );
                try {
                        return value.isEmpty() ? Optional.empty() : Optional.of(UUID.fromString(value));
                } catch (IllegalArgumentException invalid) {
                        return Optional.empty();
                }
        }

        public static void paid(
                        ServerPlayer p,
                        UUID run
        ) {
                // Payment is recorded only when the player's own seal already names this run; a
                // call for any other run is ignored.
                if (current(p).filter(run::equals)
                                .isPresent()) {
                        PAID.computeIfAbsent(
                                        p.level()
                                                        .getServer(),
                                        s -> new HashSet<>()
                        )
                                        .add(run);
                        PAYERS.computeIfAbsent(
                                        p.level()
                                                        .getServer(),
                                        s -> new HashMap<>()
                        )
                                        .put(
                                                        run,
                                                        p.getUUID()
                                        );
                }
        }

        /**
         * Tries three sources in order and stops at the first proof: the PAID cache, each online
         * member's seal, then the data files of offline members. The online check repeats on every
         * call until it succeeds.
         */
        public static boolean paid(
                        MinecraftServer s,
                        SpiritRun run
        ) {
                Set<UUID> cache = PAID.computeIfAbsent(
                                s,
                                key -> new HashSet<>()
                );
                // A cache hit skips all player lookups.
                if (cache.contains(run.id())) return true;
                for (UUID actor : run.members()) {
                        ServerPlayer online = s.getPlayerList()
                                        .getPlayer(actor);
                        if (online != null && current(online).filter(run.id()::equals)
                                        .isPresent()) {
                                cache.add(run.id());
                                PAYERS.computeIfAbsent(
                                                s,
                                                key -> new HashMap<>()
                                )
                                                .put(
                                                                run.id(),
                                                                actor
                                                );
                                return true;
                        }
                }
                // Offline player files are read once per run, unless a read failed.
                if (!CHECKED.computeIfAbsent(
                                s,
                                key -> new HashSet<>()
                )
                                .add(run.id()))
                        return false;
                // Members who are online were already read from their live seal in the loop above.
                for (UUID actor : run.members()) {
                        if (s.getPlayerList()
                                        .getPlayer(actor) != null) continue;
                        // Reads the member's <uuid>.dat from the world's player data folder.
                        Path path = s.getWorldPath(LevelResource.PLAYER_DATA_DIR)
                                        .resolve(actor + ".dat");
                        try {
                                // Files over 8 MiB are skipped unread, and the NbtAccounter caps
                                // the decompressed read at 16 MiB, so anything larger throws into
                                // the catch below.
                                if (!Files.isRegularFile(path) || Files.size(path) > 8 * 1024 * 1024)
                                        continue;
                                CompoundTag profile = NbtIo.readCompressed(
                                                path,
                                                NbtAccounter.create(16 * 1024 * 1024L)
                                );
                                // The UUID stored in the file must match the member it was looked
                                // up for; otherwise the file is ignored.
                                if (profile.read(
                                                "UUID",
                                                UUIDUtil.CODEC
                                )
                                                .filter(actor::equals)
                                                .isEmpty())
                                        continue;
                                // KEY must hold this run's id; a seal for any other run does not
                                // count.
                                if (profile.read(
                                                KEY,
                                                UUIDUtil.CODEC
                                )
                                                .filter(run.id()::equals)
                                                .isPresent()) {
                                        cache.add(run.id());
                                        PAYERS.computeIfAbsent(
                                                        s,
                                                        key -> new HashMap<>()
                                        )
                                                        .put(
                                                                        run.id(),
                                                                        actor
                                                        );
                                        return true;
                                }
                        } catch (Exception bad) {
                                // A read or parse failure is logged by exception class only, and
                                // the scan continues with the next member. The run is taken out
                                // of CHECKED, so the files are read again on a later call.
                                CHECKED.get(s).remove(run.id());
                                LoggerFactory.getLogger("ForestSpirit")
                                                .warn(
                                                                "Offline seal payment proof retained for recovery ({})",
                                                                bad
                                                                                .getClass()
                                                                                .getSimpleName()
                                                );
                        }
                }
                // A later call can still return true through an online member's seal, and through
                // files only if a read failed.
                return false;
        }

        public static Optional<UUID> payer(
                        MinecraftServer s,
                        SpiritRun run
        ) {
                // The full paid check runs first so PAYERS is filled, then the recorded member is
                // returned; empty when no proof is found.
                return paid(
                                s,
                                run
                ) ? Optional.ofNullable(PAYERS.getOrDefault(
                                s,
                                Map.of()
                )
                                .get(run.id())) : Optional.empty();
        }

        /**
         * Keeps entries only for the given run ids in all three maps. A dropped run that is asked
         * about later is proven again from scratch, offline files included.
         */
        public static void retain(
                        MinecraftServer s,
                        Set<UUID> ids
        ) {
                PAID.computeIfAbsent(
                                s,
                                key -> new HashSet<>()
                )
                                .retainAll(ids);
                CHECKED.computeIfAbsent(
                                s,
                                key -> new HashSet<>()
                )
                                .retainAll(ids);
                PAYERS.computeIfAbsent(
                                s,
                                key -> new HashMap<>()
                )
                                .keySet()
                                .retainAll(ids);
        }

        /**
         * Removes every record for one server, so its next query starts with empty caches.
         */
        public static void clear(MinecraftServer s) {
                PAID.remove(s);
                CHECKED.remove(s);
                PAYERS.remove(s);
        }

        private SpiritSealProof() {
        }
}
