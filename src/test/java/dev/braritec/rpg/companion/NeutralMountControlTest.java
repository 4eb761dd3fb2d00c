/*
 * Checks the "neutral_mount_control" pass: a saddled neutral mount keeps its owner in the saddle,
 * while anyone else who ends up riding it is thrown off on the next tick.
 */
package dev.braritec.rpg.companion;

import com.mojang.authlib.GameProfile;
import dev.braritec.rpg.TestServer;
import net.minecraft.network.protocol.game.ServerboundInteractPacket;
import net.minecraft.server.level.ClientInformation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.EntityTypes;
import net.minecraft.world.entity.animal.goat.Goat;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import org.junit.jupiter.api.Test;

import java.util.UUID;

import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;

/**
 * One goat and two riders: the host player saddles the goat and so becomes its owner, while a
 * second ServerPlayer with a random profile plays the stranger.
 */
class NeutralMountControlTest {

    /**
     * The stranger must be off the goat within one tick. The owner, who mounts with a plain click,
     * must still be riding after a tick.
     */
    @Test
    void onlyTheOwnerStaysInTheSaddle() {
        var server = TestServer.host().server();
        var owner = TestServer.host().player();
        Goat goat = new Goat(EntityTypes.GOAT, owner.level());
        goat.setPos(1480, 70, 3595);
        owner.level().addFreshEntity(goat);
        var use = ServerboundInteractPacket.createInteractionPacket(goat, false, InteractionHand.MAIN_HAND, goat.position());
        // The position is recorded now, because riding moves the owner; the finally block
        // teleports the owner back here.
        var start = owner.position();
        ServerPlayer stranger = new ServerPlayer(server, server.overworld(), new GameProfile(UUID.randomUUID(), "Jinete1400"), ClientInformation.createDefault());
        try {
            owner.setItemInHand(InteractionHand.MAIN_HAND, new ItemStack(Items.SADDLE));
            // With a saddle in hand, this click binds the goat to the owner and saddles it, as
            // NeutralMountServiceTest checks.
            owner.connection.handleInteract(use);
            // The stranger is forced onto the goat, so the test does not depend on whether a
            // stranger's click could mount it. The next line confirms the riding really started.
            stranger.startRiding(goat, true, false);
            assertSame(goat, stranger.getVehicle());
            // A single tick is enough for the pass to throw the stranger off.
            TestServer.run("tick 1");
            assertNull(stranger.getVehicle());
            // The same packet with an empty hand is a plain click, which mounts the goat.
            owner.setItemInHand(InteractionHand.MAIN_HAND, ItemStack.EMPTY);
            owner.connection.handleInteract(use);
            TestServer.run("tick 1");
            assertSame(goat, owner.getVehicle());
        } finally {
            owner.stopRiding();
            owner.teleportTo(start.x, start.y, start.z);
            stranger.stopRiding();
            goat.discard();
            owner.setItemInHand(InteractionHand.MAIN_HAND, ItemStack.EMPTY);
            TestServer.run("tick 1");
        }
    }
}
