/*
 * Checks the piglin embargo (PiglinRelations.harmed): harming a piglin outside the Nether changes
 * nothing, while in the Nether it starts a one-day embargo shown in the journal's limits line.
 */
package dev.braritec.rpg.industry.piglin;

import standin.host.Printed;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dev.braritec.rpg.TestServer;
import java.util.Set;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;
import org.junit.jupiter.api.Test;

class PiglinEmbargoTest {
    /* Overworld: limits [3, 0, 0]; Nether: embargo of 1200 seconds. */
    @Test
    void netherHarmStartsEmbargo() {
        ServerPlayer p = TestServer.host().player();
        PiglinRelationsState state = PiglinRelationsState.get(TestServer.host().server());
        PiglinRelationsState.Record before = state.record(p.getUUID());
        Vec3 start = p.position();
        ServerLevel overworld = TestServer.host().server().overworld();
        try {
            PiglinRelations.harmed(p);
            assertTrue(Printed.text(PiglinRelations.journal(p)).contains("piglins.braritec_rpg.limits[3, 0, 0]"));
            p.teleportTo(TestServer.host().server().getLevel(Level.NETHER), 2180.5, 70, 4090.5, Set.of(), 0, 0, false);
            PiglinRelations.harmed(p);
            assertTrue(Printed.text(PiglinRelations.journal(p)).contains("piglins.braritec_rpg.limits[3, 0, 1200]"));
        } finally {
            p.teleportTo(overworld, start.x, start.y, start.z, Set.of(), 0, 0, false);
            state.put(p.getUUID(), before);
            TestServer.run("tick 0");
        }
    }
}
