/*
 * Checks poison attribution: poison from another player keeps the victim in PvP combat while it
 * lasts, counted down each effect tick, while self-applied poison or other effects do not, and
 * removing the effect clears it.
 */
package dev.braritec.rpg.combat;

import com.mojang.authlib.GameProfile;
import dev.braritec.rpg.TestServer;
import net.minecraft.server.level.ClientInformation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import org.junit.jupiter.api.Test;

import java.util.UUID;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

class CombatEffectContextTest {

    @Test
    void poisonFromAnotherPlayerCountsAsCombatWhileItLasts() {
        var server = TestServer.host().server();
        ServerPlayer victim = new ServerPlayer(server, server.overworld(), new GameProfile(UUID.randomUUID(), "Envenenado1400"), ClientInformation.createDefault());
        ServerPlayer attacker = new ServerPlayer(server, server.overworld(), new GameProfile(UUID.randomUUID(), "Alquimista1400"), ClientInformation.createDefault());
        // This one two-tick poison instance is passed to every observed, tick and removed call
        // below.
        MobEffectInstance poison = new MobEffectInstance(MobEffects.POISON, 2);
        // A separate poison instance is also put on the victim, so the victim really carries the
        // effect while the context is checked.
        victim.addEffect(new MobEffectInstance(MobEffects.POISON, 2));
        // The victim is its own source here, so nothing is recorded.
        CombatEffectContext.observed(victim, poison, victim);
        // Slowness from the other player is not recorded either; only poison from someone else
        // counts.
        CombatEffectContext.observed(victim, new MobEffectInstance(MobEffects.SLOWNESS, 2), attacker);
        assertFalse(CombatEffectContext.active(victim));
        CombatEffectContext.observed(victim, poison, attacker);
        assertTrue(CombatEffectContext.active(victim));
        // With a duration of 2, the first tick leaves one tick remaining and the victim stays in
        // combat.
        CombatEffectContext.tick(victim, poison);
        assertTrue(CombatEffectContext.active(victim));
        // The second tick brings the count to zero and ends the combat state.
        CombatEffectContext.tick(victim, poison);
        assertFalse(CombatEffectContext.active(victim));
        // After a fresh observation, removing the effect ends the state at once without any ticks.
        CombatEffectContext.observed(victim, poison, attacker);
        CombatEffectContext.removed(victim, poison);
        assertFalse(CombatEffectContext.active(victim));
    }
}
