/*
 * Test helper for the account tests: runs test code as a new connection of a player whose character is
 * not confirmed yet, so the account tick holds it in reception with the editor of a first creation open
 * (its session token handed to the body); then confirms the character back, so the next account tick
 * admits the player and takes it out of reception to where it stood.
 */
package dev.braritec.rpg.account;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import dev.braritec.rpg.TestServer;
import java.util.function.Consumer;
import net.fabricmc.fabric.api.networking.v1.ServerPlayNetworking;
import net.minecraft.server.level.ServerPlayer;

final class FirstCreation {
    private FirstCreation() {
    }

    static void inReception(Consumer<String> body) {
        ServerPlayer player = TestServer.host().player();
        JsonObject profile = AccountState.get(TestServer.host().server()).profile(AccountRuntime.identity(player.getUUID()));
        boolean confirmed = profile.get("confirmed").getAsBoolean();
        AccountRuntime.disconnect(player);
        AccountRuntime.join(player);
        profile.addProperty("confirmed", false);
        try {
            TestServer.run("tick 10");
            if (!AccountRuntime.reception(player)) throw new AssertionError("not held in reception");
            body.accept(session());
        } finally {
            profile.addProperty("confirmed", confirmed);
            TestServer.run("tick 10");
        }
    }

    private static String session() {
        var sent = ServerPlayNetworking.sent(TestServer.host().player());
        for (int i = sent.size() - 1; i >= 0; i--)
            if (sent.get(i) instanceof AccountPayloads.PrivateView view)
                return JsonParser.parseString(view.json()).getAsJsonObject().get("session").getAsString();
        throw new AssertionError("no account view");
    }
}
