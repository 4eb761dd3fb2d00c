/*
 * Checks note-block scores stored on books (BardScore.read/write/supportTune): round trip,
 * validation of stored scores and the support tune rule.
 */
package dev.braritec.rpg.industry.music;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.block.state.properties.NoteBlockInstrument;
import org.junit.jupiter.api.Test;

class BardScoreTest {
    /* A written score reads back from writable books only; bad period or length is refused. */
    @Test
    void roundTripAndValidation() {
        BardScore score = BardScore.empty(NoteBlockInstrument.HARP).note(3, 12);
        ItemStack book = new ItemStack(Items.WRITABLE_BOOK);
        score.write(book);
        assertEquals(score, BardScore.read(book));
        ItemStack paper = new ItemStack(Items.PAPER);
        score.write(paper);
        assertNull(BardScore.read(paper));
        new BardScore("harp", 7, 16, 0, score.notes()).write(book);
        assertNull(BardScore.read(book));
        new BardScore("harp", 10, 20, 0, score.notes()).write(book);
        assertNull(BardScore.read(book));
        new BardScore("harp", 10, 16, 0, score.note(0, 26).notes()).write(book);
        assertNull(BardScore.read(book));
    }

    /* A support tune needs 8 sounding steps within the length and 3 distinct pitches. */
    @Test
    void supportTune() {
        BardScore score = BardScore.empty(NoteBlockInstrument.FLUTE);
        for (int i = 0; i < 8; i++) score = score.note(i, 1 + i % 2);
        assertFalse(BardScore.supportTune(score));
        score = score.note(8, 5);
        assertTrue(BardScore.supportTune(score));
        BardScore outside = BardScore.empty(NoteBlockInstrument.FLUTE);
        for (int i = 16; i < 30; i++) outside = outside.note(i, 1 + i % 4);
        assertFalse(BardScore.supportTune(outside));
    }
}
