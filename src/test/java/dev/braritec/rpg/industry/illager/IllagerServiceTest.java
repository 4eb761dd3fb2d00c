/*
 * Checks the illager quest desk (IllagerService.block/journal): only a sneaking player's book on a
 * lectern opens the quest screen, and the fresh journal shows no documents, no route, pending.
 */
package dev.braritec.rpg.industry.illager;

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
import net.minecraft.world.entity.Entity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;
import org.junit.jupiter.api.Test;

class IllagerServiceTest {
    @Test
    /* Standing: passed on; sneaking with a book: the quest screen; sneaking on stone: passed on. */
    void sneakBookOnLecternOpensQuest() {
        IndustryAdmission.at(1885, 3805, () -> {
            ServerPlayer player = TestServer.host().player();
            BlockPos lectern = new BlockPos(1886, 70, 3805);
            TestServer.host().server().overworld().setBlock(lectern, Blocks.LECTERN.defaultBlockState(), Block.UPDATE_ALL);
            BlockHitResult hit = new BlockHitResult(Vec3.atCenterOf(lectern), Direction.UP, lectern, false);
            assertNull(IllagerService.block(player, new ItemStack(Items.BOOK), InteractionHand.MAIN_HAND, hit));
            TestServer.sneak(player, true);
            try {
                assertNull(IllagerService.block(player, new ItemStack(Items.BOOK), InteractionHand.MAIN_HAND,
                        new BlockHitResult(Vec3.atCenterOf(lectern), Direction.UP, lectern.below(), false)));
                assertEquals(InteractionResult.SUCCESS, IllagerService.block(player, new ItemStack(Items.BOOK), InteractionHand.MAIN_HAND, hit));
            } finally {
                TestServer.sneak(player, false);
            }
            assertTrue(TestServer.run("tick 1").contains("menu: illager.braritec_rpg.title"));
        });
    }

    @Test
    /* No documents, no route, pending, and the hint to document the sites. */
    void freshJournal() {
        assertEquals("illager.braritec_rpg.journal.heading\n"
                + "illager.braritec_rpg.journal.status[0, illager.braritec_rpg.route.none, illager.braritec_rpg.pending]\n"
                + "illager.braritec_rpg.journal.documents",
                Printed.text(IllagerService.journal(TestServer.host().player())));
    }
}
