/*
 * Test helper: runs test code as a new connection of the test player whose character is not confirmed
 * yet, so the account gate blocks it (and the account tick, every 10 ticks, holds it in reception with
 * the editor of a first creation open); then confirms the character back, so the next account tick
 * admits the player and takes it out of reception to where it stood.
 */
package dev.braritec.rpg.account;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import dev.braritec.rpg.TestServer;
import java.util.function.Consumer;
import net.fabricmc.fabric.api.networking.v1.ServerPlayNetworking;
import net.minecraft.server.level.ServerPlayer;

public final class FirstCreation {
    private FirstCreation() {
    }

    public static void newConnection(Runnable body) {
        ServerPlayer player = TestServer.host().player();
        JsonObject profile = AccountState.get(TestServer.host().server()).profile(AccountRuntime.identity(player.getUUID()));
        boolean confirmed = profile.get("confirmed").getAsBoolean();
        AccountRuntime.disconnect(player);
        AccountRuntime.join(player);
        profile.addProperty("confirmed", false);
        try {
            body.run();
        } finally {
            profile.addProperty("confirmed", confirmed);
            TestServer.run("tick 10");
        }
    }

    /** Holds the player in reception first; the body gets the editor session's token. */
    static void inReception(Consumer<String> body) {
        newConnection(() -> {
            TestServer.run("tick 10");
            if (!AccountRuntime.reception(TestServer.host().player())) throw new AssertionError("not held in reception");
            body.accept(session());
        });
    }

    private static String session() {
        var sent = ServerPlayNetworking.sent(TestServer.host().player());
        for (int i = sent.size() - 1; i >= 0; i--)
            if (sent.get(i) instanceof AccountPayloads.PrivateView view)
                return JsonParser.parseString(view.json()).getAsJsonObject().get("session").getAsString();
        throw new AssertionError("no account view");
    }
}
