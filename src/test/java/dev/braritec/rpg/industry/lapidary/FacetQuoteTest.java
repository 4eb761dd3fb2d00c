/*
 * Checks the anvil quote for facets (FacetService.quote): a fresh gem on an engraved dart wand is
 * installed on a copy for the install levels, the same full facet again or a wand with no spell is
 * not quoted, and flint takes an installed facet out for the removal levels.
 */
package dev.braritec.rpg.industry.lapidary;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import dev.braritec.rpg.TestServer;
import dev.braritec.rpg.industry.IndustryAdmission;
import dev.braritec.rpg.industry.IndustryCatalog;
import dev.braritec.rpg.industry.spell.SpellFormula;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import org.junit.jupiter.api.Test;

class FacetQuoteTest {
    @Test
    /* Install: 2 levels, the tool untouched; repeat or spell-less wand: none; flint: 1 level, facet gone. */
    void installAndRemove() {
        IndustryAdmission.at(1945, 3825, () -> {
            ServerPlayer player = TestServer.host().player();
            ItemStack plain = new ItemStack(BuiltInRegistries.ITEM.getValue(Identifier.fromNamespaceAndPath("braritec_rpg", "wood_wand")));
            ItemStack wand = SpellFormula.all().stream().filter(f -> f.form() == SpellFormula.Form.DART).findFirst().orElseThrow().engrave(plain);
            ItemStack gem = new ItemStack(BuiltInRegistries.ITEM.getValue(IndustryCatalog.id(FacetKind.AMETHYST.id)));
            FacetService.Quote install = FacetService.quote(player, wand, gem, "");
            assertEquals(2, install.levels());
            assertEquals(FacetKind.AMETHYST, FacetBinding.read(install.result()).kind());
            assertNull(FacetBinding.read(wand));
            assertNull(FacetService.quote(player, install.result(), gem, ""));
            assertNull(FacetService.quote(player, plain, gem, ""));
            FacetService.Quote removal = FacetService.quote(player, install.result(), new ItemStack(Items.FLINT), "");
            assertEquals(1, removal.levels());
            assertNull(FacetBinding.read(removal.result()));
        });
    }
}
