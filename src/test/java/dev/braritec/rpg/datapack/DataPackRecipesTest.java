/*
 * Checks the recipes that ship: the profession gate finds its specialized recipes among the
 * server's and locks them out of the book of a player below their level, and the recipes the
 * workshop manual names by id are there.
 */
package dev.braritec.rpg.datapack;

import dev.braritec.rpg.TestServer;
import dev.braritec.rpg.profession.ProfessionRecipes;
import java.util.List;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.crafting.RecipeHolder;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

class DataPackRecipesTest {
    @Test
    void theProfessionGateFindsAndLocksItsRecipes() {
        var manager = DataPacks.loaded().getRecipeManager();
        ServerPlayer player = TestServer.host().player();
        List<RecipeHolder<?>> gated = manager.getRecipes().stream().filter(holder -> ProfessionRecipes.specialized(holder.value())).toList();
        assertFalse(gated.isEmpty());
        RecipeHolder<?> rails = manager.byKey(ResourceKey.create(Registries.RECIPE, Identifier.parse("braritec_rpg:profession/rails"))).orElseThrow();
        assertTrue(gated.contains(rails));
        assertFalse(ProfessionRecipes.permits(player, rails.value()));
        player.awardRecipes(List.of(rails));
        assertTrue(player.getRecipeBook().contains(rails.id()));
        ProfessionRecipes.refresh(player);
        assertFalse(player.getRecipeBook().contains(rails.id()));
        for (String id : List.of("braritec_rpg:electric_millstone", "braritec_rpg:copper_furnace", "minecraft:anvil", "braritec_rpg:restoration/relic_prospector"))
            assertTrue(manager.byKey(ResourceKey.create(Registries.RECIPE, Identifier.parse(id))).isPresent(), id);
    }
}
