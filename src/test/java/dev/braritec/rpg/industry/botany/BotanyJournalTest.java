/*
 * Checks the botany journal (BotanyJournal.document) and the crop inspection (CultivationService.use):
 * carrying an ancient species counts it as found but not grown, and a brush on a lone crop reports
 * it unpaired with the climate line.
 */
package dev.braritec.rpg.industry.botany;

import net.minecraft.world.level.block.Block;
import standin.host.Printed;
import static org.junit.jupiter.api.Assertions.assertEquals;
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

class BotanyJournalTest {
    @Test
    /* Holding all eight species: all are found, the grown count is unchanged. */
    void carriedSpeciesCountsAsFound() {
        IndustryAdmission.at(1945, 3805, () -> {
            ServerPlayer player = TestServer.host().player();
            int grown = BotanyState.get(TestServer.host().server()).entry(player.getUUID()).count();
            for (AncientBotany.Species species : AncientBotany.ALL) player.getInventory().add(new ItemStack(species.item()));
            assertTrue(Printed.text(BotanyJournal.document(player)).startsWith("botany.braritec_rpg.progress[8, 8, " + grown + "]"));
        });
    }

    @Test
    /* Lone wheat: "unpaired" with its climate line. */
    void brushInspectsCrop() {
        IndustryAdmission.at(1955, 3805, () -> {
            ServerPlayer player = TestServer.host().player();
            BlockPos crop = new BlockPos(1956, 70, 3805);
            TestServer.host().server().overworld().setBlock(crop, Blocks.WHEAT.defaultBlockState(), Block.UPDATE_ALL);
            assertEquals(InteractionResult.SUCCESS, CultivationService.use(player, new ItemStack(Items.BRUSH), InteractionHand.MAIN_HAND,
                    new BlockHitResult(Vec3.atCenterOf(crop), Direction.UP, crop, false)));
            String out = TestServer.run("tick 1");
            assertTrue(out.contains("cultivation.braritec_rpg.unpaired, 0]"));
            assertTrue(out.contains("chat: sky.braritec_rpg.climate["));
        });
    }
}
