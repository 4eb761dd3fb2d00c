/*
 * Checks the artifact tool cooldown receipts (ArtifactToolReceipt.stage): a receipt stores the tool
 * and global cooldown ends, receipts of other tools are kept, the echo decoy also writes its legacy
 * key, and unknown tools, out-of-range cooldowns or malformed stored receipts are refused before
 * anything is written.
 */
package dev.braritec.rpg.industry.artifact;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Set;
import net.minecraft.nbt.CompoundTag;
import org.junit.jupiter.api.Test;

class ArtifactToolReceiptTest {
    private static CompoundTag tools(CompoundTag activity) {
        return activity.getCompoundOrEmpty("artifact_tool_receipts").getCompoundOrEmpty("tools");
    }

    @Test
    /* 200 ticks at 1000 ms: until 11000, global 7000; a second tool keeps the first; only the decoy writes the legacy key. */
    void stageStoresReceipts() {
        CompoundTag activity = ArtifactToolReceipt.stage(new CompoundTag(), "dissonance_chime", 1000L, 200);
        assertEquals(11000L, tools(activity).getCompoundOrEmpty("dissonance_chime").getLongOr("until", -1L));
        assertEquals(7000L, tools(activity).getCompoundOrEmpty("dissonance_chime").getLongOr("global", -1L));
        assertFalse(activity.contains("artifact_tool_commit"));
        ArtifactToolReceipt.stage(activity, "echo_decoy", 2000L, 2400);
        assertEquals(Set.of("dissonance_chime", "echo_decoy"), tools(activity).keySet());
        assertTrue(activity.contains("artifact_tool_commit"));
    }

    @Test
    /* Unknown tool, cooldown 0 or 2401, and a stored receipt with a bad global gap all throw, leaving the tag as it was. */
    void refusesInvalidInput() {
        assertThrows(IllegalArgumentException.class, () -> ArtifactToolReceipt.stage(new CompoundTag(), "totem", 0L, 20));
        assertThrows(IllegalArgumentException.class, () -> ArtifactToolReceipt.stage(new CompoundTag(), "echo_decoy", 0L, 0));
        assertThrows(IllegalArgumentException.class, () -> ArtifactToolReceipt.stage(new CompoundTag(), "echo_decoy", 0L, 2401));
        CompoundTag activity = ArtifactToolReceipt.stage(new CompoundTag(), "carmine_seal", 1000L, 20);
        tools(activity).getCompoundOrEmpty("carmine_seal").putLong("global", 9000L);
        CompoundTag before = activity.copy();
        assertThrows(IllegalArgumentException.class, () -> ArtifactToolReceipt.stage(activity, "bone_effigy", 2000L, 20));
        assertEquals(before, activity);
    }
}
