/*
 * Checks the registered melee weapons (MeleeFamily, NativeMeleeItem): each family's item reads
 * back as its family and carries its durability.
 */
package dev.braritec.rpg.industry.weapons;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import dev.braritec.rpg.TestServer;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import org.junit.jupiter.api.Test;

class MeleeFamilyTest {
    /* Every family is registered as a melee item with its own durability; other items have no family. */
    @Test
    void familiesRegistered() {
        TestServer.host();
        for (MeleeFamily family : MeleeFamily.values()) {
            ItemStack stack = new ItemStack(family.item());
            assertEquals(family, MeleeFamily.of(stack));
            assertEquals(family.durability, stack.getMaxDamage(), family.name());
        }
        assertNull(MeleeFamily.of(new ItemStack(Items.IRON_SWORD)));
    }
}
