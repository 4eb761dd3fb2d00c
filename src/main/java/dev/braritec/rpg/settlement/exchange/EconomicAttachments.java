/*
 * Holds a registry of named ledger parts that can be captured into one compound, restored from it,
 * or written to disk. Each Part pairs a snapshot function and a restore consumer with an optional
 * Writer. snapshot builds a compound keyed by part id, and restore and persist walk that
 * compound's keys back to the registered parts. Parts must be registered before these calls, since
 * an unknown id makes each of them throw.
 */
package dev.braritec.rpg.settlement.exchange;

import java.io.IOException;
import java.nio.file.Path;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;
import java.util.function.BiConsumer;
import java.util.function.Function;

import net.minecraft.SharedConstants;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.NbtAccounter;
import net.minecraft.nbt.NbtIo;
import net.minecraft.resources.Identifier;
import net.minecraft.server.MinecraftServer;
import net.minecraft.world.level.storage.LevelResource;

public final class EconomicAttachments {
    public interface Writer { void write(MinecraftServer server, CompoundTag contents) throws IOException; }
    public record Part(Function<MinecraftServer, CompoundTag> snapshot,
            BiConsumer<MinecraftServer, CompoundTag> restore, Writer writer) {
        /**
         * Leaves writer null, which makes persist fall back to its default compressed NBT file.
         */
        public Part(Function<MinecraftServer, CompoundTag> snapshot,
                BiConsumer<MinecraftServer, CompoundTag> restore) { this(snapshot, restore, null); }
    }
    private static final Map<String, Part> PARTS = new LinkedHashMap<>();
    private EconomicAttachments() {}
    /**
     * Only ids from the fixed set are accepted, and each only once. A second registration throws
     * instead of replacing the first.
     */
    public static void register(String id, Part part) {
        if (!Set.of("weaver_sensors", "colony_campaign", "wave_preparation", "colony_simulation",
            "forest_accounts", "runic_inventory", "adventure_locks", "guild_projects", "households",
            "origins", "sealed_cargo", "finances", "justice", "drake_birth", "ship_decks").contains(id)
            || PARTS.putIfAbsent(id, part) != null) throw new IllegalArgumentException("Invalid economic attachment " + id);
    }
    public static CompoundTag snapshot(MinecraftServer s, Set<String> ids) {
        // Caps one snapshot at three parts. The check runs before any part's snapshot function is
        // called.
        if (ids.size() > 3) throw new IllegalArgumentException("Too many attached ledgers");
        CompoundTag data = new CompoundTag();
        for (String id : ids) {
            Part part = PARTS.get(id);
            if (part == null) throw new IllegalStateException("Unregistered economic attachment " + id);
            data.put(id, part.snapshot().apply(s));
        }
        return data;
    }
    public static void restore(MinecraftServer s, CompoundTag data) {
        // Parts are restored one key at a time, so an unregistered key throws after the earlier
        // keys have already been applied.
        for (String id : data.keySet()) {
            Part part = PARTS.get(id);
            if (part == null) throw new IllegalStateException("Recover with a version supporting " + id);
            part.restore().accept(s, data.getCompoundOrEmpty(id));
        }
    }
    public static void persist(MinecraftServer s, CompoundTag data) throws IOException {
        for (String id : data.keySet()) {
            if (!PARTS.containsKey(id)) throw new IOException("Unregistered attached ledger " + id);
            CompoundTag contents = data.getCompoundOrEmpty(id);
            Writer writer = PARTS.get(id).writer();
            // A part with a Writer handles its own storage and skips both the default file and the
            // read-back check.
            if (writer != null) { writer.write(s, contents); continue; }
            // The default file wraps the part's compound under data, next to the current
            // DataVersion.
            CompoundTag file = new CompoundTag(); file.put("data", contents); file.putInt("DataVersion", SharedConstants.getCurrentVersion().dataVersion().version());
            var out = new java.io.ByteArrayOutputStream(); NbtIo.writeCompressed(file, out);
            // The file name comes from the id as an Identifier in the braritec_rpg namespace,
            // resolved against the world's data folder.
            Path path = Identifier.parse("braritec_rpg:" + id + ".dat").resolveAgainst(s.getWorldPath(LevelResource.ROOT).resolve("data"));
            // The bytes are built in memory first so the whole file goes through a single
            // ArenaFiles.atomic call. The read-back below limits reading to 32 MiB.
            dev.braritec.rpg.classarena.ArenaFiles.atomic(path, out.toByteArray());
            // Read the written file back to confirm it round-trips.
            if (!NbtIo.readCompressed(path, NbtAccounter.create(33554432L))
                    .getCompoundOrEmpty("data").equals(contents))
                throw new IOException("Attached ledger verification failed: " + id);
        }
    }
}
