/*
 * Checks a Bedrock player as the server host joins it (--bedrock: through Floodgate with a Geyser
 * connection): where the operator allows authenticated Bedrock players, the character editor opens
 * as a form whose answer reaches the mod's handler (the character is saved), and the household book
 * then opens its form; without that permission the mod's admission refuses the same player at its
 * join. Once confirmed, the player registers a bank with an operator's deeds and opens and answers
 * its form, and opens the heraldry form.
 */
package dev.braritec.rpg.bedrock;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dev.braritec.rpg.HostProcess;
import java.util.ArrayList;
import java.util.List;
import org.junit.jupiter.api.Test;

class BedrockHostFormTest {
    private static final List<String> BEDROCK = List.of("Jugador", "--bedrock");

    /** Runs the lines as the Bedrock player, where the operator allows it, after confirming its character through the editor's form. */
    private static String confirmed(String... lines) {
        List<String> all = new ArrayList<>(List.of("/cuenta", "form 8", "tick 5", "form close"));
        all.addAll(List.of(lines));
        return HostProcess.run("standin.host.ServerHost", HostProcess.BEDROCK_ALLOWED, BEDROCK, HostProcess.BEDROCK_PACK, all.toArray(String[]::new));
    }

    @Test
    void editorFormIsAnsweredAndTheHouseholdFormOpens() {
        String out = HostProcess.run("standin.host.ServerHost", HostProcess.BEDROCK_ALLOWED, BEDROCK, HostProcess.BEDROCK_PACK,
                "/cuenta", "form 8", "tick 5", "form close", "hold braritec_rpg:household_book", "use");
        int editor = out.indexOf("form: account.braritec_rpg.creator");
        int saved = out.indexOf("economy.braritec_rpg.saved", editor);
        int household = out.indexOf("form: household.braritec_rpg.title", saved);
        assertTrue(editor >= 0 && saved > editor && household > saved, out);
    }

    @Test
    void withoutTheOperatorsPermissionNoFormOpens() {
        String out = HostProcess.run("standin.host.ServerHost", List.of(), BEDROCK, HostProcess.BEDROCK_PACK, "/cuenta");
        assertTrue(out.contains("disconnect: Actualiza Forest"), out);
        assertFalse(out.contains("form: "), out);
    }

    @Test
    void aBankRegisteredWithDeedsOpensItsFormAndTheAnswerTurnsToTheLoanTab() {
        // A town bell, a house room with its bed and a roofed lectern, each registered with its deed; the villager
        // (a fixed UUID: its talent makes it a worker, not the leader) lives in the house and takes the bank's office.
        String out = confirmed("fill minecraft:oak_planks 1 63 1 5 66 5", "fill minecraft:air 2 64 2 3 65 4",
                "place minecraft:oak_door 2 64 1", "place minecraft:red_bed[part=head] 3 64 4", "place minecraft:lectern 5 64 1",
                "place minecraft:bell 0 64 3", "hold minecraft:paper 1 {forest_civic:\"TOWN\"}", "use 0 64 3",
                "hold minecraft:paper 1 {forest_civic:\"HOUSE\"}", "use 3 64 4", "hold minecraft:paper 1 {forest_civic:\"BANK\"}", "use 5 64 1",
                "summon minecraft:villager 2 64 3 {UUID:[I;1,2,3,4],Brain:{memories:{\"minecraft:home\":{value:{dimension:\"minecraft:overworld\",pos:[I;3,64,4]}}}}}",
                "tick 200", "hold minecraft:air", "use 5 64 1", "form 1", "tick 1");
        int bank = out.indexOf("form: finance.braritec_rpg.title");
        assertTrue(out.contains("civic.braritec_rpg.registered[civic.braritec_rpg.site.bank]") && bank >= 0
                && out.indexOf("finance.braritec_rpg.loan_offer", bank) > bank, out);
    }

    @Test
    void aBookOnALoomOpensTheHeraldryFormAndItsDesignButtonOpensTheDesigns() {
        String out = confirmed("place minecraft:loom ~2 ~ ~", "hold minecraft:book", "use ~2 ~ ~", "form 0", "tick 1");
        int workshop = out.indexOf("form: heraldry.braritec_rpg.workshop");
        assertTrue(workshop >= 0 && out.indexOf("form: heraldry.braritec_rpg.form_design", workshop) > workshop, out);
    }
}
