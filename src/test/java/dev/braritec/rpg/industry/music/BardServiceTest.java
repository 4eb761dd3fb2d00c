/*
 * Checks a writable book on a note block (BardService.block): a blank book becomes an empty score
 * for the block's instrument and the composer opens; a book with writing is refused.
 */
package dev.braritec.rpg.industry.music;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import dev.braritec.rpg.TestServer;
import dev.braritec.rpg.industry.IndustryAdmission;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.component.DataComponents;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.network.Filterable;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.component.WritableBookContent;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.properties.NoteBlockInstrument;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;
import org.junit.jupiter.api.Test;

/**
 * The block state is set directly before the call, and a default note block state carries the harp
 * instrument, which is why the blank book is expected to read back as an empty harp score.
 */
class BardServiceTest {
    /* The blank book gets a harp score and the composer opens; a written book stays unscored. */
    @Test
    void bookOnNoteBlockOpensComposer() {
        IndustryAdmission.at(2070, 2100, () -> {
            ServerPlayer p = TestServer.host().player();
            BlockPos note = new BlockPos(2072, 70, 2100);
            TestServer.host().server().overworld().setBlock(note, Blocks.NOTE_BLOCK.defaultBlockState(), Block.UPDATE_ALL);
            BlockHitResult hit = new BlockHitResult(Vec3.atCenterOf(note), Direction.UP, note, false);
            ItemStack book = new ItemStack(Items.WRITABLE_BOOK);
            // The same stack object is both put in the main hand and passed to BardService.block,
            // and the read below checks that passed object for the score written onto it.
            p.setItemInHand(InteractionHand.MAIN_HAND, book);
            BardService.block(p, book, InteractionHand.MAIN_HAND, hit);
            assertEquals(BardScore.empty(NoteBlockInstrument.HARP), BardScore.read(book));
            // One server tick lets the opened screen show up in the host output, where the
            // composer's menu title key is looked for.
            assertTrue(TestServer.run("tick 1").contains("menu: bard.braritec_rpg.composer"));
            // The composer is closed before the second book is tried, so the refusal below is
            // checked with no menu left open.
            p.closeContainer();
            ItemStack written = new ItemStack(Items.WRITABLE_BOOK);
            // A single page of text is enough to make the book count as written, so
            // BardService.block leaves it without a score.
            written.set(DataComponents.WRITABLE_BOOK_CONTENT, new WritableBookContent(List.of(Filterable.passThrough("notas"))));
            p.setItemInHand(InteractionHand.MAIN_HAND, written);
            BardService.block(p, written, InteractionHand.MAIN_HAND, hit);
            assertNull(BardScore.read(written));
        });
    }
}
