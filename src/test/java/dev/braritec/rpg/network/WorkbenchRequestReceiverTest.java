/*
 * Checks the progression workbench request receiver: a request for a spot without a workbench is
 * answered with an unavailable state and buys nothing, and a second refresh inside the 20-tick
 * refresh limit is dropped.
 */
package dev.braritec.rpg.network;

import com.mojang.authlib.GameProfile;
import dev.braritec.rpg.TestServer;
import dev.braritec.rpg.attributes.PrimaryAttributes;
import dev.braritec.rpg.progression.PlayerProgressionAttachments;
import dev.braritec.rpg.progression.PlayerProgressionData;
import net.fabricmc.fabric.api.networking.v1.ServerPlayNetworking;
import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ClientInformation;
import net.minecraft.server.level.ServerPlayer;
import org.junit.jupiter.api.Test;

import java.util.UUID;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

class WorkbenchRequestReceiverTest {

    /**
     * Counts the workbench state payloads among those recorded as sent to this player.
     */
    private static long states(ServerPlayer player) {
        return ServerPlayNetworking.sent(player).stream().filter(ProgressionWorkbenchStatePayload.class::isInstance).count();
    }

    @Test
    void requestsAwayFromAWorkbenchAreRefusedAndRefreshIsLimited() {
        var server = TestServer.host().server();
        ServerPlayer player = new ServerPlayer(server, server.overworld(), new GameProfile(UUID.randomUUID(), "Aprendiz1400"), ClientInformation.createDefault());
        player.setPos(1570, 70, 3570);
        // Gives the player two available points, which the final check expects still to be there.
        PlayerProgressionAttachments.update(player, ignored -> new PlayerProgressionData(4, 5, 2, 0, PrimaryAttributes.empty(), 50));
        var receiver = ServerPlayNetworking.getReceiver(ProgressionWorkbenchRequestPayload.TYPE);
        var context = new ServerPlayNetworking.Context(server, player, null);
        // One block east of the player, where the test places no workbench.
        BlockPos empty = new BlockPos(1571, 70, 3570);
        receiver.receive(new ProgressionWorkbenchRequestPayload(empty, ProgressionWorkbenchAction.REFRESH), context);
        // A second refresh in the same tick falls inside the 20-tick refresh limit, so only one
        // state is sent.
        receiver.receive(new ProgressionWorkbenchRequestPayload(empty, ProgressionWorkbenchAction.REFRESH), context);
        assertEquals(1, states(player));
        // The single reply reports the workbench as not accessible.
        var state = (ProgressionWorkbenchStatePayload) ServerPlayNetworking.sent(player).getLast();
        assertFalse(state.accessible());
        // A spend request is answered with a second state despite the refresh limit, yet it buys
        // nothing, because no workbench stands there.
        receiver.receive(new ProgressionWorkbenchRequestPayload(empty, ProgressionWorkbenchAction.SPEND_STRENGTH), context);
        assertEquals(2, states(player));
        assertEquals(2, PlayerProgressionAttachments.get(player).availableAttributePoints());
        // Flushes the tick so the sent payloads do not reach later runs.
        TestServer.run("tick 0");
    }
}
