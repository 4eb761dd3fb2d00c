/*
 * Checks the regeneration totem pulse outside PvP: a hurt player is healed by the pulse amount,
 * while a player at full health or dead is refused.
 */
package dev.braritec.rpg.combat;

import com.mojang.authlib.GameProfile;
import dev.braritec.rpg.TestServer;
import net.minecraft.server.level.ClientInformation;
import net.minecraft.server.level.ServerPlayer;
import org.junit.jupiter.api.Test;

import java.util.UUID;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

class CombatSupportTest {

    @Test
    void totemHealsOnlyHurtLivingPlayers() {
        var server = TestServer.host().server();
        ServerPlayer player = new ServerPlayer(server, server.overworld(), new GameProfile(UUID.randomUUID(), "Herida1400"), ClientInformation.createDefault());
        player.setPos(1560, 70, 1560);
        assertFalse(CombatSupport.totem(player));
        player.setHealth(10.0F);
        assertTrue(CombatSupport.totem(player));
        assertEquals(10.0F + CombatSupport.TOTEM_HEAL, player.getHealth());
        player.setHealth(0.0F);
        assertFalse(CombatSupport.totem(player));
    }
}
