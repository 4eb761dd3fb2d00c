/*
 * Checks the contextual journal: carried items reveal ideas, /rpgjournal follows, hides and
 * restores only known ideas with a short cooldown, and a document request pushes a fresh journal.
 */
package dev.braritec.rpg.adventure;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dev.braritec.rpg.TestServer;
import dev.braritec.rpg.account.AccountRuntime;
import dev.braritec.rpg.account.AccountState;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import org.junit.jupiter.api.Test;

class ContextJournalTest {
    /**
     * Marks the profile confirmed only for the length of observe, and the finally block puts the
     * earlier flag back even if observe throws.
     */
    private static void observeAsAdmitted(net.minecraft.server.level.ServerPlayer player) {
        var profile = AccountState.get(TestServer.host().server()).profile(AccountRuntime.identity(player.getUUID()));
        boolean confirmed = profile.get("confirmed").getAsBoolean();
        profile.addProperty("confirmed", true);
        try {
            ContextJournal.observe(player);
        } finally {
            profile.addProperty("confirmed", confirmed);
        }
    }

    @Test
    void carriedItemRevealsIdeaAndCommandsFollowHideAndRestore() {
        var player = TestServer.host().player();
        var state = ContextJournalState.get(TestServer.host().server());
        // Keeps the player's notes so that the finally block can restore them.
        var before = state.notes(player.getUUID());
        try {
            player.getInventory().add(new ItemStack(Items.FISHING_ROD));
            // Carrying a fishing rod during observe reveals the "fishing" idea.
            observeAsAdmitted(player);
            assertTrue(state.notes(player.getUUID()).known().contains("fishing"));
            // Waiting six ticks before a command clears the command cooldown.
            TestServer.run("tick 6");
            TestServer.run("/rpgjournal follow fishing");
            assertEquals("fishing", state.notes(player.getUUID()).focus());
            TestServer.run("/rpgjournal hide fishing");
            // This hide came with no ticks after follow, so the cooldown drops it and the focus
            // stays on fishing.
            assertEquals("fishing", state.notes(player.getUUID()).focus());
            TestServer.run("tick 6");
            TestServer.run("/rpgjournal hide fishing");
            // Once the cooldown has passed, hiding the followed idea also clears the focus to "".
            assertEquals("", state.notes(player.getUUID()).focus());
            assertTrue(state.notes(player.getUUID()).hidden().contains("fishing"));
            assertEquals(1, ContextJournal.snapshot(player).hidden());
            // With fishing hidden, the first entry in the snapshot is server_rules.
            assertEquals("server_rules", ContextJournal.snapshot(player).entries().getFirst().id());
            TestServer.run("tick 6");
            // Following an unknown idea must not start the cooldown, since the restore straight
            // after it still empties the hidden set.
            TestServer.run("/rpgjournal follow not_an_idea");
            TestServer.run("/rpgjournal restore");
            assertTrue(state.notes(player.getUUID()).hidden().isEmpty());
        } finally {
            player.getInventory().clearContent();
            state.put(player.getUUID(), before);
        }
    }

    @Test
    void documentCommandPushesAFreshJournalOncePerCooldown() {
        // Six ticks, then "document none", then six more ticks, so the survival request starts
        // with no document open and no cooldown running.
        TestServer.run("tick 6");
        TestServer.run("/rpgjournal document none");
        TestServer.run("tick 6");
        assertTrue(TestServer.run("/rpgjournal document survival").contains("payload: braritec_rpg:context_journal_v3"));
        // Repeating the same document right away sends no payload.
        assertFalse(TestServer.run("/rpgjournal document survival").contains("payload:"));
        TestServer.run("tick 6");
        // Six ticks later, the same document again still sends nothing.
        assertFalse(TestServer.run("/rpgjournal document survival").contains("payload:"));
        // Closing the document leaves the next test with no document open.
        TestServer.run("/rpgjournal document none");
    }

    @Test
    void buildingExamplesDocumentFitsThePayload() {
        TestServer.run("tick 6");
        // The output is captured before cleanup; a payload line in it shows the large document was
        // sent.
        String out = TestServer.run("/rpgjournal document building_examples");
        TestServer.run("tick 6");
        TestServer.run("/rpgjournal document none");
        assertTrue(out.contains("payload: braritec_rpg:context_journal_v3"), out);
    }
}
