/*
 * Checks the positions UtilityExplosionGuardMixin keeps out of ServerExplosion.interactWithBlocks, reached
 * as an explosion goes off (ServerExplosion.explode): the pot and block of a pending journaled world
 * change survive the blast, the block next to them is destroyed.
 */
package dev.braritec.rpg.industry;

import dev.braritec.rpg.TestServer;
import dev.braritec.rpg.industry.utility.UtilityLedger;
import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.world.level.Explosion;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.ServerExplosion;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.phys.Vec3;
import org.junit.jupiter.api.Test;

import java.util.List;

import static org.junit.jupiter.api.Assertions.assertTrue;

class UtilityExplosionGuardJobTest {

    @Test
    void pendingChangePositionsAreGuarded() {
        var server = TestServer.host().server();
        var ledger = UtilityLedger.get(server);
        // The current world_pending tag is copied, or an empty tag if there is none. Together with
        // had, this lets finally put back exactly what was there before the test.
        CompoundTag saved = ledger.data.getCompoundOrEmpty("world_pending").copy();
        boolean had = ledger.data.contains("world_pending");
        BlockPos pot = new BlockPos(2410, 70, 4590), block = new BlockPos(2411, 70, 4590);
        // The fake pending change holds three fields: its dimension id, the pot position as a
        // packed long, and a blocks list of entries, each with a packed pos.
        CompoundTag tx = new CompoundTag();
        tx.putString("dimension", Level.OVERWORLD.identifier().toString());
        tx.putLong("pot", pot.asLong());
        ListTag blocks = new ListTag();
        CompoundTag entry = new CompoundTag();
        entry.putLong("pos", block.asLong());
        blocks.add(entry);
        tx.put("blocks", blocks);
        // The fake entry is added to a copy of the saved tag, so any real pending changes remain
        // alongside the utility2400 key.
        CompoundTag pending = saved.copy();
        pending.put("utility2400", tx);
        ledger.data.put("world_pending", pending);
        var level = server.overworld();
        // Azalea is placed at all three positions. block.east() is not named in the ledger, so it
        // serves as the unguarded control.
        for (BlockPos pos : List.of(pot, block, block.east())) level.setBlock(pos, Blocks.AZALEA.defaultBlockState(), Block.UPDATE_ALL);
        try {
            // The explosion is centred on the guarded block with radius 1.5, no fire and DESTROY
            // interaction, so unguarded blocks within reach are removed.
            new ServerExplosion(level, null, level.damageSources().generic(), null, Vec3.atCenterOf(block), 1.5F, false,
                    Explosion.BlockInteraction.DESTROY).explode();
            assertTrue(level.getBlockState(pot).is(Blocks.AZALEA));
            assertTrue(level.getBlockState(block).is(Blocks.AZALEA));
            // The control turning to air shows that the blast did reach this area, so the two
            // surviving blocks were spared by the guard rather than by distance.
            assertTrue(level.getBlockState(block.east()).isAir());
        } finally {
            for (BlockPos pos : List.of(pot, block, block.east())) level.setBlock(pos, Blocks.AIR.defaultBlockState(), Block.UPDATE_ALL);
            if (had) ledger.data.put("world_pending", saved);
            else ledger.data.remove("world_pending");
        }
    }
}
