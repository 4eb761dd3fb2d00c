/*
 * Checks new-player PvP protection in play: a hit on a protected player is blocked and the attacker
 * told why, a protected attacker's hit goes through but costs their protection, environmental
 * damage is never filtered, and the protection only counts down while the player is admitted (not while
 * a new connection whose character is not confirmed yet is held by the account gate).
 */
package dev.braritec.rpg.pvp;

import com.mojang.authlib.GameProfile;
import dev.braritec.rpg.TestServer;
import dev.braritec.rpg.account.FirstCreation;
import dev.braritec.rpg.industry.IndustryAdmission;
import java.nio.charset.StandardCharsets;
import java.util.UUID;
import net.minecraft.server.level.ClientInformation;
import net.minecraft.server.level.ServerPlayer;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

class NewPlayerPvpProtectionDamageTest {
    /**
     * The rival is built without joining the player list, and its UUID is derived from a fixed
     * string, so each run uses the same identity.
     */
    private static ServerPlayer rival() {
        var server = TestServer.host().server();
        UUID id = UUID.nameUUIDFromBytes("pvp-protection-rival-1200".getBytes(StandardCharsets.UTF_8));
        ServerPlayer rival = new ServerPlayer(server, server.overworld(), new GameProfile(id, "Novato1200"), ClientInformation.createDefault());
        // The rival stands inside the area passed to IndustryAdmission.at below.
        rival.setPos(1215.5, 70, 3215.5);
        return rival;
    }

    @Test
    void protectedVictimsAreSparedAndProtectedAttackersForfeit() {
        var player = TestServer.host().player();
        var saved = NewPlayerPvpProtectionAttachments.get(player);
        IndustryAdmission.at(1215, 3215, () -> {
            var level = TestServer.host().server().overworld();
            ServerPlayer rival = rival();
            // The damage source is an attack by the test player, so each rival.hurtServer call
            // below is a hit from the player on the rival.
            var hit = rival.damageSources().playerAttack(player);
            try {
                rival.setAttached(NewPlayerPvpProtectionAttachments.PROTECTION, NewPlayerPvpProtectionState.initial());
                // A protected victim hit by a forfeited attacker is the case that must block
                // damage.
                player.setAttached(NewPlayerPvpProtectionAttachments.PROTECTION, NewPlayerPvpProtectionState.initial().forfeit());
                // A refused hit returns false and leaves the rival at full health.
                assertFalse(rival.hurtServer(level, hit, 2.0F));
                assertEquals(rival.getMaxHealth(), rival.getHealth());
                assertTrue(TestServer.run("tick 0").contains("pvp_protection.braritec_rpg.target_protected"));
                // With the rival's protection removed and the attacker protected again, the next
                // hit lands and the attacker loses its protection.
                rival.removeAttached(NewPlayerPvpProtectionAttachments.PROTECTION);
                player.setAttached(NewPlayerPvpProtectionAttachments.PROTECTION, NewPlayerPvpProtectionState.initial());
                assertTrue(rival.hurtServer(level, hit, 2.0F));
                assertFalse(NewPlayerPvpProtectionAttachments.isActive(player));
                // The protection state is kept with forfeited set, which makes it inactive.
                assertTrue(NewPlayerPvpProtectionAttachments.get(player).forfeited());
                player.setAttached(NewPlayerPvpProtectionAttachments.PROTECTION, NewPlayerPvpProtectionState.initial());
                // Generic damage has no attacking player, so it lands and the fresh protection
                // stays active.
                assertTrue(player.hurtServer(level, player.damageSources().generic(), 2.0F));
                assertTrue(NewPlayerPvpProtectionAttachments.isActive(player));
            } finally {
                // Health is restored because the generic hit really damaged the test player.
                player.setHealth(player.getMaxHealth());
                player.setAttached(NewPlayerPvpProtectionAttachments.PROTECTION, saved);
            }
        });
    }

    @Test
    void protectionCountsDownOnlyWhileAdmitted() {
        var player = TestServer.host().player();
        var saved = NewPlayerPvpProtectionAttachments.get(player);
        // The full countdown is read from fresh state, so the comparisons below do not depend on a
        // fixed number of ticks.
        int full = NewPlayerPvpProtectionState.initial().remainingOnlineTicks();
        try {
            player.setAttached(NewPlayerPvpProtectionAttachments.PROTECTION, NewPlayerPvpProtectionState.initial());
            FirstCreation.newConnection(() -> {
                TestServer.run("tick 10");
                // While the connection is held, ten ticks must leave the countdown exactly at
                // full.
                assertEquals(full, NewPlayerPvpProtectionAttachments.get(player).remainingOnlineTicks());
            });
            IndustryAdmission.at(1225, 3215, () -> {
                TestServer.run("tick 10");
                // When admitted, ten ticks take at least 10 off; using <= also allows ticks
                // counted elsewhere.
                assertTrue(NewPlayerPvpProtectionAttachments.get(player).remainingOnlineTicks() <= full - 10);
            });
        } finally {
            player.setAttached(NewPlayerPvpProtectionAttachments.PROTECTION, saved);
            TestServer.run("tick 0");
        }
    }
}
