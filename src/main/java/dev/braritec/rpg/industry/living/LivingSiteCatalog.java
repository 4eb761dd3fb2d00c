/*
 * Keeps a fixed, unmodifiable list of named sites, each with a footprint size, a desk position and
 * a list of repair positions. The five built-in sites come first, followed by one generated site
 * for every LivingEncounterCatalog entry. Callers look a site up by id through get.
 */
package dev.braritec.rpg.industry.living;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.core.BlockPos;

public final class LivingSiteCatalog {
    /**
     * x, y and z are the footprint's width, height and depth in blocks; LivingSiteStructure
     * centres the footprint on x and z and checks y against the world's top.
     */
    public record Site(String id, int x, int y, int z, BlockPos desk, List<BlockPos> repairs) {
    }
    public static final List<Site> ALL = withEncounters(List.of(
        new Site("watermill_weir", 37, 24, 33, new BlockPos(15, 1, 12),
            List.of(new BlockPos(27, 2, 4), new BlockPos(21, 8, 17), new BlockPos(16, 1, 18))),
        new Site("caravanserai", 43, 19, 39, new BlockPos(22, 1, 8),
            List.of(new BlockPos(21, 1, 20), new BlockPos(9, 2, 15), new BlockPos(32, 2, 15))),
        new Site("railway_junction", 49, 20, 35, new BlockPos(23, 3, 5),
            List.of(new BlockPos(24, 2, 12), new BlockPos(24, 2, 16), new BlockPos(24, 2, 20))),
        new Site("stranded_shipyard", 49, 25, 39, new BlockPos(7, 6, 28),
            List.of(new BlockPos(21, 2, 22), new BlockPos(22, 2, 22), new BlockPos(23, 2, 22))),
        new Site("basalt_foundry", 45, 25, 39, new BlockPos(24, 1, 4),
            List.of(new BlockPos(13, 4, 12), new BlockPos(19, 1, 30), new BlockPos(38, 1, 23)))
    ));

    /**
     * Every encounter gets the same 25 by 10 by 25 footprint and takes its desk and point
     * positions from the entry. List.copyOf then makes the combined list unmodifiable.
     */
    private static List<Site> withEncounters(List<Site> existing) {
        ArrayList<Site> result = new ArrayList<>(existing);
        for (LivingEncounterCatalog.Entry entry : LivingEncounterCatalog.ALL) {
            result.add(new Site(entry.id(), 25, 10, 25, entry.deskPos(), entry.pointPositions()));
        }
        return List.copyOf(result);
    }

    /**
     * Does a linear scan and returns the first match, so a built-in site wins over an encounter
     * with the same id. An unknown id throws instead of returning null.
     */
    public static Site get(String id) {
        return ALL.stream()
            .filter(candidate -> candidate.id().equals(id))
            .findFirst()
            .orElseThrow(() -> new IllegalArgumentException("Unknown Forest site: " + id));
    }

    private LivingSiteCatalog() {
    }
}
