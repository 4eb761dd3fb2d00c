/*
 * Checks the economic transaction journal: a refused or throwing mutation puts the inventory back,
 * a player listed twice is refused before anything runs, and a committed one keeps its change and
 * locks the player (refusing further transactions) until the journal tick has written it.
 */
package dev.braritec.rpg.settlement.exchange;

import com.mojang.authlib.GameProfile;
import dev.braritec.rpg.TestServer;
import net.minecraft.server.level.ClientInformation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import org.junit.jupiter.api.Test;

import java.util.List;
import java.util.UUID;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

class EconomyJournalTest {
    @Test
    void refusedMutationRollsBackAndCommittedOneLocksUntilWritten() {
        ServerPlayer tester = TestServer.host().player();
        ServerPlayer trader = new ServerPlayer(TestServer.host().server(), tester.level(),
                new GameProfile(UUID.randomUUID(), "Mercader"), ClientInformation.createDefault());
        trader.getInventory().setItem(0, new ItemStack(Items.EMERALD, 5));
        assertFalse(EconomyJournal.run(List.of(trader), "test_refused", () -> { trader.getInventory().setItem(0, ItemStack.EMPTY); return false; }));
        assertEquals(5, trader.getInventory().getItem(0).getCount());
        assertFalse(EconomyJournal.run(List.of(trader), "test_throws", () -> { trader.getInventory().setItem(0, ItemStack.EMPTY); throw new IllegalStateException("fallo"); }));
        assertEquals(5, trader.getInventory().getItem(0).getCount());
        boolean[] ran = {false};
        assertFalse(EconomyJournal.run(List.of(trader, trader), "test_twice", () -> ran[0] = true));
        assertFalse(ran[0]);
        assertTrue(EconomyJournal.run(List.of(trader), "test_commit", () -> { trader.getInventory().getItem(0).shrink(1); return true; }));
        assertTrue(EconomyJournal.locked(trader));
        assertFalse(EconomyJournal.run(List.of(trader), "test_while_locked", () -> true));
        // The journal is written off the server thread, so the wait is bounded in time, not ticks.
        for (long until = System.currentTimeMillis() + 10_000; EconomyJournal.locked(trader) && System.currentTimeMillis() < until; ) TestServer.run("tick 1");
        assertFalse(EconomyJournal.locked(trader));
        assertEquals(4, trader.getInventory().getItem(0).getCount());
    }
}
