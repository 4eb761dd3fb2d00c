/*
 * Checks, in the client host as a user plays it, that a decorated pot in view is drawn through its
 * renderer with the mod's pottery pattern: a brush with a red dye in the off hand, used on the
 * pot's side, dyes that face, the server sends the client the pot's sherds, and the frame submits
 * that side tinted with the dye's pigment.
 */
package dev.braritec.rpg.industry.archaeology;

import static org.junit.jupiter.api.Assertions.assertTrue;

import dev.braritec.rpg.HostProcess;
import java.util.List;
import java.util.Map;
import org.junit.jupiter.api.Test;

class PotteryRenderHostTest {
    @Test
    void aDyedPotSideIsSubmittedWithItsPigment() {
        String out = HostProcess.run("standin.host.ClientHost", List.of(), List.of("Jugador"), Map.of("config/forest-accounts.json",
                "{\"enabled\":true,\"requireCharacter\":false,\"requireDiscord\":false,\"render\":true,\"serviceUrl\":\"http://127.0.0.1:8189\",\"keyFile\":\"\","
                        + "\"verificationTicks\":1200,\"sessionSeconds\":600,\"mirrorCost\":1,\"invite\":\"https://discord.gg/example\",\"graceSeconds\":86400}"),
                "place minecraft:decorated_pot ~ ~ ~2", "hold minecraft:red_dye", "swap", "hold minecraft:brush", "tick 1",
                "use ~ ~ ~2", "tick 1", "hud");
        assertTrue(out.contains("chat: pottery.braritec_rpg.restored"), out);
        String hud = out.substring(out.indexOf("> hud"));
        assertTrue(hud.contains("level: part entity_cutout(minecraft:textures/entity/decorated_pot/decorated_pot_base.png)"), out);
        // Red (0xFF0000) through the pottery pigment: the strongest channel scaled to full.
        assertTrue(hud.contains("level: part entity_cutout(minecraft:textures/entity/decorated_pot/decorated_pot_side.png) tint ffff0000"), out);
    }
}
