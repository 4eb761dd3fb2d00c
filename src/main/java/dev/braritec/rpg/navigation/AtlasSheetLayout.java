/*
 * Builds the set of atlas pages that can be laid out as one contiguous sheet around an anchor
 * page. Pages sharing the anchor's scale and dimension whose centres sit a whole number of map
 * widths away become grid cells. A breadth-first search from the anchor cell then keeps only cells
 * reachable through the eight surrounding positions. The result keeps candidate insertion order,
 * with the anchor first.
 */
package dev.braritec.rpg.navigation;

import java.util.ArrayDeque;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.world.level.saveddata.maps.MapId;

public final class AtlasSheetLayout {
    private AtlasSheetLayout() {
    }

    public static List<Placement> connected(
        List<AtlasPageGeometry> pages,
        AtlasPageGeometry anchor
    ) {
        // One map spans 128 blocks at scale 0 and doubles per scale level, so scale 3 gives 1024.
        int span = 128 << anchor.scale();
        LinkedHashMap<Long, Placement> candidates = new LinkedHashMap<>();
        candidates.put(position(0, 0), new Placement(anchor.mapId(), 0, 0));
        // Only the first 16 pages are considered; the anchor already holds cell (0,0), so
        // putIfAbsent ignores any page landing on a taken cell, including the anchor if it is
        // listed.
        for (AtlasPageGeometry page : pages.stream().limit(16).toList()) {
            if (page.scale() != anchor.scale() || !page.dimension().equals(anchor.dimension())) {
                continue;
            }
            // Differences are taken as long so extreme centres cannot overflow. Example: span 128
            // with offsets 256 and -128 gives cell (2, -1), while an offset of 64 is skipped as
            // misaligned.
            long dx = (long) page.centerX() - anchor.centerX();
            long dz = (long) page.centerZ() - anchor.centerZ();
            if (dx % span != 0L || dz % span != 0L) {
                continue;
            }
            int x = (int) (dx / span);
            int z = (int) (dz / span);
            candidates.putIfAbsent(position(x, z), new Placement(page.mapId(), x, z));
        }

        HashSet<Long> connected = new HashSet<>();
        ArrayDeque<Long> open = new ArrayDeque<>();
        open.add(position(0, 0));
        while (!open.isEmpty()) {
            long current = open.removeFirst();
            // A cell can be queued by several neighbours, so add returning false skips cells
            // already visited.
            if (!connected.add(current)) {
                continue;
            }
            // Unpacks as position packed; the int cast of the low half restores a negative z.
            int x = (int) (current >> 32);
            int z = (int) current;
            for (int dz = -1; dz <= 1; dz++) {
                for (int dx = -1; dx <= 1; dx++) {
                    long neighbor = position(x + dx, z + dz);
                    if ((dx != 0 || dz != 0) && candidates.containsKey(neighbor)) {
                        open.addLast(neighbor);
                    }
                }
            }
        }
        // Filtering the insertion-ordered map returns pages in candidate order, not search order.
        return candidates.entrySet().stream()
            .filter(entry -> connected.contains(entry.getKey()))
            .map(Map.Entry::getValue)
            .toList();
    }

    // Packs grid x into the high 32 bits and grid z into the low 32 bits
    private static long position(int x, int z) {
        // Masking z stops its sign extension from overwriting x; for example (1, -1) packs to
        // 0x00000001FFFFFFFF.
        return ((long) x << 32) ^ ((long) z & 0xFFFFFFFFL);
    }

    public record Placement(MapId mapId, int gridX, int gridZ) {
    }
}
