/*
 * Checks that a challenge generator made in a structure the host built runs a wave in its rooms:
 * the structure verb builds an ancient city's shell of rooms (StructureStart.placeInChunk), a
 * generator made where the player looks inside it starts its first wave for the player standing
 * there, and the wave's room is announced.
 */
package dev.braritec.rpg.challenge;

import dev.braritec.rpg.TestServer;
import dev.braritec.rpg.industry.IndustryAdmission;
import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.Identifier;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

class GeneratedStructureWaveTest {
    @Test
    void aGeneratorInABuiltStructureRunsAWaveInItsRooms() {
        IndustryAdmission.at(6008, 6008, () -> {
            var player = TestServer.host().player();
            var level = player.level();
            var state = ChallengeGeneratorState.get(level.getServer());
            BlockPos core = new BlockPos(6008, 70, 6008);
            try {
                TestServer.run("structure minecraft:ancient_city 6008 70 6008");
                player.setXRot(90);
                String made = TestServer.run("/generador crear confirmar");
                assertTrue(made.contains("Generador de desafío básico creado."), made);
                player.setXRot(0);
                String out = TestServer.run("tick 40");
                ChallengeGenerator generator = state.at("minecraft:overworld", core);
                assertNotNull(generator);
                assertEquals(1, generator.currentWave(), out);
                assertTrue(out.contains("actionbar: challenge.braritec_rpg.room[1, "), out);
            } finally {
                ChallengeGenerator generator = state.at("minecraft:overworld", core);
                if (generator != null) {
                    generator.activeMobs().forEach(id -> { if (level.getEntity(id) != null) level.getEntity(id).discard(); });
                    state.remove(generator);
                }
                player.setXRot(0);
                player.setHealth(player.getMaxHealth());
                TestServer.run("fill minecraft:air 5999 69 5999 6017 75 6017");
                var city = level.registryAccess().lookupOrThrow(Registries.STRUCTURE).getValue(Identifier.withDefaultNamespace("ancient_city"));
                level.getChunk(6008 >> 4, 6008 >> 4).getAllStarts().remove(city);
            }
        });
    }
}
