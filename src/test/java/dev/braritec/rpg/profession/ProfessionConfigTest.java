/*
 * Checks /profesionesadmin recargar: an edited forest-professions.json is read again, an invalid
 * file is refused and the previous settings are kept.
 */
package dev.braritec.rpg.profession;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import dev.braritec.rpg.TestServer;
import org.junit.jupiter.api.Test;

import java.nio.file.Files;

import static org.junit.jupiter.api.Assertions.assertEquals;

/**
 * The test edits the live config file and reloads it through the command, then writes the original
 * text back.
 */
class ProfessionConfigTest {

    @Test
    void reloadReadsEditsAndKeepsSettingsOnBadFiles() throws Exception {
        var server = TestServer.host().server();
        // The starting slot count is kept so the final reload can be checked against it.
        int slots = ProfessionConfig.get(server).slots();
        var file = ProfessionConfig.path(server);
        String original = Files.readString(file);
        JsonObject edited = JsonParser.parseString(original).getAsJsonObject();
        // Picks a value that differs from the current one: 5 becomes 4, and 3 becomes 4.
        int changed = slots == 5 ? 4 : slots + 1;
        edited.addProperty("slots", changed);
        // pins is capped at the new slot count, so the reload sees only the slot change.
        edited.addProperty("pins", Math.min(edited.get("pins").getAsInt(), changed));
        Files.writeString(file, edited.toString());
        TestServer.run("/profesionesadmin recargar");
        assertEquals(changed, ProfessionConfig.get(server).slots());
        // 99 slots is refused by the reload, so the previously loaded value stays in force.
        edited.addProperty("slots", 99);
        Files.writeString(file, edited.toString());
        TestServer.run("/profesionesadmin recargar");
        assertEquals(changed, ProfessionConfig.get(server).slots());
        // Writing the original text back and reloading returns later tests to the starting
        // settings.
        Files.writeString(file, original);
        TestServer.run("/profesionesadmin recargar");
        assertEquals(slots, ProfessionConfig.get(server).slots());
    }
}
