/*
 * Checks the character editor's draft and preset requests: a valid draft replaces the stored one, an
 * invalid draft or preset slot is refused with invalid_selection, and a saved preset loads back, in the
 * editor a player whose character is not confirmed yet has in reception.
 */
package dev.braritec.rpg.account;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import dev.braritec.rpg.TestServer;
import java.util.UUID;
import net.fabricmc.fabric.api.networking.v1.ServerPlayNetworking;
import org.junit.jupiter.api.Test;

class AccountDraftPresetTest {
    /**
     * Returns the JSON of the newest account view sent to the player, or fails when none was sent.
     */
    private static JsonObject lastView() {
        var sent = ServerPlayNetworking.sent(TestServer.host().player());
        for (int i = sent.size() - 1; i >= 0; i--)
            if (sent.get(i) instanceof AccountPayloads.PrivateView view) return JsonParser.parseString(view.json()).getAsJsonObject();
        throw new AssertionError("no account view");
    }

    /**
     * Three ticks pass before each request so back-to-back requests are not answered slow_down,
     * and the message of the newest view is returned as the answer.
     */
    private static String request(String session, String action, String json) {
        TestServer.run("tick 3");
        AccountRuntime.request(TestServer.host().player(), new AccountPayloads.Request(session, UUID.randomUUID().toString(), action, json));
        return lastView().get("message").getAsString();
    }

    /**
     * Keeps the default appearance and changes only the name, so whether the draft is accepted
     * turns on the name alone.
     */
    private static String named(String name) {
        JsonObject look = JsonParser.parseString(Appearance.DEFAULT.json()).getAsJsonObject();
        look.addProperty("name", name);
        return look.toString();
    }

    @Test
    void draftsAreValidatedAndPresetsRoundTrip() {
        var player = TestServer.host().player();
        AccountState state = AccountState.get(TestServer.host().server());
        UUID forest = AccountRuntime.identity(player.getUUID());
        JsonObject profile = state.profile(forest);
        // Draft and presets are deep-copied because the profile object is live shared state; the
        // finally block puts the copies back.
        var draft = profile.get("draft").deepCopy();
        var presets = profile.get("presets").deepCopy();
        try {
            FirstCreation.inReception(session -> {
                request(session, "draft", named("Hiedra"));
                assertEquals("Hiedra", state.draft(forest).name());
                // The name admin is refused, and the stored draft keeps Hiedra.
                assertEquals("invalid_selection", request(session, "draft", named("admin")));
                assertEquals("Hiedra", state.draft(forest).name());
                request(session, "preset_save", "1");
                // Slot 1 was accepted just above, while slot 5 is refused.
                assertEquals("invalid_selection", request(session, "preset_save", "5"));
                // The draft is overwritten with Roble so that loading slot 1 can be seen bringing
                // Hiedra back.
                request(session, "draft", named("Roble"));
                request(session, "preset_load", "1");
                assertEquals("Hiedra", state.draft(forest).name());
                // Cancel closes the reception session before the callback returns.
                request(session, "cancel", "{}");
            });
        } finally {
            profile.add("draft", draft);
            profile.add("presets", presets);
            // A few ticks run after the draft and presets are restored, before the next test
            // starts.
            TestServer.run("tick 3");
        }
    }
}
