/*
 * Checks the wildlife journal (WildlifeStudy.journal): the observed count and one line per
 * species, unobserved for a new player; and a brush on the chiseled stone brick desk
 * (WildlifeStudy.use), which shows the journal within reach.
 */
package dev.braritec.rpg.industry.wildlife;

import net.minecraft.world.level.block.Block;
import standin.host.Printed;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dev.braritec.rpg.TestServer;
import dev.braritec.rpg.industry.IndustryAdmission;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;
import org.junit.jupiter.api.Test;

class WildlifeStudyTest {
    /* Five species lines, all unobserved, between the title and the historical note. */
    @Test
    void journal() {
        String unobserved = "purpose.braritec_rpg.collections.unobserved\n";
        assertEquals("wildlife.braritec_rpg.title\nwildlife.braritec_rpg.progress[0]\n\n" + unobserved.repeat(5) + "wildlife.braritec_rpg.historical",
            Printed.text(WildlifeStudy.journal(TestServer.host().player())));
    }

    /* Brushing the desk sends the journal and controls; from too far it fails; a plain block passes. */
    @Test
    void brushOnDeskShowsJournal() {
        IndustryAdmission.at(2110, 2100, () -> {
            ServerPlayer p = TestServer.host().player();
            BlockPos desk = new BlockPos(2112, 70, 2100);
            TestServer.host().server().overworld().setBlock(desk, Blocks.CHISELED_STONE_BRICKS.defaultBlockState(), Block.UPDATE_ALL);
            ItemStack brush = new ItemStack(Items.BRUSH);
            assertEquals(InteractionResult.SUCCESS, WildlifeStudy.use(p, brush, InteractionHand.MAIN_HAND, new BlockHitResult(Vec3.atCenterOf(desk), Direction.UP, desk, false)));
            String out = TestServer.run("tick 1");
            assertTrue(out.contains("chat: wildlife.braritec_rpg.title\nwildlife.braritec_rpg.progress[0]") && out.contains("chat: wildlife.braritec_rpg.controls"), out);
            BlockPos far = new BlockPos(2110, 70, 2091);
            TestServer.host().server().overworld().setBlock(far, Blocks.CHISELED_STONE_BRICKS.defaultBlockState(), Block.UPDATE_ALL);
            assertEquals(InteractionResult.FAIL, WildlifeStudy.use(p, brush, InteractionHand.MAIN_HAND, new BlockHitResult(Vec3.atCenterOf(far), Direction.UP, far, false)));
            assertNull(WildlifeStudy.use(p, brush, InteractionHand.MAIN_HAND, new BlockHitResult(Vec3.atCenterOf(desk.below()), Direction.UP, desk.below(), false)));
        });
    }
}
