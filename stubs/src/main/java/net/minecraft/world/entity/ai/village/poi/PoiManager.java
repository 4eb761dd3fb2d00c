// Stand-in for Minecraft's net.minecraft.world.entity.ai.village.poi.PoiManager: keeps the points of interest by position and which are taken; knows how far a section is from a village's.
package net.minecraft.world.entity.ai.village.poi;

import java.util.HashMap;
import java.util.Map;
import java.util.Optional;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Holder;
import net.minecraft.core.SectionPos;
import net.minecraft.tags.PoiTypeTags;

public class PoiManager {
    private final Map<BlockPos, Holder<PoiType>> records = new HashMap<>();
    private final java.util.Set<BlockPos> taken = new java.util.HashSet<>();

    public void add(BlockPos pos, Holder<PoiType> type) {
        records.put(pos.immutable(), type);
    }

    public boolean release(BlockPos pos) {
        return taken.remove(pos);
    }

    public boolean take(BlockPos pos) {
        return records.containsKey(pos) && taken.add(pos.immutable());
    }

    /** Takes the ticket of the closest free point of interest within the distance whose type and place the predicates accept, if there is one. */
    public Optional<BlockPos> take(java.util.function.Predicate<Holder<PoiType>> type, java.util.function.BiPredicate<Holder<PoiType>, BlockPos> where, BlockPos pos, int distance) {
        Optional<BlockPos> found = records.entrySet().stream()
                .filter(record -> !taken.contains(record.getKey()) && record.getKey().distSqr(pos) <= (double) distance * distance
                        && type.test(record.getValue()) && where.test(record.getValue(), record.getKey()))
                .map(Map.Entry::getKey).min(java.util.Comparator.comparingDouble(at -> at.distSqr(pos)));
        found.ifPresent(taken::add);
        return found;
    }

    public void remove(BlockPos pos) {
        records.remove(pos);
    }

    public Optional<Holder<PoiType>> getType(BlockPos pos) {
        return Optional.ofNullable(records.get(pos));
    }

    /** How many sections a section is from the nearest one holding a village point of interest (a home, meeting point or job site), at most 6. */
    public int sectionsToVillage(SectionPos section) {
        int nearest = 6;
        for (Map.Entry<BlockPos, Holder<PoiType>> record : records.entrySet()) {
            if (!record.getValue().is(PoiTypeTags.VILLAGE)) continue;
            SectionPos at = SectionPos.of(record.getKey());
            nearest = Math.min(nearest, Math.max(Math.abs(at.getX() - section.getX()), Math.max(Math.abs(at.getY() - section.getY()), Math.abs(at.getZ() - section.getZ()))));
        }
        return nearest;
    }
}
