/*
 * Checks that a data pack reload (/reload) reads the spell tuning again (END_DATA_PACK_RELOAD ->
 * SpellConfig.reload): an edited serverconfig/forest-spells.json takes effect after a successful
 * reload, and the original file is put back and read again afterwards.
 */
package dev.braritec.rpg.industry.spell;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import dev.braritec.rpg.TestServer;
import net.minecraft.server.MinecraftServer;
import net.minecraft.world.level.storage.LevelResource;
import org.junit.jupiter.api.Test;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;

import static org.junit.jupiter.api.Assertions.assertEquals;

class SpellConfigReloadTest {
    @Test
    void reloadReadsTheEditedTuning() throws IOException {
        MinecraftServer server = TestServer.host().server();
        int shots = SpellConfig.get(server).maxShots();
        Path file = server.getWorldPath(LevelResource.ROOT).resolve("serverconfig/forest-spells.json");
        String original = Files.readString(file);
        JsonObject edited = JsonParser.parseString(original).getAsJsonObject();
        edited.addProperty("maxShots", shots == 5 ? 6 : 5);
        try {
            Files.writeString(file, edited.toString());
            TestServer.run("/reload");
            assertEquals(edited.get("maxShots").getAsInt(), SpellConfig.get(server).maxShots());
        } finally {
            Files.writeString(file, original);
            TestServer.run("/reload");
        }
        assertEquals(shots, SpellConfig.get(server).maxShots());
    }
}
