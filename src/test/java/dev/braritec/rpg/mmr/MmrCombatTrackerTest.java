/*
 * Checks the damage ledger behind kill attribution and assists: an online attacker's hits make
 * them the winner, self damage and non-positive damage are ignored, an explicit winner turns the
 * damage dealer into an assist, and each death resolves the ledger only once.
 */
package dev.braritec.rpg.mmr;

import com.mojang.authlib.GameProfile;
import dev.braritec.rpg.TestServer;
import net.minecraft.server.level.ClientInformation;
import net.minecraft.server.level.ServerPlayer;
import org.junit.jupiter.api.Test;

import java.util.List;
import java.util.UUID;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

class MmrCombatTrackerTest {

    private static ServerPlayer victim(String name) {
        var server = TestServer.host().server();
        ServerPlayer player = new ServerPlayer(server, server.overworld(), new GameProfile(UUID.randomUUID(), name), ClientInformation.createDefault());
        player.setPos(1450, 70, 1560);
        return player;
    }

    @Test
    void ledgerNamesWinnerAndAssistsOnce() {
        ServerPlayer attacker = TestServer.host().player();
        ServerPlayer first = victim("Blanco1400");
        var sources = first.damageSources();
        MmrCombatTracker.afterDamage(first, sources.playerAttack(first), 50.0F);
        MmrCombatTracker.afterDamage(first, sources.playerAttack(attacker), -3.0F);
        assertNull(MmrCombatTracker.resolve(first, null, System.currentTimeMillis()).winnerId());
        MmrCombatTracker.afterDamage(first, sources.playerAttack(attacker), 12.0F);
        assertEquals(attacker.getUUID(), MmrCombatTracker.resolve(first, null, System.currentTimeMillis()).winnerId());
        assertNull(MmrCombatTracker.resolve(first, null, System.currentTimeMillis()).winnerId());
        ServerPlayer second = victim("Blanco1401");
        MmrCombatTracker.afterDamage(second, sources.playerAttack(attacker), 12.0F);
        UUID finisher = UUID.randomUUID();
        var explicit = MmrCombatTracker.resolve(second, finisher, System.currentTimeMillis());
        assertEquals(finisher, explicit.winnerId());
        assertEquals(List.of(attacker.getUUID()), explicit.assistIds());
    }
}
