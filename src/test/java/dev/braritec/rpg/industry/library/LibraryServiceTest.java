/*
 * Checks the chiseled-bookshelf library on the ExcavationToolsMixin chain (LibraryService.use): a
 * compass picks a shelf as root, a sneaking book on the shelf opens the catalogue, and linking a
 * lectern with that compass is paid with a book (refused without one).
 */
package dev.braritec.rpg.industry.library;

import static org.junit.jupiter.api.Assertions.assertEquals;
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

class LibraryServiceTest {
    private static BlockHitResult hit(BlockPos pos) {
        return new BlockHitResult(Vec3.atCenterOf(pos), Direction.UP, pos, false);
    }

    @Test
    /* Compass on shelf: "selected"; sneaking book on shelf: the catalogue; compass on a lectern without a book to pay: FAIL asking for one. */
    void shelfRootCatalogueAndLink() {
        IndustryAdmission.at(1925, 3805, () -> {
            ServerPlayer player = TestServer.host().player();
            var level = TestServer.host().server().overworld();
            BlockPos shelf = new BlockPos(1926, 70, 3805);
            BlockPos lectern = new BlockPos(1924, 70, 3805);
            level.setBlock(shelf, Blocks.CHISELED_BOOKSHELF.defaultBlockState(), 3);
            level.setBlock(lectern, Blocks.LECTERN.defaultBlockState(), 3);
            ItemStack compass = new ItemStack(Items.COMPASS);
            assertEquals(InteractionResult.SUCCESS, LibraryService.use(player, compass, InteractionHand.MAIN_HAND, hit(shelf)));
            assertTrue(TestServer.run("tick 1").contains("library.braritec_rpg.selected[1926, 70, 3805]"));
            assertEquals(InteractionResult.FAIL, LibraryService.use(player, compass, InteractionHand.MAIN_HAND, hit(lectern)));
            assertTrue(TestServer.run("tick 1").contains("chat: library.braritec_rpg.need[1, item.minecraft.book]"));
            TestServer.sneak(player, true);
                assertEquals(InteractionResult.SUCCESS, LibraryService.use(player, new ItemStack(Items.BOOK), InteractionHand.MAIN_HAND, hit(shelf)));
            TestServer.sneak(player, false);
            assertTrue(TestServer.run("tick 1").contains("menu: library.braritec_rpg.catalogue"));
        });
    }
}
