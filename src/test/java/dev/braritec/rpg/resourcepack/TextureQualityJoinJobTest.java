/*
 * Checks the texture quality negotiation of a join to a server that requires the official pack
 * (RequiredPackConfigurationMixin's task, ResourcePackQualityNetworking): in the client host the
 * server's quality request reaches the mod's client receiver, whose answer picks the quality, and the
 * server then pushes that quality's parts.
 */
package dev.braritec.rpg.resourcepack;

import dev.braritec.rpg.HostProcess;
import java.util.List;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertTrue;

class TextureQualityJoinJobTest {

    @Test
    void theClientAnswersTheQualityRequestAndThePartsFollow() {
        String out = HostProcess.run("standin.host.ClientHost", List.of("-Dbraritec.resourcePack.required=true"), List.of("Jugador"), "tick 1");
        int request = out.indexOf("payload: braritec_rpg:pack_quality_request_v1");
        int answer = out.indexOf("sent: payload: braritec_rpg:pack_quality_response_v1", request);
        String first = ExternalPackCatalog.embedded().at(ExternalPackCatalog.preferredResolution()).parts().getFirst().id().toString();
        assertTrue(request >= 0 && answer > request && out.indexOf("sent: resource pack " + first + ": ACCEPTED", answer) > answer, out);
    }
}
