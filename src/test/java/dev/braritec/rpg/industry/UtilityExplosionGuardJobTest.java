/*
 * Checks the positions UtilityExplosionGuardMixin keeps out of explosions (UtilityWorldOps.guard): the
 * pot and blocks of a pending journaled world change in the same dimension are guarded, nothing else is.
 */
package dev.braritec.rpg.industry;

import dev.braritec.rpg.TestServer;
import dev.braritec.rpg.industry.utility.UtilityLedger;
import dev.braritec.rpg.industry.utility.UtilityWorldOps;
import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.world.level.Level;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

class UtilityExplosionGuardJobTest {

    @Test
    void pendingChangePositionsAreGuarded() {
        var server = TestServer.host().server();
        var ledger = UtilityLedger.get(server);
        CompoundTag saved = ledger.data.getCompoundOrEmpty("world_pending").copy();
        boolean had = ledger.data.contains("world_pending");
        BlockPos pot = new BlockPos(2410, 70, 4590), block = new BlockPos(2411, 70, 4590);
        CompoundTag tx = new CompoundTag();
        tx.putString("dimension", Level.OVERWORLD.identifier().toString());
        tx.putLong("pot", pot.asLong());
        ListTag blocks = new ListTag();
        CompoundTag entry = new CompoundTag();
        entry.putLong("pos", block.asLong());
        blocks.add(entry);
        tx.put("blocks", blocks);
        CompoundTag pending = saved.copy();
        pending.put("utility2400", tx);
        ledger.data.put("world_pending", pending);
        try {
            assertTrue(UtilityWorldOps.guard(server.overworld(), pot));
            assertTrue(UtilityWorldOps.guard(server.overworld(), block));
            assertFalse(UtilityWorldOps.guard(server.overworld(), block.east()));
            assertFalse(UtilityWorldOps.guard(server.getLevel(Level.NETHER), pot));
        } finally {
            if (had) ledger.data.put("world_pending", saved);
            else ledger.data.remove("world_pending");
        }
    }
}
