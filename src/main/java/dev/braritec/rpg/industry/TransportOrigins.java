/*
 * Persists, for the whole server, the position each mob started a transport job from, keyed by mob
 * UUID. It answers whether a move from that origin to a target block passes the fortification
 * automation check. Entries are written with remember, removed with clear, and saved as a list of
 * mob/source pairs.
 */
package dev.braritec.rpg.industry;

import com.mojang.serialization.Codec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import dev.braritec.rpg.fortification.FortificationHooks;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.GlobalPos;
import net.minecraft.core.UUIDUtil;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.util.datafix.DataFixTypes;
import net.minecraft.world.level.saveddata.SavedData;
import net.minecraft.world.level.saveddata.SavedDataType;

/** Saved per-mob origin positions used to check whether transport automation is allowed. */
public final class TransportOrigins extends SavedData {
    private record Entry(UUID mob, GlobalPos source) {
        private static final Codec<Entry> CODEC = RecordCodecBuilder.create(i -> i.group(
            UUIDUtil.CODEC.fieldOf("mob").forGetter(Entry::mob),
            GlobalPos.CODEC.fieldOf("source").forGetter(Entry::source)).apply(i, Entry::new));
    }

    private final Map<UUID, GlobalPos> sources = new HashMap<>();
    /**
     * Saves the map as a list of entries and loads it back through the list constructor; if a
     * saved list holds the same mob twice, the later entry wins.
     */
    private static final Codec<TransportOrigins> CODEC = Entry.CODEC.listOf().fieldOf("origins").codec()
        .xmap(TransportOrigins::new, s -> s.sources.entrySet().stream().map(e -> new Entry(e.getKey(), e.getValue())).toList());
    private static final SavedDataType<TransportOrigins> TYPE = new SavedDataType<>(
        IndustryCatalog.id("golem_transport_origins"), TransportOrigins::new, CODEC, DataFixTypes.LEVEL);

    public TransportOrigins() {}
    private TransportOrigins(List<Entry> entries) { for (Entry e : entries) sources.put(e.mob, e.source); }

    public static TransportOrigins get(ServerLevel l) { return l.getServer().getDataStorage().computeIfAbsent(TYPE); }
    public void remember(UUID mob, GlobalPos source) {
        // Once 65,536 mobs are stored, new mobs are ignored, but mobs already stored can still
        // change their origin.
        if (sources.size() < 65_536 || sources.containsKey(mob)) { sources.put(mob, source); setDirty(); }
    }
    public void clear(UUID mob) { if (sources.remove(mob) != null) setDirty(); }
    public boolean allows(ServerLevel level, UUID mob, BlockPos to) {
        GlobalPos from = sources.get(mob);
        // Refuses when no origin is stored, when the origin lies in a different dimension from the
        // level asked about, or before the fortification hooks are ready.
        return from != null && from.dimension().equals(level.dimension()) && FortificationHooks.ready()
            && FortificationHooks.get().automation(level, from.pos(), to);
    }
}
