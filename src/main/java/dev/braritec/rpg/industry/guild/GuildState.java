/*
 * Stores per-team guild ledgers as saved world data and keeps, for each player, a bitmask of
 * rewards earned but not yet claimed. Ledgers change only through replace, which is a
 * compare-and-set on a revision number, and through claim, which marks a player's outstanding
 * flags in every ledger at once. The pending index is never saved. It is rebuilt from each
 * ledger's "earned" and "claimed" data on load and after every change.
 */
package dev.braritec.rpg.industry.guild;

import com.mojang.serialization.Codec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import dev.braritec.rpg.settlement.exchange.EconomicAttachments;

import java.lang.reflect.Method;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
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

public final class GuildState extends SavedData {
    /**
     * Schema must be exactly 1 and is then discarded. At most 512 guilds decode, and they go
     * through the private constructor, which also rebuilds pending.
     */
    public static final Codec<GuildState> CODEC = RecordCodecBuilder.create(instance -> instance.group(
            Codec.intRange(1, 1).fieldOf("schema").forGetter(state -> 1),
            GuildRecord.CODEC.listOf(0, 512).fieldOf("guilds")
                    .forGetter(state -> List.copyOf(state.records.values()))
    ).apply(instance, (schema, records) -> new GuildState(records)));
    private static final Identifier ID = Identifier.parse("braritec_rpg:guild_projects");
    private static final SavedDataType<GuildState> TYPE = new SavedDataType<>(ID, GuildState::new, CODEC, null);
    private final Map<UUID, GuildRecord> records = new LinkedHashMap<>();
    /**
     * Holds only non-zero masks, so a player missing from this map has nothing pending.
     */
    private final Map<UUID, Integer> pending = new HashMap<>();
    private static boolean registered;

    public GuildState() {
    }

    private GuildState(List<GuildRecord> loaded) {
        for (GuildRecord record : loaded) {
            // Two ledgers for the same team fail the load instead of one silently overwriting the
            // other.
            if (records.putIfAbsent(record.team(), record) != null) {
                throw new IllegalArgumentException("Duplicate guild ledger");
            }
        }
        HashSet<UUID> players = new HashSet<>();
        loaded.forEach(record -> record.payload().getCompoundOrEmpty("earned").keySet()
                .forEach(id -> players.add(UUID.fromString(id))));
        players.forEach(this::reindex);
    }

    private void reindex(UUID player) {
        int flags = 0;
        // Example: earned 0b0110 and claimed 0b0010 in one guild, plus earned 0b1000 with nothing
        // claimed in another, give 0b0100 | 0b1000 = 0b1100.
        for (GuildRecord record : records.values()) flags |= record.earned(player) & ~record.claimed(player);
        if (flags == 0) pending.remove(player);
        else pending.put(player, flags);
    }

    public int pending(UUID player) {
        return pending.getOrDefault(player, 0);
    }

    public static GuildState get(MinecraftServer server) {
        SavedDataStorage storage = server.getDataStorage();
        GuildState cached = storage.get(TYPE);
        if (cached != null) return cached;
        // A data file that exists but did not load must not be silently replaced by an empty ledger.
        try {
            // getDataFile is private, so it is reached by reflection. If reflection fails, the
            // call throws rather than falling through to an empty ledger.
            Method method = SavedDataStorage.class.getDeclaredMethod("getDataFile", Identifier.class);
            method.setAccessible(true);
            if (Files.exists((Path) method.invoke(storage, ID))) {
                throw new IllegalStateException("Original guild ledger needs recovery");
            }
        } catch (ReflectiveOperationException failure) {
            throw new IllegalStateException("Cannot establish guild recovery path", failure);
        }
        return storage.computeIfAbsent(TYPE);
    }

    public GuildRecord record(UUID team) {
        // A missing team yields an unstored revision-0 ledger, and replace accepts that as the
        // expected value for a new team.
        return records.getOrDefault(team, new GuildRecord(team, 0, new CompoundTag()));
    }

    /**
     * Succeeds only if next keeps the same team, has exactly the next revision, and expected
     * equals the stored record. The limit blocks only new teams: with 512 teams stored and a limit
     * of 512, a known team still updates but an unseen one returns false.
     */
    public boolean replace(GuildRecord expected, GuildRecord next, int limit) {
        if (!next.team().equals(expected.team()) || next.revision() != expected.revision() + 1
                || !record(expected.team()).equals(expected)
                || records.size() >= limit && !records.containsKey(expected.team())) return false;
        records.put(next.team(), next);
        // Keys from both the old and the new "earned" data are reindexed, so a player dropped from
        // the ledger also loses its pending flags.
        HashSet<String> people = new HashSet<>(expected.payload().getCompoundOrEmpty("earned").keySet());
        people.addAll(next.payload().getCompoundOrEmpty("earned").keySet());
        people.forEach(id -> reindex(UUID.fromString(id)));
        setDirty();
        return true;
    }

    public boolean claim(UUID player, int expectedFlags) {
        // The caller must quote the current mask exactly, so a claim made from a stale view
        // returns false with nothing changed. Zero is rejected because there is nothing to claim.
        if (expectedFlags == 0 || pending(player) != expectedFlags) return false;
        ArrayList<GuildRecord> changed = new ArrayList<>();
        for (GuildRecord record : records.values()) {
            int earned = record.earned(player);
            if ((earned & ~record.claimed(player)) == 0) continue;
            CompoundTag data = record.payload();
            CompoundTag claims = data.getCompoundOrEmpty("claimed");
            claims.putInt(player.toString(), record.claimed(player) | earned);
            data.put("claimed", claims);
            changed.add(record.next(data));
        }
        // Replacements are stored after the loop, so the loop only reads the ledgers as they were.
        // reindex then recomputes the player's mask from the updated ledgers.
        changed.forEach(record -> records.put(record.team(), record));
        reindex(player);
        setDirty();
        return true;
    }

    public CompoundTag snapshot() {
        return (CompoundTag) CODEC.encodeStart(NbtOps.INSTANCE, this).getOrThrow();
    }

    public void restore(CompoundTag tag) {
        // Parsing completes before anything is cleared, so a tag that fails to decode throws and
        // leaves the current ledgers intact.
        GuildState parsed = CODEC.parse(NbtOps.INSTANCE, tag).getOrThrow();
        records.clear();
        records.putAll(parsed.records);
        pending.clear();
        pending.putAll(parsed.pending);
        setDirty();
    }

    public static void register() {
        // The static flag makes repeated calls register the attachment only once.
        if (registered) return;
        registered = true;
        EconomicAttachments.register("guild_projects", new EconomicAttachments.Part(
                server -> get(server).snapshot(),
                (server, tag) -> get(server).restore(tag)));
    }
}
