/*
 * Checks a combat logout as Fabric's order runs it: of two players who logged in (PlayerList.placeNewPlayer),
 * the one hit by the other leaves mid-combat (Fabric's DISCONNECT at the head of onDisconnect, then
 * PlayerList.remove, whose survival combat penalty kills the leaver for its opponent), and the logout is settled
 * once: the opponent is told of one win.
 */
package dev.braritec.rpg.mmr;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.mojang.authlib.GameProfile;
import dev.braritec.rpg.TestServer;
import dev.braritec.rpg.pvp.SurvivalCombat;
import java.util.UUID;
import java.util.stream.Collectors;
import net.fabricmc.fabric.api.networking.v1.ServerPlayConnectionEvents;
import net.minecraft.network.Connection;
import net.minecraft.network.DisconnectionDetails;
import net.minecraft.network.chat.Component;
import net.minecraft.network.protocol.game.ClientboundSystemChatPacket;
import net.minecraft.server.level.ClientInformation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.network.CommonListenerCookie;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import org.junit.jupiter.api.Test;

class MmrCombatLogoutTest {
    /**
     * login builds a player at (x, 70, 1480.5) and runs the full placeNewPlayer join over the
     * given connection, so the join hooks run as they would for a real login.
     */
    private static ServerPlayer login(Connection connection, String name, double x) {
        var server = TestServer.host().server();
        GameProfile profile = new GameProfile(UUID.randomUUID(), name);
        ServerPlayer player = new ServerPlayer(server, server.overworld(), profile, ClientInformation.createDefault());
        player.setPos(x, 70, 1480.5);
        server.getPlayerList().placeNewPlayer(connection, player, CommonListenerCookie.createInitial(profile, false));
        return player;
    }

    @Test
    void aCombatLogoutIsSettledOnce() {
        var server = TestServer.host().server();
        // The winner's connection is kept in a variable so the packets sent to the winner can be
        // read back afterwards.
        Connection winnerConnection = new Connection();
        // The two players are placed one block apart on x, at 1460.5 and 1461.5.
        ServerPlayer winner = login(winnerConnection, "Vencedor41", 1460.5);
        ServerPlayer leaver = login(new Connection(), "Fugado41", 1461.5);
        try {
            // The winner hits the leaver with an iron sword; the health check confirms the hit
            // landed before the leaver goes.
            winner.setItemInHand(InteractionHand.MAIN_HAND, new ItemStack(Items.IRON_SWORD));
            winner.attack(leaver);
            assertTrue(leaver.getHealth() < leaver.getMaxHealth());
            // The DISCONNECT event is invoked by hand and then onDisconnect is called, so both
            // steps of the leave run in Fabric's order.
            ServerPlayConnectionEvents.DISCONNECT.invoker().onPlayDisconnect(leaver.connection, server);
            leaver.connection.onDisconnect(new DisconnectionDetails(Component.literal("left")));
            // Two ticks are run so that the result messages have been sent before the packets are
            // read.
            TestServer.run("tick 2");
            // Only system chat packets are kept, each reduced to its text, and they are joined
            // with newlines so the messages can be searched and counted.
            String told = winnerConnection.takeSentPackets().stream().filter(ClientboundSystemChatPacket.class::isInstance)
                    .map(packet -> ((ClientboundSystemChatPacket) packet).content().getString()).collect(Collectors.joining("\n"));
            // The leaver must be dead and the winner told of the combat logout win; told is given
            // as the failure message so a failure shows what was sent.
            assertTrue(leaver.isDeadOrDying() && told.contains("mmr.braritec_rpg.combat_logout_win"), told);
            // split with limit -1 keeps empty trailing pieces, so the piece count minus one is the
            // number of win messages: one message gives 2 pieces and a count of 1, two give 3 and
            // a count of 2.
            assertEquals(1, told.split("mmr.braritec_rpg.pvp.win", -1).length - 1, told);
        } finally {
            // Only the winner needs cleanup, clearing its combat state and removing it from the
            // player list, because the leaver was already taken out by onDisconnect.
            SurvivalCombat.clear(winner);
            server.getPlayerList().remove(winner);
            TestServer.run("tick 0");
        }
    }
}
