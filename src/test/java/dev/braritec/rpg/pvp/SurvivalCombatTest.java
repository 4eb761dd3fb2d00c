/*
 * Checks survival combat tagging: a PvP hit by the online player tags both players with the PvP-mode effect for thirty
 * seconds, while zero damage, allies and creative victims tag no one; and the tick removes a
 * PvP-mode effect left on an untagged player.
 */
package dev.braritec.rpg.pvp;

import com.mojang.authlib.GameProfile;
import dev.braritec.rpg.TestServer;
import java.nio.charset.StandardCharsets;
import java.util.UUID;
import net.minecraft.core.Holder;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.server.level.ClientInformation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.level.GameType;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

class SurvivalCombatTest {
    /**
     * The rival is built without joining the player list, and a UUID derived from a fixed string
     * keeps its identity the same on every run.
     */
    private static ServerPlayer rival() {
        var server = TestServer.host().server();
        UUID id = UUID.nameUUIDFromBytes("pvp-rival-1200".getBytes(StandardCharsets.UTF_8));
        return new ServerPlayer(server, server.overworld(), new GameProfile(id, "Rival1200"), ClientInformation.createDefault());
    }

    private static Holder<MobEffect> pvpMode() {
        // Looks up the registered PvP-mode effect under SurvivalCombat.EFFECT, and fails the test
        // if it is not registered.
        return BuiltInRegistries.MOB_EFFECT.get(SurvivalCombat.EFFECT).orElseThrow();
    }

    @Test
    void pvpHitTagsBothPlayersButNotAlliesOrCreativeAttackers() {
        var player = TestServer.host().player();
        var rival = rival();
        var hit = rival.damageSources().playerAttack(player);
        try {
            // The last argument decides whether the two players are allies: false here, so only
            // the zero damage keeps this hit from tagging.
            SurvivalCombat.damage(rival, hit, 0.0F, (a, b) -> false);
            // A real 3-point hit between players the predicate marks as allies tags no one either.
            SurvivalCombat.damage(rival, hit, 3.0F, (a, b) -> true);
            assertFalse(SurvivalCombat.active(player));
            // Here the victim, not the attacker, is in creative mode.
            rival.setGameMode(GameType.CREATIVE);
            SurvivalCombat.damage(rival, hit, 3.0F, (a, b) -> false);
            assertFalse(SurvivalCombat.active(player));
            rival.setGameMode(GameType.SURVIVAL);
            SurvivalCombat.damage(rival, hit, 3.0F, (a, b) -> false);
            // Only a survival, non-allied, non-zero hit tags both sides, and the tag reads as 30
            // seconds.
            assertTrue(SurvivalCombat.active(player));
            assertTrue(SurvivalCombat.active(rival));
            assertEquals(30, SurvivalCombat.seconds(player));
            assertTrue(player.hasEffect(pvpMode()));
        } finally {
            SurvivalCombat.clear(player);
            SurvivalCombat.clear(rival);
            // A zero-length tick after clearing both tags lets the tick remove the PvP-mode effect
            // the tagging gave.
            TestServer.run("tick 0");
        }
    }

    @Test
    void tickRemovesAStrayEffectFromAnUntaggedPlayer() {
        var player = TestServer.host().player();
        try {
            // Clearing first makes sure the player is untagged, so the effect added next is a
            // stray one.
            SurvivalCombat.clear(player);
            // 400 ticks is 20 seconds, so the effect would outlast the 20 ticks run below; its
            // removal comes from the tick, not from it running out.
            player.addEffect(new MobEffectInstance(pvpMode(), 400, 0, false, false, true));
            TestServer.run("tick 20");
            assertFalse(player.hasEffect(pvpMode()));
        } finally {
            player.removeEffect(pvpMode());
            TestServer.run("tick 0");
        }
    }
}
