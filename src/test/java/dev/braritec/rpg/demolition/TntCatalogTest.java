/*
 * Checks the tiered TNT content: each registered tier item is gated at its station with a full
 * tooltip, primed TNT carrying a tier state deals its tier's units and radius (breaching doubled at
 * entrances), plain TNT falls back to the basic values, and blast targets are ordered nearest first.
 */
package dev.braritec.rpg.demolition;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dev.braritec.rpg.TestServer;
import java.util.ArrayList;
import java.util.List;
import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.item.PrimedTnt;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import org.junit.jupiter.api.Test;

/**
 * The tier data is read from TntCatalog.TIERS and the item and block registries, and the results
 * of the catalog's lookups are checked against fixed numbers.
 */
class TntCatalogTest {
    @Test
    void registeredTierItemsAreGatedAtTheirStationWithTooltip() {
        // host() is called only to bring up the server before the registry lookups below.
        TestServer.host();
        TntCatalog.Tier top = TntCatalog.TIERS.getLast();
        ItemStack stack = new ItemStack(BuiltInRegistries.ITEM.getValue(top.id()));
        assertSame(top, TntCatalog.tier(stack));
        assertTrue(TntCatalog.gated(stack));
        // The top tier requires station level 7, while plain TNT at the next check requires 3 even
        // though it has no tier.
        assertEquals(7, TntCatalog.required(stack));
        List<Component> lines = new ArrayList<>();
        TntCatalog.tooltip(stack, lines);
        // The tooltip for the top tier adds exactly five lines to the list.
        assertEquals(5, lines.size());
        assertEquals(3, TntCatalog.required(new ItemStack(Items.TNT)));
        // The double charge item is looked up by its own id, not taken from TIERS, and it is gated
        // as well.
        assertTrue(TntCatalog.gated(new ItemStack(BuiltInRegistries.ITEM.getValue(TntCatalog.DOUBLE_CHARGE))));
        assertFalse(TntCatalog.gated(new ItemStack(Items.STONE)));
    }

    @Test
    void primedTierTntDealsTierUnitsAndPlainTntTheBasicOnes() {
        var level = TestServer.host().server().overworld();
        // Index 4 is the breaching tier, so TIERS must hold at least five entries.
        TntCatalog.Tier breaching = TntCatalog.TIERS.get(4);
        PrimedTnt tier = new PrimedTnt(level, 1030.5, 64, 1030.5, null);
        // The tier is stored as the primed entity's block state, and this is what the catalog
        // reads to find the tier.
        tier.setBlockState(BuiltInRegistries.BLOCK.getValue(breaching.id()).defaultBlockState());
        assertEquals(8, TntCatalog.targetUnits(tier, false));
        // At an entrance the breaching tier gives 16 units, double its 8.
        assertEquals(16, TntCatalog.targetUnits(tier, true));
        // The tier's radius of 5.0 is returned in place of the 9.0 passed in.
        assertEquals(5.0, TntCatalog.structuralRadius(tier, 9.0));
        // With a tier present the source is the tier's id, not the fallback text "tnt".
        assertEquals(breaching.id().toString(), TntCatalog.source(tier, "tnt"));
        PrimedTnt plain = new PrimedTnt(level, 1031.5, 64, 1030.5, null);
        assertNull(TntCatalog.tier(plain));
        assertEquals(2, TntCatalog.units(plain));
        // For plain TNT a requested 6.0 comes back as 4.0 and 0.2 as 0.5, with 2 units.
        assertEquals(4.0, TntCatalog.structuralRadius(plain, 6.0));
        assertEquals(0.5, TntCatalog.structuralRadius(plain, 0.2));
    }

    @Test
    void primaryTargetIsTheNearestThenLowestPosition() {
        var far = new StructuralBlast.Target(new BlockPos(1040, 64, 1040), 3.0, false, false, units -> null);
        var nearHigh = new StructuralBlast.Target(new BlockPos(1042, 64, 1040), 1.0, false, false, units -> null);
        // far is 3.0 away and both near targets are 1.0 away; between those two, nearLow has the
        // smaller x (1041 against 1042).
        var nearLow = new StructuralBlast.Target(new BlockPos(1041, 64, 1040), 1.0, true, false, units -> null);
        assertSame(nearLow, StructuralBlast.primary(List.of(far, nearHigh, nearLow)));
        // An empty target list gives null rather than an exception.
        assertNull(StructuralBlast.primary(List.of()));
    }
}
