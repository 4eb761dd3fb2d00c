/*
 * Checks the guild help document (GuildService.document): the desk help, costs and recovery sections.
 */
package dev.braritec.rpg.industry.guild;

import static org.junit.jupiter.api.Assertions.assertEquals;

import dev.braritec.rpg.TestServer;
import org.junit.jupiter.api.Test;

class GuildServiceTest {
    /* The three sections come in order. */
    @Test
    void helpSections() {
        assertEquals("guild.braritec_rpg.help\n\nguild.braritec_rpg.costs\n\nguild.braritec_rpg.recovery_help",
            GuildService.document(TestServer.host().player()).getString());
    }
}
