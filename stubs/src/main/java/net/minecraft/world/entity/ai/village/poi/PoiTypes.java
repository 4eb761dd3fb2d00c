// Stand-in for Minecraft's net.minecraft.world.entity.ai.village.poi.PoiTypes: the block state to point of interest mapping.
package net.minecraft.world.entity.ai.village.poi;

import java.util.HashMap;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import net.minecraft.core.Holder;
import net.minecraft.world.level.block.state.BlockState;

public final class PoiTypes {
    private static final Map<BlockState, Holder<PoiType>> TYPE_BY_STATE = new HashMap<>();

    private PoiTypes() {
    }

    public static Optional<Holder<PoiType>> forState(BlockState state) {
        return Optional.ofNullable(TYPE_BY_STATE.get(state));
    }

    public static boolean hasPoi(BlockState state) {
        return TYPE_BY_STATE.containsKey(state);
    }

    public static void registerBlockStates(Holder<PoiType> type, Set<BlockState> states) {
        for (BlockState state : states) {
            if (TYPE_BY_STATE.putIfAbsent(state, type) != null) throw new IllegalStateException("Point of interest defined twice for " + state);
        }
    }
}
