/*
 * Checks the chiseled-bookshelf library that ExcavationToolsMixin's chain (LibraryService.use) runs at
 * the head of ServerPlayerGameMode.useItemOn, the step of a right click on a block: a compass picks a
 * shelf as root, a sneaking book on the shelf opens the catalogue, and linking a lectern with that
 * compass is paid with a book (refused without one).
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
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;
import org.junit.jupiter.api.Test;

class LibraryServiceTest {
    private static BlockHitResult hit(BlockPos pos) {
        return new BlockHitResult(Vec3.atCenterOf(pos), Direction.UP, pos, false);
    }

    /** The player right-clicks the block holding the item, as the game runs it; the clicked chunk is loaded, as the chunks around a player are. */
    private static InteractionResult use(ServerPlayer player, ItemStack stack, InteractionHand hand, BlockPos pos) {
        player.level().getChunkAt(pos);
        player.setItemInHand(hand, stack);
        return player.gameMode.useItemOn(player, player.level(), stack, hand, hit(pos));
    }

    @Test
    /* Compass on shelf: "selected"; sneaking book on shelf: the catalogue; compass on a lectern without a book to pay: FAIL asking for one. */
    void shelfRootCatalogueAndLink() {
        IndustryAdmission.at(1925, 3805, () -> {
            ServerPlayer player = TestServer.host().player();
            var level = TestServer.host().server().overworld();
            BlockPos shelf = new BlockPos(1926, 70, 3805);
            BlockPos lectern = new BlockPos(1924, 70, 3805);
            level.setBlock(shelf, Blocks.CHISELED_BOOKSHELF.defaultBlockState(), Block.UPDATE_ALL);
            level.setBlock(lectern, Blocks.LECTERN.defaultBlockState(), Block.UPDATE_ALL);
            ItemStack compass = new ItemStack(Items.COMPASS);
            assertEquals(InteractionResult.SUCCESS, use(player, compass, InteractionHand.MAIN_HAND, shelf));
            assertTrue(TestServer.run("tick 1").contains("library.braritec_rpg.selected[1926, 70, 3805]"));
            assertEquals(InteractionResult.FAIL, use(player, compass, InteractionHand.MAIN_HAND, lectern));
            assertTrue(TestServer.run("tick 1").contains("chat: library.braritec_rpg.need[1, item.minecraft.book]"));
            TestServer.sneak(player, true);
            assertEquals(InteractionResult.SUCCESS, use(player, new ItemStack(Items.BOOK), InteractionHand.MAIN_HAND, shelf));
            TestServer.sneak(player, false);
            assertTrue(TestServer.run("tick 1").contains("menu: library.braritec_rpg.catalogue"));
        });
    }
}
