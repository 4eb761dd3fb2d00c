/*
 * Checks the build example guide: every example house is listed with its title and base material
 * totals summed from its cells, followed by the scope note.
 */
package dev.braritec.rpg.building;

import standin.host.Printed;
import dev.braritec.rpg.TestServer;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

class BuildExamplesTest {

    @Test
    void guideListsEveryPlanWithItsTotals() {
        // The host returned here is discarded; the call is made only for its effect before the
        // guide is printed.
        TestServer.host();
        String guide = Printed.text(BuildExamples.document());
        // Without this guard an empty plan list would skip the loop, and the test would pass
        // having checked nothing.
        assertFalse(BuildExamples.ALL.isEmpty());
        for (BuildExamples.Plan plan : BuildExamples.ALL) {
            assertTrue(guide.contains(Component.translatable("purpose.braritec_rpg.build." + plan.id() + ".title").getString()), plan.id());
            // Only the first quantities entry of each plan is checked, and which entry comes first
            // follows the iteration order of the map that quantities() returns.
            var first = plan.quantities().entrySet().iterator().next();
            // The expected count is rebuilt from the cells, not read from the quantities map: two
            // cells of that item holding 4 and 6 units give 10.
            int units = plan.cells().stream().filter(cell -> cell.item().equals(first.getKey())).mapToInt(BuildExamples.Cell::units).sum();
            // The item's display name comes from the item registry by parsing the quantity key as
            // an Identifier, so every key must be a valid registered item id.
            assertTrue(guide.contains(Component.translatable("purpose.braritec_rpg.build.quantity", units, BuiltInRegistries.ITEM.getValue(Identifier.parse(first.getKey())).getDefaultInstance().getHoverName()).getString()), plan.id());
        }
        // endsWith requires the scope note to be the last text of the guide, after every plan.
        assertTrue(guide.endsWith(Component.translatable("purpose.braritec_rpg.build.scope").getString()));
    }
}
