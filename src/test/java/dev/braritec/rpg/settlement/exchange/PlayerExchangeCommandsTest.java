/*
 * Checks the /intercambiar trade command: its help line, the refusal to trade with oneself and
 * the refusal of an unknown invitation.
 */
package dev.braritec.rpg.settlement.exchange;

import dev.braritec.rpg.TestServer;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertTrue;

class PlayerExchangeCommandsTest {
    @Test
    void helpSelfInviteAndUnknownInvitation() {
        assertTrue(TestServer.run("/intercambiar").contains("exchange.braritec_rpg.command_help"));
        String self = TestServer.run("/intercambiar proponer Tester");
        assertTrue(self.contains("intercambio.brief") && !self.contains("invite_sent"), self);
        assertTrue(TestServer.run("/intercambiar aceptar 00000000-0000-0000-0000-000000000001").contains("exchange.braritec_rpg.invite_unavailable"));
    }
}
