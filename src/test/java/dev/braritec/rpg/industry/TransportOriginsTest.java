/*
 * Checks the copper golem transport boundary (TransportOrigins.remember/allows/clear): a move is
 * allowed only from a remembered origin in the same dimension.
 */
package dev.braritec.rpg.industry;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.UUID;

import dev.braritec.rpg.TestServer;
import net.minecraft.core.BlockPos;
import net.minecraft.core.GlobalPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.Level;
import org.junit.jupiter.api.Test;

class TransportOriginsTest {
    /* Unknown mobs, other dimensions and cleared origins are refused. */
    @Test
    void allowsOnlyFromRememberedOrigin() {
        ServerLevel level = TestServer.host().server().overworld();
        TransportOrigins origins = TransportOrigins.get(level);
        UUID golem = UUID.randomUUID();
        BlockPos target = new BlockPos(7001, 70, 7000);
        assertFalse(origins.allows(level, golem, target));
        origins.remember(golem, GlobalPos.of(Level.OVERWORLD, new BlockPos(7000, 70, 7000)));
        assertTrue(origins.allows(level, golem, target));
        assertFalse(origins.allows(TestServer.host().server().getLevel(Level.NETHER), golem, target));
        origins.clear(golem);
        assertFalse(origins.allows(level, golem, target));
    }
}
