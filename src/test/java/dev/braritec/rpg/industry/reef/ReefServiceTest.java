/*
 * Checks the reef journal (ReefService.journal): the collection count and the four habitats,
 * unknown until surveyed; and a brush on prismarine (ReefService.use), which surveys the reef.
 */
package dev.braritec.rpg.industry.reef;

import net.minecraft.world.level.block.Block;
import standin.host.Printed;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dev.braritec.rpg.TestServer;
import dev.braritec.rpg.industry.IndustryAdmission;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;
import org.junit.jupiter.api.Test;

class ReefServiceTest {
    /* Every habitat is listed as unknown for a player without surveys. */
    @Test
    void journal() {
        String text = Printed.text(ReefService.journal(TestServer.host().player()));
        assertTrue(text.startsWith("reef.braritec_rpg.collection[0, 0, 0]\n"), text);
        for (int i = 0; i < 4; i++) assertTrue(text.contains("reef.braritec_rpg.habitat." + i + ": reef.braritec_rpg.unknown"), text);
        assertTrue(text.endsWith("reef.braritec_rpg.collection_note"), text);
    }

    /* A dry reef root reports that it needs water; other tools are passed on. */
    @Test
    void brushSurveysDryReef() {
        IndustryAdmission.at(2160, 2100, () -> {
            BlockPos root = new BlockPos(2162, 70, 2100);
            TestServer.host().server().overworld().setBlock(root, Blocks.PRISMARINE.defaultBlockState(), Block.UPDATE_ALL);
            BlockHitResult hit = new BlockHitResult(Vec3.atCenterOf(root), Direction.UP, root, false);
            assertEquals(InteractionResult.SUCCESS, ReefService.use(TestServer.host().player(), new ItemStack(Items.BRUSH), InteractionHand.MAIN_HAND, hit));
            assertTrue(TestServer.run("tick 1").contains("chat: reef.braritec_rpg.survey[0, 0, 0, 0, 0, 0, 0, reef.braritec_rpg.need.water]"));
            assertNull(ReefService.use(TestServer.host().player(), new ItemStack(Items.STICK), InteractionHand.MAIN_HAND, hit));
        });
    }
}
