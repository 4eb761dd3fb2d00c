/*
 * Checks that the Bedrock projection catalogue shipped with the mod loads whole, so a linked fish
 * spawned on the started server gets a fish View under its own model.
 */
package dev.braritec.rpg.industry.representation;

import dev.braritec.rpg.TestServer;
import dev.braritec.rpg.industry.linked.LinkedCatalog;
import dev.braritec.rpg.industry.linked.LinkedEntities;
import dev.braritec.rpg.industry.linked.LinkedFish;
import net.minecraft.server.level.ServerLevel;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

class EcosProjectionTest {
    @Test
    void catalogueLoadsAndLinkedFishAreProjected() {
        ServerLevel level = TestServer.host().server().overworld();
        assertTrue(EcosProjection.catalogComplete());
        for (String kind : LinkedCatalog.FISH) {
            LinkedFish fish = new LinkedFish(LinkedEntities.fish(kind), level, kind);
            EcosProjection.publish(fish);
            EcosProjection.View view = EcosProjection.view(fish.getUUID());
            assertEquals(EcosProjection.Family.FISH, view.family(), kind);
            assertEquals("linked_" + kind, view.model().id());
        }
    }
}
