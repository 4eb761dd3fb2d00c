/*
 * Checks that a harmful effect another player gives to a protected new player is refused
 * (LivingEntity.addEffect through NewPlayerPvpProtectionService.allowIncomingEffect), while a
 * beneficial one still lands.
 */
package dev.braritec.rpg.pvp;

import com.mojang.authlib.GameProfile;
import dev.braritec.rpg.TestServer;
import dev.braritec.rpg.industry.IndustryAdmission;
import java.nio.charset.StandardCharsets;
import java.util.UUID;
import net.minecraft.server.level.ClientInformation;
import net.minecraft.server.level.ServerPlayer;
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
            ServerPlayer rival = new ServerPlayer(server, server.overworld(), new GameProfile(id, "Novato1235"), ClientInformation.createDefault());
            rival.setPos(1236.5, 70, 3215.5);
            try {
                player.setAttached(NewPlayerPvpProtectionAttachments.PROTECTION, NewPlayerPvpProtectionState.initial());
                assertFalse(player.addEffect(new MobEffectInstance(MobEffects.POISON, 100), rival));
                assertFalse(player.hasEffect(MobEffects.POISON));
                assertTrue(player.addEffect(new MobEffectInstance(MobEffects.SPEED, 100), rival));
            } finally {
                player.removeEffect(MobEffects.SPEED);
                player.removeEffect(MobEffects.POISON);
                player.setAttached(NewPlayerPvpProtectionAttachments.PROTECTION, saved);
            }
        });
    }
}
