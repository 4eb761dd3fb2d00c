/*
 * Checks community creation requests: a catalogue query is answered with the catalogue, a second
 * query within 3 ticks is answered busy, a change sent with a stale ticket is answered changed,
 * and bad filters or a non-object body are answered with their error codes.
 */
package dev.braritec.rpg.building;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.mojang.authlib.GameProfile;
import dev.braritec.rpg.TestServer;
import dev.braritec.rpg.building.community.CreationPayload;
import net.fabricmc.fabric.api.networking.v1.ServerPlayNetworking;
import net.minecraft.server.level.ClientInformation;
import net.minecraft.server.level.ServerPlayer;
import org.junit.jupiter.api.Test;

import java.util.UUID;

import static org.junit.jupiter.api.Assertions.assertEquals;

class CreationRequestTest {

    private static JsonObject ask(ServerPlayer player, String action, String json) {
        var server = TestServer.host().server();
        ServerPlayNetworking.getReceiver(CreationPayload.Request.TYPE)
                .receive(new CreationPayload.Request(UUID.randomUUID(), UUID.randomUUID(), action, json), new ServerPlayNetworking.Context(server, player, null));
        TestServer.run("tick 1");
        var reply = (CreationPayload.Reply) ServerPlayNetworking.sent(player).getLast();
        return JsonParser.parseString(reply.json()).getAsJsonObject();
    }

    @Test
    void queriesAreThrottledAndChangesNeedTheTicket() {
        var server = TestServer.host().server();
        ServerPlayer player = new ServerPlayer(server, server.overworld(), new GameProfile(UUID.randomUUID(), "Arquitecta1400"), ClientInformation.createDefault());
        player.setPos(1560, 70, 3560);
        assertEquals("catalogue", ask(player, "list", "{}").get("status").getAsString());
        assertEquals("busy", ask(player, "list", "{}").get("status").getAsString());
        assertEquals("changed", ask(player, "withdraw", "{}").get("status").getAsString());
        TestServer.run("tick 3");
        assertEquals("filter_bounds", ask(player, "list", "{\"difficulty\":\"insane\"}").get("status").getAsString());
        TestServer.run("tick 3");
        assertEquals("invalid_document", ask(player, "list", "[]").get("status").getAsString());
    }
}
