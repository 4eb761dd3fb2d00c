/*
 * Checks the tamper-evident duel combat log: rows chain each hash into the next row's
 * previousHash, a match id cannot be logged twice, a closed log refuses rows, and an interrupted
 * log gets one recovery marker carrying its digest.
 */
package dev.braritec.rpg.classarena;

import com.google.gson.JsonParser;
import dev.braritec.rpg.TestServer;
import net.minecraft.server.MinecraftServer;
import net.minecraft.world.level.storage.LevelResource;
import org.junit.jupiter.api.Test;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.UUID;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

class ArenaCombatLogTest {
    @Test
    void rowsChainAndMatchLogIsWrittenOnce() throws Exception {
        MinecraftServer server = TestServer.host().server();
        UUID match = UUID.randomUUID();
        ArenaCombatLog log = new ArenaCombatLog(server, match, ArenaCombatLog.fields("mode", "duel"));
        log.event("hit", 5, ArenaCombatLog.fields("damage", 4));
        log.close();
        assertThrows(IOException.class, () -> log.event("late", 6, ArenaCombatLog.fields()));
        assertThrows(IOException.class, () -> new ArenaCombatLog(server, match, ArenaCombatLog.fields()));
        Path dir = server.getWorldPath(LevelResource.ROOT).resolve("class-arena/combatlog");
        List<String> rows = Files.readAllLines(dir.resolve(match + ".jsonl"));
        assertEquals(2, rows.size());
        assertEquals(JsonParser.parseString(rows.get(0)).getAsJsonObject().get("hash"),
                JsonParser.parseString(rows.get(1)).getAsJsonObject().get("previousHash"));
        ArenaCombatLog.recovered(server, match);
        String marker = Files.readString(dir.resolve(match + ".recovery.json"));
        assertTrue(marker.contains(ArenaFiles.sha(Files.readAllBytes(dir.resolve(match + ".jsonl")))) && marker.contains("\"validForWinRate\":false"), marker);
    }
}
