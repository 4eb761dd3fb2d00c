/*
 * Checks that the "challenge_generators" pass starts a registered challenge core when an admitted
 * player stands near it: the player becomes a participant, the first wave of mobs spawns and is
 * tracked, and the room of the wave is announced.
 */
package dev.braritec.rpg.challenge;

import dev.braritec.rpg.TestServer;
import dev.braritec.rpg.endgame.EndContent;
import dev.braritec.rpg.industry.IndustryAdmission;
import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import org.junit.jupiter.api.Test;

import java.util.List;
import java.util.UUID;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

class ChallengeActivationTest {

    @Test
    void nearbyPlayersStartTheFirstWave() {
        // The player is admitted at (1500, 3450), three blocks west of the core along x, so they
        // are near it when the generator pass runs.
        IndustryAdmission.at(1500, 3450, () -> {
            var level = TestServer.host().server().overworld();
            var player = TestServer.host().player();
            var state = ChallengeGeneratorState.get(level.getServer());
            BlockPos core = new BlockPos(1503, 70, 3450);
            // A real generator block is placed at the core before the position is registered.
            level.setBlock(core, EndContent.generator().defaultBlockState(), Block.UPDATE_ALL);
            // mobs starts empty so that the finally block can run even when an assertion fails
            // before any wave spawns.
            List<UUID> mobs = List.of();
            try {
                // register returns true for a new entry, and the new entry stays inactive until
                // ticks pass.
                assertTrue(state.register("minecraft:overworld", core, "minecraft:test_ruin_1500"));
                assertFalse(state.at("minecraft:overworld", core).active());
                // Forty ticks are run so that the generator pass can see the player near the core
                // and start the wave.
                String out = TestServer.run("tick 40");
                ChallengeGenerator generator = state.at("minecraft:overworld", core);
                mobs = generator.activeMobs();
                assertTrue(generator.active());
                assertEquals(List.of(player.getUUID()), generator.participants());
                assertEquals(1, generator.currentWave());
                assertFalse(mobs.isEmpty());
                // Each tracked mob UUID must resolve to an entity that is live in the level, not
                // just be recorded.
                assertTrue(mobs.stream().allMatch(id -> level.getEntity(id) != null));
                // Only the prefix up to the total wave count is matched, so the room type and risk
                // that follow may be anything.
                assertTrue(out.contains("actionbar: challenge.braritec_rpg.room[1, " + generator.totalWaves()));
            } finally {
                // Cleanup discards each tracked mob still present, removes the block and the state
                // entry, and restores the player's health so later tests sharing the host start
                // unharmed.
                mobs.forEach(id -> { if (level.getEntity(id) != null) level.getEntity(id).discard(); });
                level.setBlock(core, Blocks.AIR.defaultBlockState(), Block.UPDATE_ALL);
                // The null check covers a failure at register, which leaves no entry to remove.
                if (state.at("minecraft:overworld", core) != null) state.remove(state.at("minecraft:overworld", core));
                player.setHealth(player.getMaxHealth());
            }
        });
    }
}
