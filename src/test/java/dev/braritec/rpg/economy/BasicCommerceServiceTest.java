/*
 * Checks /comercio: the listing of fixed exchanges, an exchange paid from the inventory, the
 * refusal without enough items, and the price rise as the global stock is used.
 */
package dev.braritec.rpg.economy;

import dev.braritec.rpg.TestServer;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * The tests share the host player's inventory and the trade stock, so the exchange test clears the
 * inventory before and after it runs.
 */
class BasicCommerceServiceTest {

    @Test
    void listShowsEveryTradeWithPriceAndStock() {
        // Each listing line gives the trade name, input, output and, for carne_podrida, stock 8.
        String out = TestServer.run("/comercio listar");
        assertTrue(out.contains("carne_podrida: 32 rotten_flesh -> 1 emerald (stock 8)"));
        assertTrue(out.contains("betabel: 48 beetroot -> 1 emerald"));
    }

    @Test
    void exchangeTakesTheInputAndGivesTheOutput() {
        var inventory = TestServer.host().player().getInventory();
        // Clearing first means the counts below see only what this test adds.
        inventory.clearContent();
        inventory.add(new ItemStack(Items.STRING, 40));
        assertTrue(TestServer.run("/comercio canjear hilo").contains("chat: Canje completado: hilo"));
        // Of the 40 strings, 32 are used for one emerald, leaving 8, which is too few for a second
        // exchange.
        assertEquals(8, inventory.countItem(Items.STRING));
        assertEquals(1, inventory.countItem(Items.EMERALD));
        // The refusal comes from the 8 strings left, fewer than the 32 needed.
        assertTrue(TestServer.run("/comercio canjear hilo").contains("No tienes suficientes objetos"));
        inventory.clearContent();
    }

    @Test
    void priceRisesWithUsesInTheCycle() {
        // Three uses keep the price at 32; four uses add a quarter (32 to 40, and beetroot 48 to
        // 60), and seven add a half (32 to 48).
        assertEquals(32, BasicTrade.STRING.inputCountForUses(3));
        assertEquals(40, BasicTrade.STRING.inputCountForUses(4));
        assertEquals(48, BasicTrade.STRING.inputCountForUses(7));
        assertEquals(60, BasicTrade.BEETROOT.inputCountForUses(4));
    }
}
