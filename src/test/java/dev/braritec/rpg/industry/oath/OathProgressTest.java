/*
 * Checks stored covenant progress (OathProgress.read/write/completed): learned vows and delivery
 * receipts round trip, and malformed data is refused.
 */
package dev.braritec.rpg.industry.oath;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import net.minecraft.nbt.CompoundTag;
import org.junit.jupiter.api.Test;

class OathProgressTest {
    /* A learned vow and a receipt written then read come back equal; no data means nothing learned. */
    @Test
    void roundTrip() {
        CompoundTag activity = new CompoundTag();
        assertFalse(OathProgress.read(activity).knows("home"));
        CompoundTag receipt = OathProgress.completed("path", 1_000L, 200);
        assertEquals(1_000L + 10_000L, receipt.getLongOr("until", 0));
        OathProgress.write(activity, new OathProgress.State(false, false, null).learn("path").delivery(receipt));
        OathProgress.State read = OathProgress.read(activity);
        assertTrue(read.knows("path"));
        assertFalse(read.knows("home"));
        assertEquals(receipt, read.receipt());
    }

    /* Short durations, unknown vows and bad schema are refused. */
    @Test
    void refusesMalformed() {
        assertThrows(IllegalArgumentException.class, () -> OathProgress.completed("home", 0L, 99));
        assertThrows(IllegalArgumentException.class, () -> OathProgress.completed("flight", 0L, 200));
        assertThrows(IllegalArgumentException.class, () -> new OathProgress.State(false, false, null).knows("flight"));
        CompoundTag activity = new CompoundTag();
        CompoundTag root = new CompoundTag();
        root.putInt("schema", 2);
        root.putBoolean("home", true);
        root.putBoolean("path", false);
        activity.put(OathProgress.KEY, root);
        assertThrows(IllegalArgumentException.class, () -> OathProgress.read(activity));
        root.putInt("schema", 1);
        root.putInt("home", 1);
        assertThrows(IllegalArgumentException.class, () -> OathProgress.read(activity));
    }
}
