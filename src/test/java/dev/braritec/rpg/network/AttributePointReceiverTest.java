/*
 * Checks the attribute point receiver: a spend request buys one point of the named attribute,
 * a repeat inside the 2-tick rate limit is dropped, and unknown attributes or a player without
 * points change nothing.
 */
package dev.braritec.rpg.network;

import com.mojang.authlib.GameProfile;
import dev.braritec.rpg.TestServer;
import dev.braritec.rpg.progression.PlayerProgressionAttachments;
import dev.braritec.rpg.progression.PlayerProgressionData;
import dev.braritec.rpg.attributes.PrimaryAttribute;
import dev.braritec.rpg.attributes.PrimaryAttributes;
import net.fabricmc.fabric.api.networking.v1.ServerPlayNetworking;
import net.minecraft.server.level.ClientInformation;
import net.minecraft.server.level.ServerPlayer;
import org.junit.jupiter.api.Test;

import java.util.UUID;

import static org.junit.jupiter.api.Assertions.assertEquals;

class AttributePointReceiverTest {

    @Test
    void spendRequestsBuyPointsWithinTheRateLimit() {
        var server = TestServer.host().server();
        // A standalone player at its own position, so its rate-limit and attribute state do not
        // mix with the host player's; the context has no network handler.
        ServerPlayer player = new ServerPlayer(server, server.overworld(), new GameProfile(UUID.randomUUID(), "Atributos1400"), ClientInformation.createDefault());
        player.setPos(1450, 70, 3450);
        // Starts the player with two available points, since one purchase leaves one and two
        // purchases leave zero.
        PlayerProgressionAttachments.update(player, ignored -> new PlayerProgressionData(4, 5, 2, 0, PrimaryAttributes.empty(), 50));
        var receiver = ServerPlayNetworking.getReceiver(SpendPrimaryAttributePayload.TYPE);
        var context = new ServerPlayNetworking.Context(server, player, null);
        receiver.receive(new SpendPrimaryAttributePayload("strength"), context);
        // Arrives in the same tick as the first request, inside the 2-tick limit, so it is
        // dropped: strength stays at 1 and one point remains.
        receiver.receive(new SpendPrimaryAttributePayload("strength"), context);
        assertEquals(1, PlayerProgressionAttachments.get(player).primaryAttributes().value(PrimaryAttribute.STRENGTH));
        assertEquals(1, PlayerProgressionAttachments.get(player).availableAttributePoints());
        // Three ticks clear the rate limit before the next request.
        TestServer.run("tick 3");
        // Though past the limit, this request spends nothing, so the point count stays at 1.
        receiver.receive(new SpendPrimaryAttributePayload("charisma"), context);
        assertEquals(1, PlayerProgressionAttachments.get(player).availableAttributePoints());
        TestServer.run("tick 3");
        receiver.receive(new SpendPrimaryAttributePayload("luck"), context);
        TestServer.run("tick 3");
        // Sent after another 3 ticks, so the limit allows it, yet it is refused because the
        // earlier luck purchase used the last point: luck is 1, none are left, and two are spent
        // (strength and luck).
        receiver.receive(new SpendPrimaryAttributePayload("luck"), context);
        assertEquals(1, PlayerProgressionAttachments.get(player).primaryAttributes().value(PrimaryAttribute.LUCK));
        assertEquals(0, PlayerProgressionAttachments.get(player).availableAttributePoints());
        assertEquals(2, PlayerProgressionAttachments.get(player).spentAttributePoints());
    }
}
