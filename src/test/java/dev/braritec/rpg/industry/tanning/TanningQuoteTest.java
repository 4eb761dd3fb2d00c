/*
 * Checks the anvil quote for leather finishes (TanningService.quote): a hide installs its finish on
 * a leather chestplate, the same finish twice is refused, flint removes a finish, and flint on a
 * plain chestplate or a hide on another item is refused.
 */
package dev.braritec.rpg.industry.tanning;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import dev.braritec.rpg.TestServer;
import dev.braritec.rpg.industry.IndustryAdmission;
import dev.braritec.rpg.industry.IndustryCatalog;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import org.junit.jupiter.api.Test;

class TanningQuoteTest {
    /* Install costs a level and writes the finish; repeats and mismatched inputs get no quote. */
    @Test
    void installRemoveAndRefuse() {
        IndustryAdmission.at(2010, 4050, () -> {
            ServerPlayer p = TestServer.host().player();
            ItemStack hide = new ItemStack(BuiltInRegistries.ITEM.getValue(IndustryCatalog.id("lined_leather")));
            TanningService.Quote installed = TanningService.quote(p, new ItemStack(Items.LEATHER_CHESTPLATE), hide, "");
            assertEquals("lined_leather", TanningService.finish(installed.result()));
            assertEquals(1, installed.levels());
            assertNull(TanningService.quote(p, installed.result(), hide, ""));
            assertEquals("", TanningService.finish(TanningService.quote(p, installed.result(), new ItemStack(Items.FLINT), "").result()));
            assertNull(TanningService.quote(p, new ItemStack(Items.LEATHER_CHESTPLATE), new ItemStack(Items.FLINT), ""));
            assertNull(TanningService.quote(p, new ItemStack(Items.IRON_CHESTPLATE), hide, ""));
        });
    }
}
