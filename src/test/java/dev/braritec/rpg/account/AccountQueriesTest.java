/*
 * Checks the account answers other systems ask for: a transaction is allowed only during an open
 * editor session (a first creation's, in reception) with an empty crafting grid, and the character
 * name and badges come from the confirmed appearance in the ledger.
 */
package dev.braritec.rpg.account;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.gson.JsonParser;
import dev.braritec.rpg.TestServer;
import dev.braritec.rpg.classarena.CosmeticCatalog;
import java.util.Optional;
import java.util.UUID;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import org.junit.jupiter.api.Test;

class AccountQueriesTest {
    @Test
    void transactionsNeedAnOpenSessionAndAnEmptyGrid() {
        var player = TestServer.host().player();
        FirstCreation.inReception(session -> {
            try {
                assertTrue(AccountRuntime.transactionAllowed(player));
                // Slot 1 of the inventory menu is a crafting grid slot, and one stick there is
                // enough to refuse the transaction.
                player.inventoryMenu.getSlot(1).set(new ItemStack(Items.STICK));
                assertFalse(AccountRuntime.transactionAllowed(player));
                player.inventoryMenu.getSlot(1).set(ItemStack.EMPTY);
                // With the grid empty again, a disconnect drops the session, and that alone makes
                // the answer false.
                AccountRuntime.disconnect(player);
                assertFalse(AccountRuntime.transactionAllowed(player));
            } finally {
                // The grid is cleared again and the player rejoins, so a failure part-way leaves
                // no stick and no dropped session behind.
                player.inventoryMenu.getSlot(1).set(ItemStack.EMPTY);
                AccountRuntime.join(player);
            }
        });
    }

    @Test
    void nameAndBadgesComeFromTheConfirmedAppearance() {
        var player = TestServer.host().player();
        var profile = AccountState.get(TestServer.host().server()).profile(AccountRuntime.identity(player.getUUID()));
        // The appearance is deep-copied and restored in finally, because the new look is written
        // straight into the live profile.
        var appearance = profile.get("appearance").deepCopy();
        try {
            var look = JsonParser.parseString(Appearance.DEFAULT.json()).getAsJsonObject();
            look.addProperty("name", "Sauce Viejo");
            look.addProperty("title", "h7_title");
            profile.add("appearance", look);
            assertEquals("Sauce Viejo", AccountRuntime.characterName(player.getUUID()));
            assertEquals(Optional.of("h7_title"), AccountRuntime.badge(player.getUUID(), CosmeticCatalog.Kind.TITLE));
            // An emblem the look does not set comes back as Optional of an empty string, not as an
            // empty Optional.
            assertEquals(Optional.of(""), AccountRuntime.badge(player.getUUID(), CosmeticCatalog.Kind.EMBLEM));
            // An unknown UUID yields an empty name, not an exception.
            assertEquals("", AccountRuntime.characterName(UUID.randomUUID()));
        } finally {
            profile.add("appearance", appearance);
        }
    }
}
