/*
 * Stores soil plot state for every dimension as one server-wide save file. Entries are kept in a
 * LinkedHashMap whose insertion order doubles as recency. Each compost or harvest moves its entry
 * to the end, and trimming removes entries from the front, so the least recently updated plots are
 * evicted first once more than MAX_TRACKED_PLOTS exist. Loading re-sorts the saved list by
 * lastTouched so that this order survives a restart.
 */
package dev.braritec.rpg.agriculture;

import com.mojang.serialization.Codec;

import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.minecraft.core.BlockPos;
import net.minecraft.resources.Identifier;
import net.minecraft.server.MinecraftServer;
import net.minecraft.util.datafix.DataFixTypes;
import net.minecraft.world.level.saveddata.SavedData;
import net.minecraft.world.level.saveddata.SavedDataType;

public final class AgricultureState extends SavedData {
    public static final int MAX_TRACKED_PLOTS = 100_000;

    /**
     * Encoding writes the plots in map order, and decoding goes through the sorting constructor.
     */
    static final Codec<AgricultureState> CODEC = SoilPlot.CODEC.listOf().fieldOf("plots").codec()
            .xmap(
                    AgricultureState::new,
                    state -> List.copyOf(state.plots.values()));
    private static final SavedDataType<AgricultureState> TYPE = new SavedDataType<>(
            Identifier.fromNamespaceAndPath("braritec_rpg", "agriculture"),
            AgricultureState::new,
            CODEC,
            DataFixTypes.LEVEL);
    private final Map<String, SoilPlot> plots = new LinkedHashMap<>();

    public AgricultureState() {
    }

    /**
     * Plots are inserted oldest first. If two saved plots share a key, the later one's value wins,
     * but the entry keeps the earlier slot, because put on an existing key does not reorder.
     */
    private AgricultureState(List<SoilPlot> loaded) {
        loaded.stream()
                .sorted(Comparator.comparingLong(SoilPlot::lastTouched))
                .forEach(plot -> plots.put(
                        key(plot.dimension(), plot.packedPosition()), plot));
        trim();
    }

    public static AgricultureState get(MinecraftServer server) {
        return server.getDataStorage().computeIfAbsent(TYPE);
    }

    /**
     * A missing plot yields a fresh default with fertility 0, GRAIN and lastTouched 0. The default
     * is not stored, so reads never grow the map.
     */
    public SoilPlot plot(String dimension, BlockPos farmland) {
        return plots.getOrDefault(
                key(dimension, farmland.asLong()), new SoilPlot(
                        dimension, farmland.asLong(), 0, CropFamily.GRAIN, 0L));
    }

    public SoilPlot compost(String dimension, BlockPos farmland, long now) {
        SoilPlot updated = plot(dimension, farmland).compost(now);
        String key = key(dimension, farmland.asLong());
        // The remove before put is needed: put alone on an existing key would leave the entry in
        // its old position and break recency-based eviction.
        plots.remove(key);
        plots.put(key, updated);
        trim();
        setDirty();
        return updated;
    }

    public SoilPlot harvest(String dimension, BlockPos farmland, CropFamily family, long now) {
        SoilPlot updated = plot(dimension, farmland).harvest(family, now);
        String key = key(dimension, farmland.asLong());
        plots.remove(key);
        plots.put(key, updated);
        trim();
        setDirty();
        return updated;
    }

    public int size() {
        return plots.size();
    }

    private void trim() {
        // Removes from the head, the least recently updated entry. For example, adding a new plot
        // at the limit makes 100,001 entries, and the single oldest one is dropped.
        while (plots.size() > MAX_TRACKED_PLOTS) {
            plots.remove(plots.keySet().iterator().next());
        }
    }

    private static String key(String dimension, long position) {
        return dimension + "|" + position;
    }

    public void removeDimensions(Set<String> dimensions) {
        // The state is marked dirty only if at least one plot was actually removed.
        if (plots.values().removeIf(plot -> dimensions.contains(plot.dimension()))) {
            setDirty();
        }
    }
}
