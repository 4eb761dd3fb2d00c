// Stand-in for Minecraft's net.minecraft.world.entity.ai.village.poi.PoiType: a point of interest kind: its block states, tickets and range.
package net.minecraft.world.entity.ai.village.poi;

import java.util.Set;
import java.util.function.Predicate;
import net.minecraft.core.Holder;
import net.minecraft.world.level.block.state.BlockState;

public record PoiType(Set<BlockState> matchingStates, int maxTickets, int validRange) {
    /** No point of interest: the job site of a villager that takes none. */
    public static final Predicate<Holder<PoiType>> NONE = holder -> false;

    public boolean is(BlockState state) {
        return matchingStates.contains(state);
    }
}
