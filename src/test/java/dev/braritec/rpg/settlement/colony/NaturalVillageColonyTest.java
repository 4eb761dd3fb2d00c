/*
 * Checks that a generated village becomes a colony: the host's structure verb builds a plains
 * village (its shell of rooms with a bell and beds) through StructureStart.placeInChunk, which the
 * colony generation mixin reports, and the colony runtime founds a natural colony at the bell with
 * its faction enrolment.
 */
package dev.braritec.rpg.settlement.colony;

import dev.braritec.rpg.TestServer;
import dev.braritec.rpg.industry.IndustryAdmission;
import dev.braritec.rpg.settlement.CivicRuntime;
import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.Identifier;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;

class NaturalVillageColonyTest {
    @Test
    void aGeneratedVillageBecomesANaturalColony() {
        IndustryAdmission.at(5800, 5200, () -> {
            var server = TestServer.host().server();
            var level = server.overworld();
            // The village starts at its chunk's middle, its bell in the middle room.
            BlockPos bell = new BlockPos(5800, 70, 5208);
            try {
                TestServer.run("structure minecraft:village_plains 5800 70 5200");
                String key = CivicRuntime.townKey(level, bell);
                for (int i = 0; i < 10 && ColonyState.get(server).town(key) == null; i++) TestServer.run("tick 20");
                ColonyTown town = ColonyState.get(server).town(key);
                assertNotNull(town);
                assertEquals(1L, town.numbers.get("faction/enrolled_new"));
            } finally {
                TestServer.run("fill minecraft:air 5791 69 5199 5809 75 5217");
                var village = level.registryAccess().lookupOrThrow(Registries.STRUCTURE).getValue(Identifier.withDefaultNamespace("village_plains"));
                level.getChunk(5800 >> 4, 5200 >> 4).getAllStarts().remove(village);
            }
        });
    }
}
