// Stand-in for Minecraft's net.minecraft.world.entity.ai.village.poi.PoiManager: keeps the points of interest by position.
package net.minecraft.world.entity.ai.village.poi;

import java.util.HashMap;
import java.util.Map;
import java.util.Optional;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Holder;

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

    public void remove(BlockPos pos) {
        records.remove(pos);
    }

    public Optional<Holder<PoiType>> getType(BlockPos pos) {
        return Optional.ofNullable(records.get(pos));
    }
}
