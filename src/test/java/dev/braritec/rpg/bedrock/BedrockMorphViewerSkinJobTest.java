/*
 * Checks what a Bedrock player sees of a Java player's morph form as the server host joins it (--bedrock): the Java
 * player shown to the session has its own skin applied there (Geyser's SessionSkinApplyEvent, which
 * GeyserAccountSkins records), learns the cat form through a spyglass, takes it (GeyserMorphBridge sends the
 * session the form's skin) and ends it by standing sneaking, whereupon the session is sent that player's own skin again.
 */
package dev.braritec.rpg.bedrock;

import static org.junit.jupiter.api.Assertions.assertTrue;

import dev.braritec.rpg.HostProcess;
import java.util.List;
import java.util.Map;
import org.junit.jupiter.api.Test;

class BedrockMorphViewerSkinJobTest {
    @Test
    void aBedrockViewerSeesTheJavaPlayersOwnSkinAgainWhenItsCatFormEnds() {
        String out = HostProcess.run("standin.host.ServerHost", HostProcess.BEDROCK_ALLOWED, List.of("Jugador", "--bedrock"),
                HostProcess.withBedrockPack(Map.of("config/forest-accounts.json", "{\"enabled\":true,\"requireCharacter\":false,\"requireDiscord\":false,"
                        + "\"render\":true,\"serviceUrl\":\"http://127.0.0.1:8189\",\"keyFile\":\"\",\"verificationTicks\":1200,\"sessionSeconds\":600,"
                        + "\"mirrorCost\":1,\"invite\":\"https://discord.gg/example\",\"graceSeconds\":86400}")),
                "fill minecraft:stone ~-2 ~-1 ~-2 ~2 ~-1 ~5", "summon minecraft:cat ~ ~ ~4 {NoAI:1b}", "as Rival move ~ ~ ~",
                "as Rival hold minecraft:spyglass", "as Rival look 17 0", "as Rival use", "tick 50", "as Rival release",
                "as Rival hold braritec_rpg:cat_veil", "as Rival use", "tick 40", "as Rival release", "tick 10", "as Rival sneak on", "tick 50");
        String spawned = "bedrock: spawn minecraft:player ";
        String rival = out.substring(out.indexOf(spawned) + spawned.length()).split(" ")[0];
        int own = out.indexOf("bedrock: skin of " + rival + ": minecraft:entity/player/wide/steve");
        int form = out.indexOf("bedrock: skin of " + rival + ": forest-form:cat");
        int back = out.indexOf("bedrock: skin of " + rival + ": minecraft:entity/player/wide/steve", out.indexOf("Rival > sneak on"));
        assertTrue(own > 0 && form > own && back > form, out);
    }
}
