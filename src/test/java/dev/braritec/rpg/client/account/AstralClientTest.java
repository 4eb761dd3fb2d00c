/*
 * Checks the astral remote viewpoint: an active view for the player's dimension is taken and
 * faces its target, a view for another dimension is ignored, an inactive update with the same
 * lease ends it, and a changed connection drops it.
 */
package dev.braritec.rpg.client.account;

import static dev.braritec.rpg.client.BraritecRpgClientTest.client;
import static dev.braritec.rpg.client.BraritecRpgClientTest.receive;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dev.braritec.rpg.industry.spirit.AstralView;
import java.util.UUID;
import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientPacketListener;
import net.minecraft.world.phys.Vec3;
import org.junit.jupiter.api.Test;

class AstralClientTest {
    /**
     * The view runs from (2210, 80, 2210) toward (2210, 81, 2211), one block up and one block
     * south; 1 and 200 are passed as given.
     */
    private static AstralView view(UUID lease, String dimension, boolean active) {
        return new AstralView(lease, dimension, new Vec3(2210, 80, 2210), new Vec3(2210, 81, 2211), 1, 200, active);
    }

    @Test
    void activeViewHoldsUntilEndedOrOffItsDimension() {
        Minecraft mc = client();
        // Clears any view left by an earlier test before the lease checks start.
        AstralClient.clear();
        UUID lease = UUID.randomUUID();
        // The client level is the overworld, so a nether view is not taken.
        receive(view(lease, "minecraft:the_nether", true));
        assertFalse(AstralClient.active());
        receive(view(lease, "minecraft:overworld", true));
        assertTrue(AstralClient.active());
        // With a rise of 1 over a horizontal distance of 1 the angle is 45 degrees upward, which
        // Minecraft writes as pitch -45.
        assertEquals(-45.0F, AstralClient.pitch(AstralClient.view()), 0.01F);
        // An inactive update with a different lease is ignored and the view holds.
        receive(view(UUID.randomUUID(), "minecraft:overworld", false));
        assertTrue(AstralClient.active());
        // An inactive update with the matching lease ends the view.
        receive(view(lease, "minecraft:overworld", false));
        assertFalse(AstralClient.active());
    }

    @Test
    void changedConnectionDropsTheView() {
        Minecraft mc = client();
        receive(view(UUID.randomUUID(), "minecraft:overworld", true));
        ClientPacketListener original = mc.getConnection();
        // Swapping in a new packet listener stands for a changed connection, and the view must be
        // dropped.
        mc.setConnection(new ClientPacketListener(mc));
        try {
            assertFalse(AstralClient.active());
        } finally {
            mc.setConnection(original);
        }
        // Checked again after the original connection is back, which shows that the dropped view
        // does not come back.
        assertFalse(AstralClient.active());
    }
}
