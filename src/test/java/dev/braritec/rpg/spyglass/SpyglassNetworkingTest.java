/*
 * Checks the spyglass inspection request: it is answered with a response carrying the request's
 * sequence (empty while the player is not scoping), and a second request within four ticks is
 * dropped by the rate limit; a player looking through the vanilla spyglass at a zombie gets the
 * zombie's snapshot.
 */
package dev.braritec.rpg.spyglass;

import dev.braritec.rpg.TestServer;
import dev.braritec.rpg.industry.IndustryAdmission;
import net.fabricmc.fabric.api.networking.v1.ServerPlayNetworking;
import net.minecraft.core.BlockPos;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.EntitySpawnReason;
import net.minecraft.world.entity.EntityTypes;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertTrue;

class SpyglassNetworkingTest {
    private static int ask(int sequence) {
        var player = TestServer.host().player();
        ServerPlayNetworking.getReceiver(SpyglassInspectRequestPayload.TYPE).receive(new SpyglassInspectRequestPayload(sequence),
                new ServerPlayNetworking.Context(player.level().getServer(), player, payload -> { }));
        return ServerPlayNetworking.sent(player).size();
    }

    @Test
    void requestIsAnsweredWithItsSequenceAndRateLimited() {
        var player = TestServer.host().player();
        try {
            TestServer.run("tick 5");
            int before = ServerPlayNetworking.sent(player).size();
            assertEquals(before + 1, ask(1207));
            var response = assertInstanceOf(SpyglassInspectResponsePayload.class, ServerPlayNetworking.sent(player).getLast());
            assertEquals(1207, response.sequence());
            assertTrue(response.target().isEmpty());
            assertEquals(before + 1, ask(1208));
        } finally {
            TestServer.run("tick 0");
        }
    }

    /* Zombie 4 blocks east at eye height, spyglass raised facing east: the answer names the zombie. */
    @Test
    void scopedZombieIsInspected() {
        IndustryAdmission.at(2510, 4230, () -> {
            var player = TestServer.host().player();
            var zombie = EntityTypes.ZOMBIE.spawn(player.level(), new BlockPos(2514, 70, 4230), EntitySpawnReason.NATURAL);
            player.setItemInHand(InteractionHand.MAIN_HAND, new ItemStack(Items.SPYGLASS));
            player.setYRot(-90);
            player.setXRot(0);
            try {
                Items.SPYGLASS.use(player.level(), player, InteractionHand.MAIN_HAND);
                assertTrue(player.isScoping());
                TestServer.run("tick 5");
                ask(1310);
                var response = assertInstanceOf(SpyglassInspectResponsePayload.class, ServerPlayNetworking.sent(player).getLast());
                assertEquals(zombie.getId(), response.target().orElseThrow().entityId());
            } finally {
                player.stopUsingItem();
                zombie.discard();
            }
        });
    }
}
