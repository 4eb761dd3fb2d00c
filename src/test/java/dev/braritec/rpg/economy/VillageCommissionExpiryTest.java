/*
 * Checks the "village_commissions" tick task: a contract past its expiry is dropped, the online
 * player is told and loses standing with that village, while an unexpired contract stays.
 */
package dev.braritec.rpg.economy;

import dev.braritec.rpg.TestServer;
import org.junit.jupiter.api.Test;

import java.util.List;
import java.util.UUID;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

class VillageCommissionExpiryTest {

    @Test
    void expiredContractsAreDroppedAndReported() {
        // The server comes from the shared test host, so commission state and standing persist
        // between tests in the same run.
        var server = TestServer.host().server();
        var state = VillageCommissionState.get(server);
        String player = TestServer.host().player().getUUID().toString(), other = UUID.randomUUID().toString();
        long now = server.overworld().getGameTime();
        // Expiring at the largest possible time drops every contract left over from earlier tests,
        // so each player starts with no active contract.
        state.expire(Long.MAX_VALUE);
        // Standing outlives single tests, so the failure count is read first and the assertion
        // below compares against it plus one.
        int failed = state.standing(player, "village:1400").failed();
        // This contract expires one tick after now, so the 200 ticks run below pass it; the other
        // player's expires a million ticks later and must survive.
        state.accept(new VillageCommission(player, "village:1400", "board:1400", "clear_threats", "", 8, 0, now - 100, now + 1, List.of()), Long.MAX_VALUE);
        state.accept(new VillageCommission(other, "village:1400", "board:1400", "clear_threats", "", 8, 0, now, now + 1_000_000, List.of()), Long.MAX_VALUE);
        assertNotNull(state.active(player));
        // Running 200 ticks advances game time past now + 1, and the captured output holds the
        // chat lines sent during those ticks.
        String out = TestServer.run("tick 200");
        assertTrue(out.contains("chat: village_commission.braritec_rpg.expired"));
        assertNull(state.active(player));
        assertEquals(failed + 1, state.standing(player, "village:1400").failed());
        assertNotNull(state.active(other));
        // Drops the other player's contract as well, so later tests do not see it.
        state.expire(Long.MAX_VALUE);
    }
}
