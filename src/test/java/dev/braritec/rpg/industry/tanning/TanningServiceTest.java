/*
 * Checks leather finishes (TanningService.finish/recovery/thirst) on the worn chestplate and the
 * tanning help document.
 */
package dev.braritec.rpg.industry.tanning;

import standin.host.Printed;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dev.braritec.rpg.TestServer;
import net.minecraft.core.component.DataComponents;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.component.CustomData;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

/**
 * The tests share the host's one player, so anything left in its chest slot would change the
 * results of the next test; undress clears it after each one.
 */
class TanningServiceTest {
    /**
     * Builds a leather chestplate whose custom data holds, under TanningService.KEY, a compound
     * with schema 1 and the given kind, writing the finish directly instead of going through the
     * anvil quote.
     */
    private static ItemStack finished(String kind) {
        ItemStack chest = new ItemStack(Items.LEATHER_CHESTPLATE);
        CompoundTag tag = new CompoundTag();
        tag.putInt("schema", 1);
        tag.putString("kind", kind);
        CustomData.update(DataComponents.CUSTOM_DATA, chest, d -> d.put(TanningService.KEY, tag));
        return chest;
    }

    @AfterEach
    void undress() {
        // Emptying the chest slot and then running the host's tick verb keeps a worn finish from
        // carrying over into later tests.
        TestServer.host().player().setItemSlot(EquipmentSlot.CHEST, ItemStack.EMPTY);
        TestServer.run("tick 0");
    }

    /* Lined leather raises cold recovery and adds heat thirst; ventilated caps recovery and relieves thirst. */
    @Test
    void finishChangesRecoveryAndThirst() {
        ServerPlayer p = TestServer.host().player();
        p.setItemSlot(EquipmentSlot.CHEST, finished("lined_leather"));
        assertEquals("lined_leather", TanningService.finish(p.getItemBySlot(EquipmentSlot.CHEST)));
        // Lined leather lifts a recovery of 60 at -0.5 to 100, while the same call with the last
        // argument true leaves it at 60.
        assertEquals(100, TanningService.recovery(p, 60, -0.5F, false));
        assertEquals(60, TanningService.recovery(p, 60, -0.5F, true));
        // Lined leather raises a thirst of 150 at 2.0 by 25, to 175.
        assertEquals(175, TanningService.thirst(p, 150, 2.0F, false));
        p.setItemSlot(EquipmentSlot.CHEST, finished("ventilated_leather"));
        // Ventilated leather brings a recovery of 90 down to 75, and the next checks take thirst
        // from 150 to 125 and from 110 to 100.
        assertEquals(75, TanningService.recovery(p, 90, 0.2F, false));
        assertEquals(125, TanningService.thirst(p, 150, 0.0F, true));
        assertEquals(100, TanningService.thirst(p, 110, 1.2F, false));
        // golden_leather is not one of the two finishes, so the recovery of 60 passes through
        // unchanged.
        p.setItemSlot(EquipmentSlot.CHEST, finished("golden_leather"));
        assertEquals(60, TanningService.recovery(p, 60, -0.5F, false));
    }

    /* The help document lists both finishes with their rack materials and the configured balance. */
    @Test
    void helpDocument() {
        String text = Printed.text(TanningHelp.document(TestServer.host().player()));
        // Each check passes the whole document as the failure message, so a mismatch shows what
        // was actually printed.
        assertTrue(text.contains("tanning.braritec_rpg.help_batch[120, 90]"), text);
        assertTrue(text.contains("item.braritec_rpg.ventilated_leather\nferment.braritec_rpg.material[item.minecraft.leather, 0, 4]"), text);
        assertTrue(text.contains("tanning.braritec_rpg.help_balance[100, 25, 25, 75]"), text);
    }
}
