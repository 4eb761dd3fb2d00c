/*
 * Builds and registers one vertical slab block for every listed vanilla slab and every coloured
 * building slab, keyed by its source slab. It then copies the sources' copper oxidation and waxing
 * links onto the vertical blocks. initialize must run before any lookup, because the maps are
 * filled there and are only read afterwards. The transition methods turn a vertical slab state
 * into the linked block's state and keep its facing and waterlogged values; for any other block,
 * or for a block with no link, they return empty.
 */
package dev.braritec.rpg.verticalslab;

import dev.braritec.rpg.BraritecRpgMod;
import dev.braritec.rpg.building.ColoredBuildingCatalog;

import java.util.IdentityHashMap;
import java.util.Map;
import java.util.Optional;

import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.item.HoneycombItem;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.SlabBlock;
import net.minecraft.world.level.block.WeatheringCopper;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;

public final class VerticalSlabBlocks {
    /**
     * Keys are compared by reference, so a lookup must pass the same registered block instance
     * that was stored here.
     */
    private static final Map<SlabBlock, VerticalSlabBlock> BY_SOURCE = new IdentityHashMap<>();
    /**
     * The next and previous maps hold oxidation steps between vertical blocks, while the WAXED and
     * UNWAXED maps are filled together as inverse pairs.
     */
    private static final Map<VerticalSlabBlock, VerticalSlabBlock> NEXT_WEATHERED = new IdentityHashMap<>();
    private static final Map<VerticalSlabBlock, VerticalSlabBlock> PREVIOUS_WEATHERED = new IdentityHashMap<>();
    private static final Map<VerticalSlabBlock, VerticalSlabBlock> WAXED = new IdentityHashMap<>();
    private static final Map<VerticalSlabBlock, VerticalSlabBlock> UNWAXED = new IdentityHashMap<>();
    /**
     * Guarded by the synchronized initialize, so a second call returns at once and no vertical
     * block is registered twice.
     */
    private static boolean initialized;

    private VerticalSlabBlocks() {
    }

    public static synchronized void initialize() {
        if (initialized) {
            return;
        }
        for (String sourcePath : VerticalSlabCatalog.vanillaPaths()) {
            Identifier sourceId = Identifier.fromNamespaceAndPath("minecraft", sourcePath);
            Block source = BuiltInRegistries.BLOCK.getValue(sourceId);
            // A listed path that is missing or is not a slab stops start-up instead of registering
            // a vertical slab with no source.
            if (!(source instanceof SlabBlock slab)) {
                throw new IllegalStateException("Expected vanilla SlabBlock at " + sourceId + ", found " + source);
            }
            registerSource(slab, VerticalSlabCatalog.verticalPath(sourcePath));
        }
        for (ColoredBuildingCatalog.Entry entry : ColoredBuildingCatalog.slabs()) {
            // Coloured entries are cast without a check, so an entry that is not a slab throws
            // ClassCastException here.
            registerSource((SlabBlock) BuiltInRegistries.BLOCK.getValue(entry.id()),
                    "vertical_" + entry.path());
        }
        // Runs after both loops, so both ends of every copper step already have vertical blocks in
        // BY_SOURCE before they are linked.
        linkCopperTransitions();
        initialized = true;
        BraritecRpgMod.LOGGER.info("Losas verticales registradas: {}", BY_SOURCE.size());
    }

    private static void registerSource(SlabBlock slab, String verticalPath) {
        Identifier verticalId = Identifier.fromNamespaceAndPath("braritec_rpg", verticalPath);
        ResourceKey<Block> key = ResourceKey.create(Registries.BLOCK, verticalId);
        // Starts from a full copy of the source slab's properties and sets the new id before
        // construction.
        BlockBehaviour.Properties properties = BlockBehaviour.Properties.ofFullCopy(slab).setId(key);
        VerticalSlabBlock vertical;
        if (slab instanceof WeatheringCopper copper) {
            // Only stages below fully oxidized get random ticks, because the last stage has no
            // next block to turn into.
            if (copper.getAge() != WeatheringCopper.WeatherState.OXIDIZED) {
                properties.randomTicks();
            }
            vertical = new VerticalWeatheringCopperSlabBlock(
                    slab, copper.getAge(), properties);
        } else {
            vertical = new VerticalSlabBlock(slab, properties);
        }
        // Stores the instance that the registry returns as this source's vertical form.
        vertical = Registry.register(BuiltInRegistries.BLOCK, key, vertical);
        BY_SOURCE.put(slab, vertical);
    }

    public static VerticalSlabBlock verticalFor(SlabBlock source) {
        return BY_SOURCE.get(source);
    }

    public static int registeredCount() {
        return BY_SOURCE.size();
    }

    public static Optional<BlockState> nextWeathered(BlockState state) {
        return transformed(state, NEXT_WEATHERED);
    }

    public static Optional<BlockState> previousWeathered(BlockState state) {
        return transformed(state, PREVIOUS_WEATHERED);
    }

    public static Optional<BlockState> waxed(BlockState state) {
        return transformed(state, WAXED);
    }

    public static Optional<BlockState> unwaxed(BlockState state) {
        return transformed(state, UNWAXED);
    }

    private static void linkCopperTransitions() {
        for (Map.Entry<SlabBlock, VerticalSlabBlock> entry : BY_SOURCE.entrySet()) {
            SlabBlock source = entry.getKey();
            VerticalSlabBlock vertical = entry.getValue();
            // Follows vanilla's oxidation chain from the source slab. A step whose neighbour is
            // not a slab, or has no vertical block, stays unlinked, because mapping through
            // BY_SOURCE::get turns a null into empty.
            WeatheringCopper.getNext(source)
                    .filter(SlabBlock.class::isInstance)
                    .map(SlabBlock.class::cast)
                    .map(BY_SOURCE::get)
                    .ifPresent(next -> NEXT_WEATHERED.put(vertical, next));
            WeatheringCopper.getPrevious(source)
                    .filter(SlabBlock.class::isInstance)
                    .map(SlabBlock.class::cast)
                    .map(BY_SOURCE::get)
                    .ifPresent(previous -> PREVIOUS_WEATHERED.put(vertical, previous));
            // Waxing is checked on the source's default state. Each waxed vertical block also maps
            // back to its unwaxed one, so unwaxed reverses waxed.
            HoneycombItem.getWaxed(source.defaultBlockState())
                    .map(BlockBehaviour.BlockStateBase::getBlock)
                    .filter(SlabBlock.class::isInstance)
                    .map(SlabBlock.class::cast)
                    .map(BY_SOURCE::get)
                    .ifPresent(waxed -> {
                        WAXED.put(vertical, waxed);
                        UNWAXED.put(waxed, vertical);
                    });
        }
    }

    private static Optional<BlockState> transformed(BlockState state,
                                                    Map<VerticalSlabBlock, VerticalSlabBlock> transitions) {
        if (!(state.getBlock() instanceof VerticalSlabBlock current)) {
            return Optional.empty();
        }
        VerticalSlabBlock target = transitions.get(current);
        if (target == null) {
            return Optional.empty();
        }
        // Example: an east-facing, waterlogged vertical slab turns into its target still facing
        // east and still waterlogged, and every other property comes from the target's default
        // state.
        return Optional.of(target.defaultBlockState()
                .setValue(VerticalSlabBlock.FACING, state.getValue(VerticalSlabBlock.FACING))
                .setValue(VerticalSlabBlock.WATERLOGGED,
                        state.getValue(VerticalSlabBlock.WATERLOGGED)));
    }
}
