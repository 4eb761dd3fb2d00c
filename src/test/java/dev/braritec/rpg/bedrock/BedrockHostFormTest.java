/*
 * Checks a Bedrock player as the server host joins it (--bedrock: through Floodgate with a Geyser
 * connection): where the operator allows authenticated Bedrock players, the character editor opens
 * as a form whose answer reaches the mod's handler (the character is saved), and the household book
 * then opens its form; without that permission the same player gets no form.
 */
package dev.braritec.rpg.bedrock;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dev.braritec.rpg.HostProcess;
import java.util.List;
import org.junit.jupiter.api.Test;

class BedrockHostFormTest {
    private static final List<String> BEDROCK = List.of("Jugador", "--bedrock");

    @Test
    void editorFormIsAnsweredAndTheHouseholdFormOpens() {
        String out = HostProcess.run("standin.host.ServerHost", List.of("-Dbraritec.official.allowAuthenticatedBedrock=true"), BEDROCK,
                "/cuenta", "form 8", "tick 5", "form close", "hold braritec_rpg:household_book", "use");
        int editor = out.indexOf("form: account.braritec_rpg.creator");
        int saved = out.indexOf("economy.braritec_rpg.saved", editor);
        int household = out.indexOf("form: household.braritec_rpg.title", saved);
        assertTrue(editor >= 0 && saved > editor && household > saved, out);
    }

    @Test
    void withoutTheOperatorsPermissionNoFormOpens() {
        String out = HostProcess.run("standin.host.ServerHost", List.of(), BEDROCK, "/cuenta");
        assertTrue(out.contains("joined from Bedrock"), out);
        assertFalse(out.contains("form: "), out);
    }
}
