/*
 * Checks the "copper" help document (ProgressionAdvice.document): one section per bench in tier
 * order with its upgrade cost and predecessors, between the intro and the closing line.
 */
package dev.braritec.rpg.industry;

import standin.host.Printed;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dev.braritec.rpg.TestServer;
import org.junit.jupiter.api.Test;

class ProgressionAdviceTest {
    /* Every bench appears in tier order with its cost; the copper bench follows the vanilla table. */
    @Test
    void walksBenchesInOrder() {
        TestServer.host();
        String text = Printed.text(ProgressionAdvice.document());
        assertTrue(text.startsWith("purpose.braritec_rpg.progression.intro"));
        assertTrue(text.endsWith("purpose.braritec_rpg.progression.compatible"));
        assertTrue(text.contains("block.braritec_rpg.copper_crafting_table\nindustry.braritec_rpg.branch.copper\n"
            + "purpose.braritec_rpg.progression.cost[item.minecraft.copper_ingot, block.minecraft.lever]\n"
            + "purpose.braritec_rpg.progression.previous block.minecraft.crafting_table"), text);
        int last = -1;
        for (IndustryCatalog.Bench bench : IndustryCatalog.BENCHES) {
            int at = text.indexOf("block.braritec_rpg." + bench.id());
            assertTrue(at > last, bench.id());
            last = at;
        }
    }
}
