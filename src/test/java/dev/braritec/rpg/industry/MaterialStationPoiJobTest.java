/*
 * Checks what MaterialStationPoiMixin and MaterialFurnaceTypeMixin ask MaterialStations: material
 * smokers and blast furnaces map to the vanilla POI state, and each station accepts only its family's
 * vanilla block entity type (anvils none).
 */
package dev.braritec.rpg.industry;

import dev.braritec.rpg.TestServer;
import dev.braritec.rpg.industry.forging.MaterialStations;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.entity.BlockEntityTypes;
import net.minecraft.world.level.block.state.BlockState;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

class MaterialStationPoiJobTest {

    private static BlockState station(MaterialStations.Family family) {
        TestServer.host();
        var spec = MaterialStations.ALL.stream().filter(s -> s.family() == family && !s.id().getNamespace().equals("minecraft")).findFirst().orElseThrow();
        return BuiltInRegistries.BLOCK.getValue(spec.id()).defaultBlockState();
    }

    @Test
    void smokersAndBlastFurnacesShareVanillaPoi() {
        assertEquals(Blocks.SMOKER.defaultBlockState(), MaterialStations.poiBase(station(MaterialStations.Family.SMOKER)));
        assertEquals(Blocks.BLAST_FURNACE.defaultBlockState(), MaterialStations.poiBase(station(MaterialStations.Family.BLAST_FURNACE)));
        assertNull(MaterialStations.poiBase(station(MaterialStations.Family.FURNACE)));
        assertNull(MaterialStations.poiBase(Blocks.STONE.defaultBlockState()));
    }

    @Test
    void stationAcceptsOnlyItsFamilyBlockEntity() {
        assertTrue(MaterialStations.typeCompatible(BlockEntityTypes.FURNACE, station(MaterialStations.Family.FURNACE)));
        assertFalse(MaterialStations.typeCompatible(BlockEntityTypes.SMOKER, station(MaterialStations.Family.FURNACE)));
        assertTrue(MaterialStations.typeCompatible(BlockEntityTypes.BLAST_FURNACE, station(MaterialStations.Family.BLAST_FURNACE)));
        assertFalse(MaterialStations.typeCompatible(BlockEntityTypes.FURNACE, station(MaterialStations.Family.ANVIL)));
        assertFalse(MaterialStations.typeCompatible(BlockEntityTypes.FURNACE, Blocks.FURNACE.defaultBlockState()));
    }
}
