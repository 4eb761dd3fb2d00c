/*
 * Checks the configuration-phase texture-quality answer the client start registers: the quality
 * the connection chooses is sent back to the server, and when no quality can be chosen the login
 * is rejected with the launcher message and nothing is sent.
 */
package dev.braritec.rpg.client;

import static dev.braritec.rpg.client.BraritecRpgClientTest.client;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dev.braritec.rpg.resourcepack.ExternalPackCatalog;
import dev.braritec.rpg.resourcepack.PackQualityListener;
import dev.braritec.rpg.resourcepack.PackQualityRequest;
import dev.braritec.rpg.resourcepack.PackQualityResponse;
import java.util.ArrayList;
import java.util.List;
import net.fabricmc.fabric.api.client.networking.v1.ClientConfigurationNetworking;
import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientCommonPacketListenerImpl;
import net.minecraft.network.chat.Component;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import org.junit.jupiter.api.Test;

class PackQualityHandshakeTest {
    /**
     * 64 hex characters, the length of a SHA-256 digest written in hex.
     */
    private static final String SHA = "a".repeat(64);

    private static final class Login extends ClientCommonPacketListenerImpl implements PackQualityListener.Client {
        private final boolean choosable;
        private final List<String> rejections = new ArrayList<>();

        Login(Minecraft minecraft, boolean choosable) {
            super(minecraft);
            this.choosable = choosable;
        }

        @Override
        public void forest$rejectTextureQuality(Component reason) {
            rejections.add(reason.getString());
        }

        @Override
        public PackQualityResponse forest$selectTextureQuality(PackQualityRequest request) {
            // The exception stands for a client with no official quality; the receiver must turn
            // it into a rejection and send nothing back.
            if (!choosable) throw new IllegalStateException("no official quality");
            // Echoes the request's catalog hash and picks the first entry that
            // ExternalPackCatalog.RESOLUTIONS yields when iterated.
            return new PackQualityResponse(request.catalogSha256(), ExternalPackCatalog.RESOLUTIONS.iterator().next());
        }
    }

    private static List<CustomPacketPayload> answer(Login login) {
        List<CustomPacketPayload> replies = new ArrayList<>();
        // Calls the configuration receiver the client start registered for PackQualityRequest;
        // replies::add collects whatever it would send.
        ClientConfigurationNetworking.getReceiver(PackQualityRequest.TYPE).receive(new PackQualityRequest(SHA), new ClientConfigurationNetworking.Context(login, replies::add));
        return replies;
    }

    @Test
    void chosenQualityIsSentBackAndNoChoiceRejectsTheLogin() {
        Login chooses = new Login(client(), true);
        List<CustomPacketPayload> replies = answer(chooses);
        // The first reply is cast to PackQualityResponse, which fails the test if it is some other
        // payload, and must carry the hash from the request.
        assertEquals(SHA, ((PackQualityResponse) replies.getFirst()).catalogSha256());
        Login cannot = new Login(client(), false);
        assertTrue(answer(cannot).isEmpty());
        // Exactly one rejection is expected, carrying the launcher message word for word.
        assertEquals(List.of("Elige una calidad oficial en el launcher y actualiza el cliente para este servidor."), cannot.rejections);
    }
}
