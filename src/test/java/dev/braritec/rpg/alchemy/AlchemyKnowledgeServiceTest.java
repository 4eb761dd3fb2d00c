/*
 * Checks alchemy ingredient discovery: the coordinated tick learns a carried ingredient and shows
 * the count on the action bar once, and learned ingredients unlock their catalogue recipes.
 */
package dev.braritec.rpg.alchemy;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dev.braritec.rpg.TestServer;
import java.util.List;
import net.minecraft.world.item.ItemStack;
import org.junit.jupiter.api.Test;

class AlchemyKnowledgeServiceTest {
    @Test
    void carriedIngredientIsLearnedOnTheDiscoveryTick() {
        var player = TestServer.host().player();
        var before = AlchemyKnowledgeAttachments.get(player);
        try {
            AlchemyKnowledgeAttachments.update(player, ignored -> AlchemyKnowledgeData.initial());
            player.getInventory().add(new ItemStack(AlchemyIngredient.GHAST_TEAR.item()));
            String out = TestServer.run("tick 20");
            assertTrue(out.contains("actionbar: alchemy.braritec_rpg.discovered[1, 21]"), out);
            assertTrue(AlchemyKnowledgeAttachments.get(player).knows(AlchemyIngredient.GHAST_TEAR));
            // The context notice keeps the line on the action bar for 80 ticks; the discovery ticks after
            // that announce nothing more.
            TestServer.run("tick 80");
            assertFalse(TestServer.run("tick 40").contains("alchemy.braritec_rpg.discovered"));
        } finally {
            player.getInventory().clearContent();
            AlchemyKnowledgeAttachments.update(player, ignored -> before);
        }
    }

    @Test
    void learnedIngredientsUnlockTheirRecipesOnly() {
        var known = AlchemyKnowledgeData.initial().discover(AlchemyIngredient.NETHER_WART).discover(AlchemyIngredient.SUGAR);
        assertEquals(2, known.discoveredCount());
        assertEquals(List.of(AlchemyIngredient.NETHER_WART, AlchemyIngredient.SUGAR),
                AlchemyRecipeCatalog.discovered(known).stream().map(AlchemyRecipeCatalog.Entry::ingredient).toList());
    }
}
