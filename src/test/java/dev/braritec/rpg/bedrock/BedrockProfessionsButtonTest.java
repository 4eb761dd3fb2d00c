/*
 * Checks that profession work discovers the professions help topic for a Bedrock player: after breeding two
 * horned sheep (husbandry work, whose selection notice reaches the progressive help), the main form
 * (/rpg bedrock) lists the professions button.
 */
package dev.braritec.rpg.bedrock;

import static org.junit.jupiter.api.Assertions.assertTrue;

import dev.braritec.rpg.HostProcess;
import java.util.List;
import org.junit.jupiter.api.Test;

class BedrockProfessionsButtonTest {
    @Test
    void professionWorkListsTheProfessionsButton() {
        String out = HostProcess.run("standin.host.ServerHost", HostProcess.BEDROCK_ALLOWED,
                List.of("Jugador", "--bedrock"), HostProcess.BEDROCK_PACK, "/cuenta", "form 8", "tick 5", "form close",
                "summon braritec_rpg:earth_horned_sheep ~2 ~ ~", "summon braritec_rpg:earth_horned_sheep ~3 ~ ~", "hold minecraft:wheat 2",
                "interact ~2 ~ ~", "interact ~3 ~ ~", "tick 40", "/rpg bedrock");
        int form = out.indexOf("form: Forest of Dearest Wishes", out.indexOf("> /rpg bedrock"));
        assertTrue(form >= 0 && out.indexOf("progress.braritec_rpg.bedrock.professions", form) > form, out);
    }
}
