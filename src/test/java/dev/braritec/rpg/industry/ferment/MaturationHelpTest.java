/*
 * Checks the maturation help (MaturationHelp.document): it suggests the recipe closest to what the
 * player carries, counting held ingredients against each input, with the recipe's time.
 */
package dev.braritec.rpg.industry.ferment;

import standin.host.Printed;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dev.braritec.rpg.TestServer;
import dev.braritec.rpg.industry.IndustryAdmission;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import org.junit.jupiter.api.Test;

class MaturationHelpTest {
    /* Empty hands: the first recipe; carrying apples and honey: the orchard cordial with 2 of 2 apples. */
    @Test
    void suggestsClosestRecipe() {
        IndustryAdmission.at(1935, 1905, () -> {
            ServerPlayer player = TestServer.host().player();
            String empty = Printed.text(MaturationHelp.document(player));
            assertTrue(empty.contains("ferment.braritec_rpg.recipe.pickled_roots\nferment.braritec_rpg.material[item.minecraft.beetroot, 0, 4]"), empty);
            assertTrue(empty.contains("ferment.braritec_rpg.craft_jar\nferment.braritec_rpg.time[120]"), empty);
            player.getInventory().setItem(3, new ItemStack(Items.APPLE, 5));
            player.getInventory().setItem(4, new ItemStack(Items.HONEY_BOTTLE, 1));
            String cordial = Printed.text(MaturationHelp.document(player));
            assertTrue(cordial.contains("ferment.braritec_rpg.recipe.orchard_cordial\nferment.braritec_rpg.material[item.minecraft.apple, 2, 2]"), cordial);
        });
    }
}
