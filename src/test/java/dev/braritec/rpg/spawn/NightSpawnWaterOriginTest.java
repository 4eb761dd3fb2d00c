/*
 * Checks the night spawn randomizer's fluid rule on ALLOW_LOAD: a zombie standing in water is
 * refused as non-terrestrial and loads untouched, while a drowned in water passes that rule.
 */
package dev.braritec.rpg.spawn;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dev.braritec.rpg.TestServer;
import net.fabricmc.fabric.api.event.lifecycle.v1.ServerEntityEvents;
import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.EntitySpawnReason;
import net.minecraft.world.entity.EntityTypes;
import net.minecraft.world.entity.monster.zombie.Zombie;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import org.junit.jupiter.api.Test;

/**
 * Every test on this shared server leaves counters running, so the test compares the counter
 * before and after its own call instead of expecting absolute values.
 */
class NightSpawnWaterOriginTest {
    private static long count(SpawnDirectorMetrics.Outcome outcome) {
        // Reads one outcome's cumulative total from a metrics snapshot.
        return SpawnDirectorMetrics.snapshot(0).count(outcome);
    }

    @Test
    void zombieInWaterIsRefusedDrownedIsNot() {
        var level = TestServer.host().server().overworld();
        BlockPos pos = new BlockPos(2820, 70, 4820);
        // A water source at the spawn spot puts the zombie's feet in fluid, which is what the
        // non-terrestrial check looks at.
        level.setBlock(pos, Blocks.WATER.defaultBlockState(), Block.UPDATE_ALL);
        try {
            Zombie zombie = new Zombie(EntityTypes.ZOMBIE, level);
            zombie.setPos(2820.5, 70, 4820.5);
            long refused = count(SpawnDirectorMetrics.Outcome.WORLD_REJECT_NON_TERRESTRIAL);
            // A randomizer refusal returns true: the vanilla zombie still loads, just without a
            // plan.
            assertTrue(ServerEntityEvents.ALLOW_LOAD.invoker().allowLoad(zombie, level, EntitySpawnReason.NATURAL, false));
            assertEquals(refused + 1, count(SpawnDirectorMetrics.Outcome.WORLD_REJECT_NON_TERRESTRIAL));
            assertNull(zombie.getAttached(SpawnDirectorAttachments.PLAN));
            var drowned = EntityTypes.DROWNED.create(level, EntitySpawnReason.NATURAL);
            drowned.setPos(2820.5, 70, 4820.5);
            // The drowned's result isn't asserted, since it may be planned or vetoed; only the
            // unchanged refusal count matters.
            ServerEntityEvents.ALLOW_LOAD.invoker().allowLoad(drowned, level, EntitySpawnReason.NATURAL, false);
            assertEquals(refused + 1, count(SpawnDirectorMetrics.Outcome.WORLD_REJECT_NON_TERRESTRIAL));
        } finally {
            // One tick drains anything the drowned's veto may have queued, so a replacement
            // spawned here is caught by the cleanup below.
            TestServer.run("tick 1");
            // Cleanup is keyed on block x 2820, which catches both test mobs and any replacement.
            level.getAllEntities().forEach(entity -> { if (entity.blockPosition().getX() == 2820) entity.discard(); });
            level.setBlock(pos, Blocks.AIR.defaultBlockState(), Block.UPDATE_ALL);
        }
    }
}
