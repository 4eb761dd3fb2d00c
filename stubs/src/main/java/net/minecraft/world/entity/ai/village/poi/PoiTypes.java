// Stand-in for Minecraft's net.minecraft.world.entity.ai.village.poi.PoiTypes: the block state to point of interest mapping, with the village's home (a bed's head), meeting point (a bell) and the professions' job sites.
package net.minecraft.world.entity.ai.village.poi;

import java.util.HashMap;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;
import net.minecraft.core.Holder;
import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.level.block.BedBlock;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.BedPart;

public final class PoiTypes {
    private static final Map<BlockState, Holder<PoiType>> TYPE_BY_STATE = new HashMap<>();
    public static final ResourceKey<PoiType> HOME = register("home",
            Blocks.BED.asList().stream().flatMap(bed -> bed.getStateDefinition().getPossibleStates().stream()).filter(state -> state.getValue(BedBlock.PART) == BedPart.HEAD).collect(Collectors.toSet()), 1, 1);
    public static final ResourceKey<PoiType> MEETING = register("meeting", Set.copyOf(Blocks.BELL.getStateDefinition().getPossibleStates()), 32, 6);

    /** The vanilla professions' job sites, each under its profession's name, on all states of its block. */
    private static final Set<ResourceKey<PoiType>> JOB_SITES = Set.of(job("armorer", "blast_furnace"), job("butcher", "smoker"), job("cartographer", "cartography_table"),
            job("cleric", "brewing_stand"), job("farmer", "composter"), job("fisherman", "barrel"), job("fletcher", "fletching_table"), job("leatherworker", "cauldron"),
            job("librarian", "lectern"), job("mason", "stonecutter"), job("shepherd", "loom"), job("toolsmith", "smithing_table"), job("weaponsmith", "grindstone"));

    private PoiTypes() {
    }

    /**
     * Only the home, meeting and job site states map to a type, so a beehive, bee nest, nether
     * portal, lodestone or lightning rod gives empty here, unlike Minecraft.
     */
    public static Optional<Holder<PoiType>> forState(BlockState state) {
        return Optional.ofNullable(TYPE_BY_STATE.get(state));
    }

    public static boolean isJobSite(Holder<PoiType> type) {
        return type.unwrapKey().filter(JOB_SITES::contains).isPresent();
    }

    private static ResourceKey<PoiType> job(String id, String block) {
        Set<BlockState> states = BuiltInRegistries.BLOCK.getOptional(Identifier.withDefaultNamespace(block))
                .map(value -> Set.copyOf(value.getStateDefinition().getPossibleStates())).orElse(Set.of());
        return register(id, states, 1, 1);
    }

    public static boolean hasPoi(BlockState state) {
        return TYPE_BY_STATE.containsKey(state);
    }

    private static ResourceKey<PoiType> register(String id, Set<BlockState> states, int maxTickets, int validRange) {
        ResourceKey<PoiType> key = ResourceKey.create(Registries.POINT_OF_INTEREST_TYPE, Identifier.withDefaultNamespace(id));
        registerBlockStates(Registry.registerForHolder(BuiltInRegistries.POINT_OF_INTEREST_TYPE, key, new PoiType(states, maxTickets, validRange)), states);
        return key;
    }

    public static void registerBlockStates(Holder<PoiType> type, Set<BlockState> states) {
        for (BlockState state : states) {
            if (TYPE_BY_STATE.putIfAbsent(state, type) != null) throw new IllegalStateException("Point of interest defined twice for " + state);
        }
    }
}
