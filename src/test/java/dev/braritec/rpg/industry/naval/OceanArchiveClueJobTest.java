/*
 * Checks the ocean archive's spyglass clues at a shipwreck (OceanArchiveService.observe through the use of a
 * spyglass on a block, a compass in the off hand): the host's structure verb builds a shipwreck (its shell of
 * planks with a chest in the middle room), and the spyglass on its chest and on its wall records the
 * wreck's feature and structural clues.
 */
package dev.braritec.rpg.industry.naval;

import static org.junit.jupiter.api.Assertions.assertTrue;

import dev.braritec.rpg.TestServer;
import dev.braritec.rpg.industry.IndustryAdmission;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.Identifier;
import org.junit.jupiter.api.Test;

class OceanArchiveClueJobTest {
    @Test
    void aSpyglassOnAGeneratedShipwreckRecordsItsClues() {
        var server = TestServer.host().server();
        var player = TestServer.host().player();
        OceanArchiveState.Record before = OceanArchiveState.get(server).record(player.getUUID());
        // The wreck starts at its chunk's middle (6008, 5208): three by three rooms of 7, the chest in the middle room.
        IndustryAdmission.at(6010, 5206, () -> {
            try {
                TestServer.run("structure minecraft:shipwreck 6000 70 5200");
                TestServer.run("hold minecraft:compass");
                TestServer.run("swap");
                TestServer.run("hold minecraft:spyglass");
                String chest = TestServer.run("use 6008 70 5208");
                String wall = TestServer.run("use 6011 71 5206");
                assertTrue(chest.contains("chat: oceanarchive.braritec_rpg.observed"), chest);
                assertTrue(wall.contains("chat: oceanarchive.braritec_rpg.observed"), wall);
                // Both clues of one wreck: its feature (bit 2) and its structure (bit 1).
                assertTrue(OceanArchiveService.record(player).sites().stream().anyMatch(site -> site.kind() == 0 && site.clues() == 3));
            } finally {
                OceanArchiveState.get(server).put(player.getUUID(), before);
                TestServer.run("fill minecraft:air 5999 69 5199 6017 75 5217");
                var wreck = server.overworld().registryAccess().lookupOrThrow(Registries.STRUCTURE).getValue(Identifier.withDefaultNamespace("shipwreck"));
                server.overworld().getChunk(6000 >> 4, 5200 >> 4).getAllStarts().remove(wreck);
            }
        });
    }
}
