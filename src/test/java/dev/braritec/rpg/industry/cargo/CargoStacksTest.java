/*
 * Checks how sealed cargo parcels are built and opened (CargoStacks.seal/id/contents/unpacked/
 * wrapperAllowed): a sealed parcel carries its receipt id, the goods and a one-count wrap, and
 * unpacks to the goods and a plain wrap again; only a single unfilled wrap may be used.
 */
package dev.braritec.rpg.industry.cargo;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dev.braritec.rpg.TestServer;
import java.util.List;
import java.util.Optional;
import java.util.UUID;
import net.minecraft.core.component.DataComponents;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import org.junit.jupiter.api.Test;

class CargoStacksTest {
    /* Seal, read the id and contents, unpack; a parcel of two or a wrap of two are refused. */
    @Test
    void sealAndUnpack() {
        TestServer.host();
        UUID id = UUID.randomUUID();
        ItemStack wrap = new ItemStack(CargoStacks.wrap());
        assertTrue(CargoStacks.wrapperAllowed(wrap));
        assertFalse(CargoStacks.wrapperAllowed(new ItemStack(CargoStacks.wrap(), 2)));
        ItemStack parcel = CargoStacks.seal(id, new ItemStack(Items.IRON_INGOT, 12), wrap);
        assertEquals(Optional.of(id), CargoStacks.id(parcel));
        assertEquals(Optional.empty(), CargoStacks.id(parcel.copyWithCount(2)));
        assertFalse(CargoStacks.wrapperAllowed(parcel));
        List<ItemStack> contents = CargoStacks.contents(parcel);
        assertEquals(12, contents.get(0).getCount());
        assertTrue(contents.get(1).is(CargoStacks.wrap()));
        List<ItemStack> unpacked = CargoStacks.unpacked(parcel);
        assertTrue(unpacked.get(0).is(Items.IRON_INGOT));
        assertTrue(unpacked.get(1).is(CargoStacks.wrap()));
        assertFalse(unpacked.get(1).has(DataComponents.CUSTOM_DATA));
        assertTrue(CargoStacks.wrapperAllowed(unpacked.get(1)));
    }
}
