/*
 * Checks a Bedrock player's Geyser session as the server host joins it (--bedrock): a chorus drake and
 * an Ecos creature summoned near the player spawn in its session (Geyser's ServerSpawnEntityEvent) as
 * the custom entities GeyserDrakeBridge and GeyserEcosBridge pick, with the size and properties their
 * views give, and the session ends at the leave.
 */
package dev.braritec.rpg.bedrock;

import static org.junit.jupiter.api.Assertions.assertTrue;

import dev.braritec.rpg.HostProcess;
import java.util.List;
import org.junit.jupiter.api.Test;

class BedrockSessionProjectionJobTest {

    @Test
    void aDrakeAndAnEcosCreatureNearTheBedrockPlayerAreProjectedToIt() {
        String out = HostProcess.run("standin.host.ServerHost", HostProcess.BEDROCK_ALLOWED, List.of("Jugador", "--bedrock"), HostProcess.BEDROCK_PACK,
                "summon braritec_rpg:chorus_drake ~ ~ ~3", "summon braritec_rpg:ecos_lantern_moth ~2 ~ ~2", "leave");
        assertTrue(out.matches("(?s).*bedrock: spawn \\S+ \\S+ as braritec_rpg:chorus_drake \\(braritec_rpg:flight=0, braritec_rpg:saddle=false, .*"), out);
        assertTrue(out.matches("(?s).*bedrock: spawn \\S+ \\S+ as braritec_rpg:lantern_moth \\(braritec_rpg:action=0, .*"), out);
        assertTrue(out.indexOf("bedrock: disconnected") > out.indexOf("server: Jugador left"), out);
    }
}
