/*
 * Checks the household book (HouseholdBookItem.use, HouseholdService.document): using it opens the
 * household screen, and the help names its sections.
 */
package dev.braritec.rpg.industry.household;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dev.braritec.rpg.TestServer;
import dev.braritec.rpg.industry.IndustryCatalog;
import dev.braritec.rpg.industry.IndustryAdmission;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.item.ItemStack;
import org.junit.jupiter.api.Test;

class HouseholdServiceTest {
    /* Used in the air, the book opens the household screen. */
    @Test
    void bookOpensHouseholdScreen() {
        IndustryAdmission.at(1825, 1825, () -> {
            ServerPlayer player = TestServer.host().player();
            ItemStack book = new ItemStack(BuiltInRegistries.ITEM.getValue(IndustryCatalog.id("household_book")));
            player.setItemInHand(InteractionHand.MAIN_HAND, book);
            book.getItem().use(player.level(), player, InteractionHand.MAIN_HAND);
            assertTrue(TestServer.run("tick 1").contains("menu: household.braritec_rpg.title"));
        });
    }

    /* The help document gives the general, legacy and privacy sections. */
    @Test
    void helpSections() {
        assertEquals("household.braritec_rpg.help\n\nhousehold.braritec_rpg.legacy_help\n\nhousehold.braritec_rpg.privacy_help",
            HouseholdService.document(TestServer.host().player()).getString());
    }
}
