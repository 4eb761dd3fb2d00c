/*
 * Checks the account connection hooks and loop: a disconnect drops the player's open editor session,
 * so its requests go unanswered, a join maps the player back to the same forest identity, the tick
 * loop re-joins and publishes a dropped player, and admission stays once a character is confirmed.
 */
package dev.braritec.rpg.account;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.gson.JsonParser;
import dev.braritec.rpg.TestServer;
import dev.braritec.rpg.industry.IndustryAdmission;
import java.util.UUID;
import net.fabricmc.fabric.api.networking.v1.ServerPlayNetworking;
import org.junit.jupiter.api.Test;

class AccountConnectionTest {
    /**
     * Counting every PrivateView sent so far lets a test compare counts before and after a
     * request, which shows whether the request got an answer.
     */
    private static long views() {
        return ServerPlayNetworking.sent(TestServer.host().player()).stream().filter(p -> p instanceof AccountPayloads.PrivateView).count();
    }

    /**
     * Scans the sent payloads from the newest backwards and returns the session id of the latest
     * account view.
     */
    private static String session() {
        var sent = ServerPlayNetworking.sent(TestServer.host().player());
        for (int i = sent.size() - 1; i >= 0; i--)
            if (sent.get(i) instanceof AccountPayloads.PrivateView view)
                return JsonParser.parseString(view.json()).getAsJsonObject().get("session").getAsString();
        throw new AssertionError("no account view");
    }

    @Test
    void disconnectDropsTheSessionAndJoinRestoresTheIdentity() {
        var player = TestServer.host().player();
        UUID forest = AccountRuntime.identity(player.getUUID());
        try {
            TestServer.run("/cuenta");
            String session = session();
            // Ticks pass before the disconnect, as other tests leave between editor requests, so
            // the following request is not cut short by the rate limit.
            TestServer.run("tick 3");
            AccountRuntime.disconnect(player);
            long before = views();
            AccountRuntime.request(player, new AccountPayloads.Request(session, UUID.randomUUID().toString(), "refresh", "{}"));
            assertEquals(before, views());
        } finally {
            // The player rejoins in finally so the shared player comes back even after a failed
            // assertion, and the forest identity read before must come back unchanged.
            AccountRuntime.join(player);
        }
        assertEquals(forest, AccountRuntime.identity(player.getUUID()));
        assertTrue(TestServer.run("/cuenta").contains("payload: braritec_rpg:account_private"));
        TestServer.run("tick 3");
    }

    @Test
    void tickRejoinsPublishesAndKeepsAdmissionSticky() {
        var player = TestServer.host().player();
        AccountRuntime.disconnect(player);
        // After a disconnect with no join, a hundred ticks are enough for the loop to rejoin the
        // player and send an appearance payload.
        assertTrue(TestServer.run("tick 100").contains("payload: braritec_rpg:account_appearance"));
        IndustryAdmission.at(1090, 3090, () -> {
            var profile = AccountState.get(TestServer.host().server()).profile(AccountRuntime.identity(player.getUUID()));
            TestServer.run("tick 10");
            // Confirmation is unset while the player is admitted, and blocked must stay false
            // because admission, once given, is kept.
            profile.addProperty("confirmed", false);
            assertFalse(AccountRuntime.blocked(player));
        });
    }
}
