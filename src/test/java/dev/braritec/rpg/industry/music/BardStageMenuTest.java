/*
 * Checks the concert stage (BardService.block with a baton -> BardStageMenu.clicked -> ready): a
 * baton on a lectern holding a published score opens the stage menu; readying a part needs a
 * note block of the score's instrument beside the lectern, and then binds the player's part.
 */
package dev.braritec.rpg.industry.music;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dev.braritec.rpg.TestServer;
import dev.braritec.rpg.industry.IndustryAdmission;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.component.DataComponents;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.inventory.ContainerInput;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.component.CustomData;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.LecternBlock;
import net.minecraft.world.level.block.entity.LecternBlockEntity;
import net.minecraft.world.level.block.state.properties.NoteBlockInstrument;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;
import org.junit.jupiter.api.Test;

class BardStageMenuTest {
    /* Baton opens the stage; ready (2) fails without a harp note block, then binds a part. */
    @Test
    void batonOpensStageAndReadiesPart() {
        IndustryAdmission.at(2180, 4030, () -> {
            ServerPlayer p = TestServer.host().player();
            ServerLevel level = TestServer.host().server().overworld();
            BlockPos lectern = new BlockPos(2182, 70, 4030);
            // The block state's HAS_BOOK flag is set here and the book is put on the lectern's
            // block entity next, so the block and its entity agree that a book is present.
            level.setBlock(lectern, Blocks.LECTERN.defaultBlockState().setValue(LecternBlock.HAS_BOOK, true), Block.UPDATE_ALL);
            ((LecternBlockEntity) level.getBlockEntity(lectern)).setBook(BardScore.empty(NoteBlockInstrument.HARP).published(p));
            ItemStack baton = new ItemStack(Items.STICK);
            // The baton is a plain stick told apart only by the BardScore.BATON boolean in its
            // custom data.
            CustomData.update(DataComponents.CUSTOM_DATA, baton, t -> t.putBoolean(BardScore.BATON, true));
            p.setItemInHand(InteractionHand.MAIN_HAND, baton);
            // Leaving in the finally block runs even when an assertion fails, so the shared host
            // player does not keep a bound part into later tests.
            try {
                assertEquals(InteractionResult.SUCCESS, BardService.block(p, baton, InteractionHand.MAIN_HAND,
                        new BlockHitResult(Vec3.atCenterOf(lectern), Direction.UP, lectern, false)));
                assertTrue(TestServer.run("tick 1").contains("menu: bard.braritec_rpg.stage"));
                // Slot 2 of the stage menu is the ready button; this first press comes while no
                // note block stands beside the lectern.
                p.containerMenu.clicked(2, 0, ContainerInput.PICKUP, p);
                assertTrue(TestServer.run("tick 1").contains("bard.braritec_rpg.instrument_needed"));
                // The refused ready leaves no part bound to the player.
                assertNull(BardService.part(p));
                // A default note block plays harp, matching the harp score on the lectern, and
                // east of the lectern counts as beside it.
                level.setBlock(lectern.east(), Blocks.NOTE_BLOCK.defaultBlockState(), Block.UPDATE_ALL);
                p.containerMenu.clicked(2, 0, ContainerInput.PICKUP, p);
                // A tick runs between the second press and the part check, as one also followed
                // the first press.
                TestServer.run("tick 1");
                assertNotNull(BardService.part(p));
            } finally {
                BardService.leave(p);
            }
        });
    }
}
