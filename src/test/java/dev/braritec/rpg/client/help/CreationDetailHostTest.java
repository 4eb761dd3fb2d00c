/*
 * Checks the community creation detail as a player reaches it in the client host: /creaciones
 * opens the gallery over the integrated server's list, and a click on a card asks the server for
 * its "detail", whose reply opens CommunityCreationScreen with the design's materials.
 */
package dev.braritec.rpg.client.help;

import static org.junit.jupiter.api.Assertions.assertTrue;

import dev.braritec.rpg.HostProcess;
import java.util.List;
import org.junit.jupiter.api.Test;

class CreationDetailHostTest {
    @Test
    void clickOnAGalleryCardOpensItsDetail() {
        String out = HostProcess.run("standin.host.ClientHost", List.of(), List.of("Jugador"),
                "/cuenta", "click account.braritec_rpg.confirm", "tick 20", "/creaciones", "tick 5",
                "click ≈ community.braritec_rpg.seed_project_title");
        int gallery = out.indexOf("screen: CommunityGalleryScreen");
        int clicked = out.indexOf("> click ≈ community.braritec_rpg.seed_project_title", gallery);
        int reply = out.indexOf("payload: braritec_rpg:creation_reply", clicked);
        int detail = out.indexOf("screen: CommunityCreationScreen", reply);
        int materials = out.indexOf("text: 35 × block.minecraft.spruce_planks", detail);
        assertTrue(gallery > 0 && clicked > gallery && reply > clicked && detail > reply && materials > detail, out);
        assertTrue(!out.contains("error:"), out);
    }
}
