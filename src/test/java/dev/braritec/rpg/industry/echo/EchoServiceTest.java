/*
 * Checks acoustic investigation outside the field (EchoService.block/journal): a spyglass on a sculk
 * catalyst away from the deep dark records no clue and is passed on, and the journal still counts
 * no clues, traces or solved cases.
 */
package dev.braritec.rpg.industry.echo;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;

import dev.braritec.rpg.TestServer;
import dev.braritec.rpg.industry.IndustryAdmission;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;
import org.junit.jupiter.api.Test;

class EchoServiceTest {
    private static BlockHitResult hit(BlockPos pos) {
        return new BlockHitResult(Vec3.atCenterOf(pos), Direction.UP, pos, false);
    }

    @Test
    /* A catalyst on a plains floor: no clue, journal still at zero. */
    void nothingRecordedOutsideField() {
        IndustryAdmission.at(1895, 3805, () -> {
            ServerPlayer player = TestServer.host().player();
            var level = TestServer.host().server().overworld();
            BlockPos catalyst = new BlockPos(1896, 70, 3805);
            level.setBlock(catalyst, Blocks.SCULK_CATALYST.defaultBlockState(), 3);
            assertNull(EchoService.block(player, new ItemStack(Items.SPYGLASS), InteractionHand.MAIN_HAND, hit(catalyst)));
            assertFalse(TestServer.run("tick 1").contains("echo.braritec_rpg"));
            assertEquals("echo.braritec_rpg.journal[0, 0, 0]\necho.braritec_rpg.journal_field", EchoService.journal(player).getString());
        });
    }
}
