/*
 * Checks that using the archive table validates its structure step by step and reports the first
 * missing part on the action bar, both when opening and when binding a tuning fork.
 */
package dev.braritec.rpg.archive;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dev.braritec.rpg.TestServer;
import net.fabricmc.fabric.api.event.player.UseBlockCallback;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.component.DataComponents;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;
import org.junit.jupiter.api.Test;

class ResonanceArchiveServiceTest {
    /**
     * Fires the use callback on the table's top face and requires SUCCESS even when the structure
     * is incomplete; the action bar answer appears only in the next tick's output, which is
     * returned.
     */
    private static String use(BlockPos table) {
        var player = TestServer.host().player();
        assertEquals(InteractionResult.SUCCESS, UseBlockCallback.EVENT.invoker().interact(player, player.level(),
                InteractionHand.MAIN_HAND, new BlockHitResult(Vec3.atCenterOf(table), Direction.UP, table, false)));
        return TestServer.run("tick 1");
    }

    @Test
    void tableReportsTheFirstMissingStructurePart() {
        var player = TestServer.host().player();
        var level = TestServer.host().server().overworld();
        // The table stands alone at (1080, 70, 1080), with nothing under it.
        BlockPos table = new BlockPos(1080, 70, 1080);
        ItemStack fork = new ItemStack(ResonanceArchiveContent.COPPER_TUNING_FORK);
        try {
            level.setBlock(table, ResonanceArchiveContent.ARCHIVE_TABLE.defaultBlockState(), Block.UPDATE_ALL);
            // The first check to fail is the missing beacon below.
            assertTrue(use(table).contains("actionbar: archive.braritec_rpg.status.beacon_below"));
            level.setBlock(table.below(), Blocks.BEACON.defaultBlockState(), Block.UPDATE_ALL);
            // With an unpowered beacon the report moves past the first check; this beacon is
            // neither active nor level four, so either of those messages is accepted.
            String answer = use(table);
            assertTrue(answer.contains("archive.braritec_rpg.status.beacon_active") || answer.contains("archive.braritec_rpg.status.beacon_level_four"), answer);
            player.setItemInHand(InteractionHand.MAIN_HAND, fork);
            // With the structure incomplete, using the table with the fork binds nothing: no bound
            // message and no custom data on the fork.
            assertFalse(use(table).contains("fork.bound"));
            assertFalse(fork.has(DataComponents.CUSTOM_DATA));
        } finally {
            // The table and beacon are cleared and the fork removed so later tests don't find
            // them.
            player.getInventory().clearContent();
            level.setBlock(table, Blocks.AIR.defaultBlockState(), Block.UPDATE_ALL);
            level.setBlock(table.below(), Blocks.AIR.defaultBlockState(), Block.UPDATE_ALL);
        }
    }
}
