/*
 * Checks that a siege hit's crack stage, published for a damaged structure block, reaches the
 * players near it as the block's crack (Level.destroyBlockProgress), and that clearing it sends
 * the cleared stage.
 */
package dev.braritec.rpg.territory;

import static org.junit.jupiter.api.Assertions.assertTrue;

import dev.braritec.rpg.TestServer;
import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import org.junit.jupiter.api.Test;

class SiegeCrackVisualTest {
    @Test
    void aSiegeCrackReachesThePlayerNearTheBlock() {
        ServerLevel level = TestServer.host().player().level();
        BlockPos pos = TestServer.host().player().blockPosition().offset(3, 0, 0);
        String dimension = BeaconClaimService.dimension(level);
        SiegeDamageVisualService.publish(level, dimension, pos, 3, 6);
        String hit = TestServer.run("tick 1");
        SiegeDamageVisualService.clear(level, dimension, pos);
        String cleared = TestServer.run("tick 1");
        assertTrue(hit.contains("block crack: " + pos.toShortString() + " stage "), hit);
        assertTrue(cleared.contains("block crack: " + pos.toShortString() + " stage -1"), cleared);
    }
}
