/*
 * Checks the copper golem chest memory: opened chests are remembered and re-seeded into the brain
 * on load (missing chests pruned), a carried single item opens a transport receipt that the empty
 * hand deposit completes, and the bounded memory evicts the oldest chest.
 */
package dev.braritec.rpg.copper;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dev.braritec.rpg.TestServer;
import java.util.List;
import java.util.Set;
import net.minecraft.core.BlockPos;
import net.minecraft.core.GlobalPos;
import net.minecraft.world.entity.ai.memory.MemoryModuleType;
import net.minecraft.world.entity.EntitySpawnReason;
import net.minecraft.world.entity.EntityTypes;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import org.junit.jupiter.api.Test;

class CopperGolemMemoryServiceTest {
    @Test
    void rememberedChestsAreRestoredIntoTheBrainAndMissingOnesPruned() {
        var level = TestServer.host().server().overworld();
        // The three positions lie two blocks apart on one row. The blocks placed below put chests
        // at chest and gone and plain stone at stone, so each remember call sees a different
        // block.
        BlockPos chest = new BlockPos(1060, 64, 1060), gone = new BlockPos(1062, 64, 1060), stone = new BlockPos(1064, 64, 1060);
        // The golem is created but not yet added to the level. The remember calls below therefore
        // write to the attachment of an entity that is still outside the world.
        var golem = EntityTypes.COPPER_GOLEM.create(level, EntitySpawnReason.SPAWN_ITEM_USE);
        try {
            level.setBlock(chest, Blocks.CHEST.defaultBlockState(), Block.UPDATE_ALL);
            level.setBlock(gone, Blocks.CHEST.defaultBlockState(), Block.UPDATE_ALL);
            level.setBlock(stone, Blocks.STONE.defaultBlockState(), Block.UPDATE_ALL);
            CopperGolemMemoryService.remember(golem, chest);
            CopperGolemMemoryService.remember(golem, gone);
            CopperGolemMemoryService.remember(golem, stone);
            // The test expects two entries after three remember calls, so remembering the stone
            // position must add nothing.
            assertEquals(2, golem.getAttached(CopperGolemMemoryAttachments.CHESTS).entries().size());
            // The chest at gone is removed only after it was remembered, so its entry is still
            // stored when the golem joins the level.
            level.setBlock(gone, Blocks.AIR.defaultBlockState(), Block.UPDATE_ALL);
            // Adding the golem to the level is the step the next two assertions depend on. After
            // it, the entry for the missing chest is gone and the surviving chest is in the brain.
            level.addFreshEntity(golem);
            assertEquals(List.of(chest), golem.getAttached(CopperGolemMemoryAttachments.CHESTS).entries().stream().map(CopperChestEntry::pos).toList());
            // VISITED_BLOCK_POSITIONS holds GlobalPos values, so the expected set pairs the
            // overworld dimension key with the one chest still standing.
            assertEquals(Set.of(GlobalPos.of(level.dimension(), chest)), golem.getBrain().getMemory(MemoryModuleType.VISITED_BLOCK_POSITIONS).orElseThrow());
        } finally {
            golem.discard();
            // The blocks are cleared even if an assertion fails, so later tests see air at these
            // positions.
            for (BlockPos pos : List.of(chest, gone, stone)) level.setBlock(pos, Blocks.AIR.defaultBlockState(), Block.UPDATE_ALL);
        }
    }

    @Test
    void singleItemPickupOpensReceiptThatAnEmptyHandDepositCompletes() {
        var golem = EntityTypes.COPPER_GOLEM.create(TestServer.host().server().overworld(), EntitySpawnReason.SPAWN_ITEM_USE);
        BlockPos source = new BlockPos(1066, 64, 1060);
        // A stack of two apples is recorded first, and the null check that follows shows it opens
        // no receipt.
        CopperGolemMemoryService.recordPickup(golem, source, new ItemStack(Items.APPLE, 2));
        assertTrue(golem.getAttached(CopperGolemMemoryAttachments.TRANSPORT) == null);
        // The same source with a one-apple stack does open a receipt, and the receipt's source is
        // that position.
        CopperGolemMemoryService.recordPickup(golem, source, new ItemStack(Items.APPLE));
        assertEquals(source, golem.getAttached(CopperGolemMemoryAttachments.TRANSPORT).source().orElseThrow());
        // The target is four blocks east of the source, and this test sets up no beacon claim.
        assertTrue(CopperGolemMemoryService.allowsDeposit(golem, source.east(4)));
        // recordDeposit completes the open receipt: the source is cleared and completedTransfers
        // becomes 1.
        CopperGolemMemoryService.recordDeposit(golem);
        var done = golem.getAttached(CopperGolemMemoryAttachments.TRANSPORT);
        assertFalse(done.source().isPresent());
        assertEquals(1L, done.completedTransfers());
    }

    @Test
    void fullMemoryEvictsTheOldestChestAndRetainClampsTheCursor() {
        var memory = CopperGolemChestMemory.empty();
        // This fills the memory to exactly MAX_CHESTS entries, with x from 1000 upward and
        // ascending times 100 + i. The entry at x = 1000 (time 100) is therefore the oldest.
        for (int i = 0; i < CopperGolemChestMemory.MAX_CHESTS; i++) memory = memory.remember(new BlockPos(1000 + i, 64, 1100), 100 + i);
        // One more chest at time 500 overflows the memory. The size stays at MAX_CHESTS and the
        // entry at x = 1000 is the one dropped.
        memory = memory.remember(new BlockPos(1199, 64, 1100), 500);
        assertEquals(CopperGolemChestMemory.MAX_CHESTS, memory.entries().size());
        assertFalse(memory.entries().stream().anyMatch(e -> e.pos().getX() == 1000));
        var small = CopperGolemChestMemory.empty();
        // Five chests at x 1000 to 1004 are remembered with times 0 to 4.
        for (int i = 0; i < 5; i++) small = small.remember(new BlockPos(1000 + i, 64, 1101), i);
        // Remembering x = 1003 again at time 9 re-stores a known position. The test then pins the
        // cursor at 4.
        small = small.remember(new BlockPos(1003, 64, 1101), 9);
        assertEquals(4, small.cursor());
        // retain keeps only x 1001 and 1002 and clamps the cursor from 4 to 1. entriesFromCursor
        // then begins at 1002, the second kept entry.
        var kept = small.retain(List.of(new BlockPos(1001, 64, 1101), new BlockPos(1002, 64, 1101)));
        assertEquals(1, kept.cursor());
        assertEquals(new BlockPos(1002, 64, 1101), kept.entriesFromCursor().getFirst().pos());
    }
}
