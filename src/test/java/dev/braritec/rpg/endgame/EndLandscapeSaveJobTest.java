/*
 * Checks that an End chunk's landscape version outlives a restart (EndChunkStorageMixin on SerializableChunkData's
 * copyOf and read), from the server host run twice on one world folder: an outer End chunk stamped with the current
 * version (as the End's generation leaves it, written in the world before the first run) is read back with it, so
 * the echo compass gives its route there; a block set in it makes the stop save it again, and the second run's
 * compass still gives the route.
 */
package dev.braritec.rpg.endgame;

import static org.junit.jupiter.api.Assertions.assertTrue;

import dev.braritec.rpg.HostProcess;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.NbtIo;
import org.junit.jupiter.api.Test;

class EndLandscapeSaveJobTest {
    // The account settings the first start writes, with the character requirement off, as an operator sets it.
    private static final String ACCOUNTS = "{\"enabled\":true,\"requireCharacter\":false,\"requireDiscord\":false,\"render\":true,"
            + "\"serviceUrl\":\"http://127.0.0.1:8189\",\"keyFile\":\"\",\"verificationTicks\":1200,\"sessionSeconds\":600,\"mirrorCost\":1,"
            + "\"invite\":\"https://discord.gg/example\",\"graceSeconds\":86400}";

    @Test
    void theLandscapeVersionOfAnEndChunkIsBackInTheNextRun() throws Exception {
        Path folder = Files.createTempDirectory("forest-end-landscape");
        Files.createDirectories(folder.resolve("config"));
        CompoundTag chunk = new CompoundTag();
        chunk.putInt("xPos", 37);
        chunk.putInt("zPos", 0);
        chunk.putString("Status", "full");
        CompoundTag structures = new CompoundTag();
        structures.putInt("braritec_rpg:landscape", 3);
        chunk.put("structures", structures);
        Path file = folder.resolve("world/dimensions/minecraft/the_end/region/c.37.0.dat");
        Files.createDirectories(file.getParent());
        NbtIo.writeCompressed(chunk, file);
        String first = HostProcess.runIn(folder, "standin.host.ServerHost", List.of(), List.of("Jugador", "--op"),
                Map.of("config/forest-accounts.json", ACCOUNTS), "place minecraft:end_portal ~1 ~ ~", "move ~1 ~ ~", "tick 1",
                "place minecraft:end_stone 600 49 0", "move 600 50 0", "hold braritec_rpg:end_echo_compass", "use");
        assertTrue(first.contains("chat: endgame.braritec_rpg.route."), first);
        String second = HostProcess.runIn(folder, "standin.host.ServerHost", List.of(), List.of("Jugador", "--op"), Map.of(), "use");
        assertTrue(second.substring(second.indexOf("> use")).contains("chat: endgame.braritec_rpg.route."), second);
    }
}
