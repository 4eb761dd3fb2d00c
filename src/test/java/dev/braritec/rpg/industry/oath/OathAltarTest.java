/*
 * Checks the covenant altar (OathAltar.find through OathService.use): a book on a complete altar
 * opens the covenant menu, and an altar missing its amethyst is not recognised.
 */
package dev.braritec.rpg.industry.oath;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dev.braritec.rpg.TestServer;
import dev.braritec.rpg.industry.IndustryAdmission;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.LecternBlock;
import net.minecraft.world.level.block.entity.LecternBlockEntity;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;
import org.junit.jupiter.api.Test;

class OathAltarTest {
    /* Without the amethyst the click passes; the complete altar is found and opens the menu. */
    @Test
    void bookOnAltarOpensCovenants() {
        IndustryAdmission.at(2120, 2100, () -> {
            ServerPlayer p = TestServer.host().player();
            ServerLevel level = TestServer.host().server().overworld();
            // The bell stands at (2122, 71, 2100), two blocks east of the x given to
            // IndustryAdmission.at; every other altar block is placed relative to it.
            BlockPos bell = new BlockPos(2122, 71, 2100);
            level.setBlock(bell.below(), Blocks.CHISELED_STONE_BRICKS.defaultBlockState(), Block.UPDATE_ALL);
            level.setBlock(bell, Blocks.BELL.defaultBlockState(), Block.UPDATE_ALL);
            // HAS_BOOK is set on the block state here, and the lectern's block entity is given a
            // writable book on the next line, so the lectern has a book in both places.
            level.setBlock(bell.east(), Blocks.LECTERN.defaultBlockState().setValue(LecternBlock.HAS_BOOK, true), Block.UPDATE_ALL);
            ((LecternBlockEntity) level.getBlockEntity(bell.east())).setBook(new ItemStack(Items.WRITABLE_BOOK));
            // This one hit, on the bell's centre from above, is reused for both use calls, so the
            // only change between them is the amethyst block.
            BlockHitResult hit = new BlockHitResult(Vec3.atCenterOf(bell), Direction.UP, bell, false);
            ItemStack book = new ItemStack(Items.BOOK);
            p.setItemInHand(InteractionHand.MAIN_HAND, book);
            // No amethyst has been placed yet, so use returns null instead of an
            // InteractionResult.
            assertNull(OathService.use(p, level, book, InteractionHand.MAIN_HAND, hit));
            // The amethyst goes at (2121, 70, 2100), one block west of and one below the bell, on
            // the side opposite the lectern.
            level.setBlock(bell.west().below(), Blocks.AMETHYST_BLOCK.defaultBlockState(), Block.UPDATE_ALL);
            // The expected altar lists the bell, lectern, amethyst and base positions in the order
            // OathAltar's constructor takes them, so find must return exactly these four blocks.
            assertEquals(new OathAltar(bell, bell.east(), bell.west().below(), bell.below()), OathAltar.find(p, bell));
            assertEquals(InteractionResult.SUCCESS, OathService.use(p, level, book, InteractionHand.MAIN_HAND, hit));
            // The menu shows in the host output only after a tick has run; the prefix matches any
            // title key under oath.braritec_rpg.
            assertTrue(TestServer.run("tick 1").contains("menu: oath.braritec_rpg."));
            // Closing the menu keeps the shared host player from carrying this container into
            // later uses of TestServer.host().
            p.closeContainer();
        });
    }
}
