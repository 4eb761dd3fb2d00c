/*
 * Checks progressive help on the joined player: the join introduced SURVIVAL, using a mapped block
 * discovers its topic, the fletching table waits for attribute progress, milestones unlock and
 * master chapters through the rules, and long help text is cut into pages.
 */
package dev.braritec.rpg.help;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dev.braritec.rpg.TestServer;
import net.fabricmc.fabric.api.event.player.UseBlockCallback;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;
import org.junit.jupiter.api.Test;

class ProgressiveHelpServiceTest {
    @Test
    void joinIntroducedSurvival() {
        assertTrue(ProgressiveHelpAttachments.get(TestServer.host().player()).wasIntroduced(HelpTopic.SURVIVAL));
    }

    @Test
    void usingMappedBlocksDiscoversTheirTopic() {
        var player = TestServer.host().player();
        var level = TestServer.host().server().overworld();
        var before = ProgressiveHelpAttachments.get(player);
        BlockPos stand = new BlockPos(1020, 64, 1020), table = new BlockPos(1021, 64, 1020);
        try {
            ProgressiveHelpAttachments.update(player, ignored -> ProgressiveHelpData.initial());
            level.setBlock(stand, Blocks.BREWING_STAND.defaultBlockState(), Block.UPDATE_ALL);
            level.setBlock(table, Blocks.FLETCHING_TABLE.defaultBlockState(), Block.UPDATE_ALL);
            UseBlockCallback.EVENT.invoker().interact(player, level, InteractionHand.MAIN_HAND, new BlockHitResult(Vec3.atCenterOf(stand), Direction.UP, stand, false));
            UseBlockCallback.EVENT.invoker().interact(player, level, InteractionHand.MAIN_HAND, new BlockHitResult(Vec3.atCenterOf(table), Direction.UP, table, false));
            var after = ProgressiveHelpAttachments.get(player);
            assertTrue(after.isUnlocked(HelpTopic.ALCHEMY));
            assertFalse(after.wasIntroduced(HelpTopic.ALCHEMY));
            assertFalse(after.isUnlocked(HelpTopic.ATTRIBUTES));
        } finally {
            level.setBlock(stand, Blocks.AIR.defaultBlockState(), Block.UPDATE_ALL);
            level.setBlock(table, Blocks.AIR.defaultBlockState(), Block.UPDATE_ALL);
            ProgressiveHelpAttachments.update(player, ignored -> before);
        }
    }

    @Test
    void milestonesDiscoverThenMasterChapters() {
        HelpProgress start = HelpProgress.initial();
        assertEquals(HelpChapterState.LOCKED, start.state(HelpTopic.ATTRIBUTES));
        HelpProgress available = ProgressiveHelpRules.record(start, HelpMilestone.ATTRIBUTE_POINT_AVAILABLE);
        assertEquals(HelpChapterState.DISCOVERED, available.state(HelpTopic.ATTRIBUTES));
        assertEquals(HelpChapterState.MASTERED, ProgressiveHelpRules.record(available, HelpMilestone.ATTRIBUTE_POINT_SPENT).state(HelpTopic.ATTRIBUTES));
        assertTrue(ProgressiveHelpRules.visibleTopics(available).contains(HelpTopic.SURVIVAL));
    }

    @Test
    void longHelpTextIsCutIntoPagesAtLineBreaks() {
        String text = "a".repeat(900) + "\n" + "b".repeat(900);
        var pages = HelpLibrary.pages(text);
        assertEquals(2, pages.size());
        assertEquals("a".repeat(900), pages.get(0));
        assertEquals(3, HelpLibrary.pages("c".repeat(2300)).size());
        assertEquals(80, HelpLibrary.boundedQuery("x\u0001".repeat(100)).length());
    }
}
