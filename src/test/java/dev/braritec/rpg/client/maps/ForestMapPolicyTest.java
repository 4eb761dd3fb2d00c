/*
 * Checks the server map policy on the client: the policy packet restricts map teleports on the
 * connection it arrived on, and the restriction no longer applies once the connection changes.
 */
package dev.braritec.rpg.client.maps;

import static dev.braritec.rpg.client.BraritecRpgClientTest.client;
import static dev.braritec.rpg.client.BraritecRpgClientTest.receive;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dev.braritec.rpg.industry.maps.MapPolicyView;
import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientPacketListener;
import org.junit.jupiter.api.Test;

class ForestMapPolicyTest {
    @Test
    void policyHoldsOnlyForTheConnectionItArrivedOn() {
        Minecraft mc = client();
        receive(new MapPolicyView(true, "applied"));
        assertTrue(ForestMapPolicy.restricted());
        assertEquals("applied", ForestMapPolicy.state());
        ClientPacketListener original = mc.getConnection();
        mc.setConnection(new ClientPacketListener(mc));
        try {
            assertFalse(ForestMapPolicy.restricted());
            assertEquals("absent", ForestMapPolicy.state());
        } finally {
            mc.setConnection(original);
        }
        receive(new MapPolicyView(false, "partial"));
        assertFalse(ForestMapPolicy.restricted());
    }
}
