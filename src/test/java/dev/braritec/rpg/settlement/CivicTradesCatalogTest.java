/*
 * Checks the bundled civic trade catalogue (civic_trades.json) that replaces villager and
 * wandering-trader offers: every trade names registered items with valid counts and levels, ids are
 * unique per profession, and the wandering trader has its own list.
 */
package dev.braritec.rpg.settlement;

import dev.braritec.rpg.TestServer;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.Identifier;
import org.junit.jupiter.api.Test;

import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

class CivicTradesCatalogTest {
    private static boolean item(String id) {
        return BuiltInRegistries.ITEM.containsKey(Identifier.parse(id.contains(":") ? id : "minecraft:" + id));
    }

    @Test
    void everyTradeNamesRegisteredItemsWithValidCountsAndLevels() {
        TestServer.host();
        Map<String, List<CivicTrades.Spec>> catalog = CivicTrades.catalog();
        assertEquals(2, catalog.get("wandering_trader").size());
        for (var entry : catalog.entrySet()) {
            Set<String> ids = new HashSet<>();
            for (CivicTrades.Spec spec : entry.getValue()) {
                String where = entry.getKey() + "/" + spec.id();
                assertTrue(ids.add(spec.id()), where);
                assertTrue(item(spec.input()) && item(spec.output()), where);
                assertTrue(spec.material().isEmpty() ? spec.materials() == 0 : item(spec.material()) && spec.materials() > 0, where);
                assertTrue(spec.count() > 0 && spec.outputs() > 0 && spec.level() >= 1 && spec.level() <= 5, where);
            }
        }
    }
}
