/*
 * Checks the ocean archive trigger and menu (OceanArchiveService.block -> OceanArchiveMenu):
 * sneaking with a book and a compass in the off hand on a lectern opens the archive; its export
 * button refuses an empty archive and the plan button explains the plan; without the compass the
 * click is passed on.
 */
package dev.braritec.rpg.industry.naval;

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
import net.minecraft.world.inventory.ContainerInput;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;
import org.junit.jupiter.api.Test;

class OceanArchiveServiceTest {
    /* No compass: null; with it: menu; export (27) unfinished; plan (29) explained. */
    @Test
    void bookOnLecternOpensArchive() {
        IndustryAdmission.at(2100, 4050, () -> {
            ServerPlayer p = TestServer.host().player();
            BlockPos lectern = new BlockPos(2102, 70, 4050);
            TestServer.host().server().overworld().setBlock(lectern, Blocks.LECTERN.defaultBlockState(), Block.UPDATE_ALL);
            BlockHitResult hit = new BlockHitResult(Vec3.atCenterOf(lectern), Direction.UP, lectern, false);
            ItemStack book = new ItemStack(Items.BOOK);
            p.setItemInHand(InteractionHand.MAIN_HAND, book);
            TestServer.sneak(p, true);
            try {
                assertNull(OceanArchiveService.block(p, book, InteractionHand.MAIN_HAND, hit));
                p.setItemInHand(InteractionHand.OFF_HAND, new ItemStack(Items.COMPASS));
                assertEquals(InteractionResult.SUCCESS, OceanArchiveService.block(p, book, InteractionHand.MAIN_HAND, hit));
            } finally {
                TestServer.sneak(p, false);
            }
            assertTrue(TestServer.run("tick 1").contains("menu: oceanarchive.braritec_rpg.title"));
            p.containerMenu.clicked(27, 0, ContainerInput.PICKUP, p);
            p.containerMenu.clicked(29, 0, ContainerInput.PICKUP, p);
            String out = TestServer.run("tick 1");
            assertTrue(out.contains("oceanarchive.braritec_rpg.unfinished") && out.contains("oceanarchive.braritec_rpg.plan"), out);
        });
    }
}
