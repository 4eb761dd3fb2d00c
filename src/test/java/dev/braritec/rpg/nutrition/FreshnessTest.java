/*
 * Checks the freshness mark on prepared meals: an eligible meal is stamped fresh with its lore line,
 * other foods are left alone, a forged record from another world is stripped, and strip removes it.
 */
package dev.braritec.rpg.nutrition;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dev.braritec.rpg.TestServer;
import net.minecraft.core.component.DataComponents;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.Identifier;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.component.CustomData;
import org.junit.jupiter.api.Test;

class FreshnessTest {
    /**
     * A single berry porridge is the meal the freshness mark accepts. Bread is used below as the
     * food it leaves alone.
     */
    private static ItemStack porridge() {
        return new ItemStack(BuiltInRegistries.ITEM.getValue(Identifier.fromNamespaceAndPath("braritec_rpg", "berry_porridge")));
    }

    @Test
    void preparedMealsAreStampedFreshAndCanBeStripped() {
        var server = TestServer.host().server();
        ItemStack meal = Freshness.prepared(server, porridge());
        assertTrue(Freshness.marked(meal));
        // marked only sees that a record is there, while fresh also accepts the record for this
        // server.
        assertTrue(Freshness.fresh(server, meal));
        assertTrue(meal.has(DataComponents.LORE));
        // normalize returns false here because a valid record needs no change. The forged case
        // below returns true once it strips something.
        assertFalse(Freshness.normalize(server, meal));
        Freshness.strip(meal);
        assertFalse(Freshness.marked(meal));
        // Bread passed through prepared comes back unmarked, because only eligible meals get the
        // record.
        assertFalse(Freshness.marked(Freshness.prepared(server, new ItemStack(Items.BREAD))));
    }

    @Test
    void recordsFromAnotherWorldAreStripped() {
        var server = TestServer.host().server();
        ItemStack forged = porridge();
        // The record is written straight into custom data under Freshness.KEY with an origin that
        // is not this server's, bypassing prepared.
        CompoundTag value = new CompoundTag();
        value.putInt("schema", 1);
        value.putString("origin", "another-world");
        value.putLong("batch", 0L);
        value.putLong("expires", 1000L);
        CustomData.update(DataComponents.CUSTOM_DATA, forged, tag -> tag.put(Freshness.KEY, value));
        // The origin does not match, so fresh rejects the record even though its schema and other
        // fields are filled in.
        assertFalse(Freshness.fresh(server, forged));
        // normalize returns true because it changed the stack by removing the foreign record, as
        // the next line confirms.
        assertTrue(Freshness.normalize(server, forged));
        assertFalse(Freshness.marked(forged));
    }
}
