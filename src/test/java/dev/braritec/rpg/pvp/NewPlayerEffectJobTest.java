/*
 * Checks that a harmful effect an online player gives to a protected new player is refused
 * (LivingEntity.addEffect through NewPlayerPvpProtectionService.allowIncomingEffect and its
 * protection decision, where PvP is otherwise permitted), while the same effect lands once the
 * protection is forfeited, and a beneficial one always lands.
 */
package dev.braritec.rpg.pvp;

import com.mojang.authlib.GameProfile;
import dev.braritec.rpg.TestServer;
import dev.braritec.rpg.industry.IndustryAdmission;
import java.nio.charset.StandardCharsets;
import java.util.UUID;
import net.minecraft.network.Connection;
import net.minecraft.server.level.ClientInformation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.network.CommonListenerCookie;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

class NewPlayerEffectJobTest {
    @Test
    void aProtectedPlayerTakesNoHarmfulEffectFromAnotherPlayer() {
        var player = TestServer.host().player();
        var saved = NewPlayerPvpProtectionAttachments.get(player);
        IndustryAdmission.at(1235, 3215, () -> {
            var server = TestServer.host().server();
            UUID id = UUID.nameUUIDFromBytes("pvp-effect-rival-1235".getBytes(StandardCharsets.UTF_8));
            GameProfile profile = new GameProfile(id, "Novato1235");
            ServerPlayer rival = new ServerPlayer(server, server.overworld(), profile, ClientInformation.createDefault());
            rival.setPos(1236.5, 70, 3215.5);
            // Online, so the poison is judged by the protection decision, not the offline-owner branch.
            server.getPlayerList().placeNewPlayer(new Connection(), rival, CommonListenerCookie.createInitial(profile, false));
            try {
                player.setAttached(NewPlayerPvpProtectionAttachments.PROTECTION, NewPlayerPvpProtectionState.initial());
                assertFalse(player.addEffect(new MobEffectInstance(MobEffects.POISON, 100), rival));
                assertFalse(player.hasEffect(MobEffects.POISON));
                assertTrue(player.addEffect(new MobEffectInstance(MobEffects.SPEED, 100), rival));
                player.setAttached(NewPlayerPvpProtectionAttachments.PROTECTION, NewPlayerPvpProtectionState.initial().forfeit());
                assertTrue(player.addEffect(new MobEffectInstance(MobEffects.POISON, 100), rival));
                assertTrue(player.hasEffect(MobEffects.POISON));
            } finally {
                server.getPlayerList().remove(rival);
                player.removeEffect(MobEffects.SPEED);
                player.removeEffect(MobEffects.POISON);
                player.setAttached(NewPlayerPvpProtectionAttachments.PROTECTION, saved);
            }
        });
    }
}
