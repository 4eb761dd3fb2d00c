/*
 * Checks worldgen features and filters: a meteorite forms a shell around a core on natural ground
 * (all obsidian on end stone) and is refused over air, saltpeter crystals grow only on sturdy
 * faces, and the outer-End and survival-ore filters keep placements in their realm.
 */
package dev.braritec.rpg.worldgen;

import dev.braritec.rpg.TestServer;
import dev.braritec.rpg.mineral.FantasyMineralContent;
import net.minecraft.core.BlockPos;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.levelgen.placement.PlacementContext;
import org.junit.jupiter.api.Test;

import java.util.Optional;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

class WorldgenFeaturesTest {

    @Test
    void meteoritesNeedNaturalGround() {
        // All three tests run in the one shared test server, each at its own x/z spot (1460 to
        // 1497), so blocks one test sets lie under none of the other origins.
        var level = TestServer.host().server().overworld();
        var feature = new MeteoriteFeature();
        BlockPos floating = new BlockPos(1460, 90, 1460);
        // No block is set under this origin, so the expected false rests on the air at y 89 in the
        // shared world.
        assertFalse(feature.place(level, null, RandomSource.create(1), floating));
        BlockPos origin = new BlockPos(1470, 70, 1470);
        // Only the one block under the origin, at y 69, is set, so a single natural block is
        // enough for place to accept the origin.
        level.setBlock(origin.below(), Blocks.END_STONE.defaultBlockState(), Block.UPDATE_ALL);
        assertTrue(feature.place(level, null, RandomSource.create(1), origin));
        // With the origin at y 70 the core sits one block up, at y 71; obsidian is checked at its
        // east neighbour and at y 72 above it.
        assertTrue(level.getBlockState(origin.above()).is(FantasyMineralContent.METEORITE_CORE));
        assertTrue(level.getBlockState(origin.above().east()).is(Blocks.OBSIDIAN));
        assertTrue(level.getBlockState(origin.above().above()).is(Blocks.OBSIDIAN));
    }

    @Test
    void saltpeterGrowsOnlyOnSturdyFaces() {
        var level = TestServer.host().server().overworld();
        var feature = new SaltpeterCrystalFeature();
        assertFalse(feature.place(level, null, RandomSource.create(3), new BlockPos(1480, 150, 1480)));
        BlockPos origin = new BlockPos(1490, 70, 1490);
        // Two 15 by 15 stone layers span -7 to +7 in x and z around the origin: a floor at y 65
        // and a fill at y 66.
        for (BlockPos floor : BlockPos.betweenClosed(origin.offset(-7, -5, -7), origin.offset(7, -5, 7)))
            level.setBlock(floor, Blocks.STONE.defaultBlockState(), Block.UPDATE_ALL);
        for (BlockPos fill : BlockPos.betweenClosed(origin.offset(-7, -4, -7), origin.offset(7, -4, 7)))
            level.setBlock(fill, Blocks.STONE.defaultBlockState(), Block.UPDATE_ALL);
        // origin.below(3) is y 67, directly on top of the stone at y 66.
        assertTrue(feature.place(level, null, RandomSource.create(5), origin.below(3)));
    }

    @Test
    void placementFiltersKeepTheirRealm() {
        var server = TestServer.host().server();
        // The two calls at x 600 differ only in z (800 against 799), so the filter's edge for that
        // x lies between them; with null context and random it decides from the position alone.
        assertTrue(OuterEndIslandPlacementFilter.INSTANCE.shouldPlace(null, null, new BlockPos(600, 60, 800)));
        assertFalse(OuterEndIslandPlacementFilter.INSTANCE.shouldPlace(null, null, new BlockPos(600, 60, 799)));
        assertTrue(OuterEndIslandPlacementFilter.INSTANCE.shouldPlace(null, null, new BlockPos(-2_000_000, 60, 0)));
        var overworld = new PlacementContext(server.overworld(), null, Optional.empty());
        var nether = new PlacementContext(server.getLevel(Level.NETHER), null, Optional.empty());
        // Only the level differs between these two calls, so the dimension alone decides.
        assertTrue(new SurvivalOrePlacementFilter().shouldPlace(overworld, null, BlockPos.ZERO));
        assertFalse(new SurvivalOrePlacementFilter().shouldPlace(nether, null, BlockPos.ZERO));
    }
}
