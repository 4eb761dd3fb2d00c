/*
 * Checks what MaterialStationPoiMixin and MaterialFurnaceTypeMixin make of the vanilla lookups they
 * change: PoiTypes.hasPoi/forState treat a material smoker as the vanilla smoker's point of interest
 * (a material furnace has none), and BlockEntityType.isValid lets each station hold only its family's
 * vanilla block entity.
 */
package dev.braritec.rpg.industry;

import dev.braritec.rpg.TestServer;
import dev.braritec.rpg.industry.forging.MaterialStations;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.world.entity.ai.village.poi.PoiTypes;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.entity.BlockEntityTypes;
import net.minecraft.world.level.block.state.BlockState;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

class MaterialStationPoiJobTest {

    private static BlockState station(MaterialStations.Family family) {
        TestServer.host();
        var spec = MaterialStations.ALL.stream().filter(s -> s.family() == family && !s.id().getNamespace().equals("minecraft")).findFirst().orElseThrow();
        return BuiltInRegistries.BLOCK.getValue(spec.id()).defaultBlockState();
    }

    @Test
    void materialSmokerSharesTheVanillaPoi() {
        BlockState smoker = station(MaterialStations.Family.SMOKER);
        assertTrue(PoiTypes.hasPoi(smoker));
        assertEquals(PoiTypes.forState(Blocks.SMOKER.defaultBlockState()), PoiTypes.forState(smoker));
        assertFalse(PoiTypes.hasPoi(station(MaterialStations.Family.FURNACE)));
    }

    @Test
    void stationAcceptsOnlyItsFamilyBlockEntity() {
        BlockState furnace = station(MaterialStations.Family.FURNACE);
        assertTrue(BlockEntityTypes.FURNACE.isValid(furnace));
        assertFalse(BlockEntityTypes.SMOKER.isValid(furnace));
        assertFalse(BlockEntityTypes.FURNACE.isValid(station(MaterialStations.Family.ANVIL)));
    }
}
