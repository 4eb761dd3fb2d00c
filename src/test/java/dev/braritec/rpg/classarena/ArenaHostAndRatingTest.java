/*
 * Checks the arena host policy (only the primary realm with the official flag, or the private
 * pilot flag on an allowed private host) and the hidden per-mode ratings: a decided match moves
 * both players by the expected amount once, is saved to matchmaking/modes.json, and queued
 * players are matched.
 */
package dev.braritec.rpg.classarena;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import dev.braritec.rpg.TestServer;
import net.minecraft.server.MinecraftServer;
import net.minecraft.world.level.storage.LevelResource;
import org.junit.jupiter.api.Test;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * Exercises ArenaHostPolicy by setting system properties between assertions, since each new value
 * changes the next answer, and clears them in finally so none leak into other tests. It then
 * drives ModeSkill through select and result and reads back the ratings saved to modes.json.
 */
class ArenaHostAndRatingTest {
    @Test
    void hostPolicyNeedsPrimaryRealmAndOfficialOrPilotFlag() {
        MinecraftServer server = TestServer.host().server();
        // With no flags set, the test host is not an arena host.
        assertFalse(ArenaHostPolicy.allowed(server));
        try {
            System.setProperty("braritec.official.lobby.privatePilot", "true");
            // The pilot flag alone allows hosting exactly when privateHostAllowed does for this
            // server.
            assertEquals(ArenaHostPolicy.privateHostAllowed(server), ArenaHostPolicy.allowed(server));
            System.setProperty("braritec.official.enabled", "true");
            assertTrue(ArenaHostPolicy.allowed(server));
            // Naming a realm other than the primary one turns hosting off again, even with the
            // official flag on.
            System.setProperty("braritec.official.realm", "quarantine");
            assertFalse(ArenaHostPolicy.allowed(server));
        } finally {
            System.clearProperty("braritec.official.lobby.privatePilot");
            System.clearProperty("braritec.official.enabled");
            System.clearProperty("braritec.official.realm");
        }
    }

    @Test
    void decidedMatchIsRatedOnceAndSaved() throws Exception {
        UUID winner = UUID.randomUUID(), loser = UUID.randomUUID(), match = UUID.randomUUID();
        String mode = "prueba_" + Long.toHexString(System.nanoTime());
        // Two queued players with a group size of 2 to 2 are paired together; the order of the ids
        // is not checked.
        var found = ModeSkill.select(mode, List.of(winner, loser), 2, 2, false);
        assertEquals(Set.of(winner, loser), Set.copyOf(found.ids()));
        ModeSkill.result(match, mode, Map.of(winner, 0, loser, 1), 0);
        // Reporting the same match id again must not rate a second time, which the games count of
        // 1 below confirms.
        ModeSkill.result(match, mode, Map.of(winner, 0, loser, 1), 0);
        Path file = TestServer.host().server().getWorldPath(LevelResource.ROOT).resolve("matchmaking/modes.json");
        // The save is not immediate, so this polls up to 100 times at 20 ms, about two seconds,
        // until the loser's key appears.
        for (int i = 0; i < 100 && !(Files.exists(file) && Files.readString(file).contains(mode + ":" + loser)); i++) Thread.sleep(20);
        JsonObject all = JsonParser.parseString(Files.readString(file)).getAsJsonObject();
        // Placings 0 and 1 make the first player the winner; 1016 and 984 sit 16 either side of
        // 1000, the step SkillMatching.delta gives for equal ratings with no games played.
        assertEquals(1016, all.getAsJsonObject(mode + ":" + winner).get("rating").getAsInt());
        assertEquals(984, all.getAsJsonObject(mode + ":" + loser).get("rating").getAsInt());
        assertEquals(1, all.getAsJsonObject(mode + ":" + loser).get("games").getAsInt());
        // Removes both random players from ModeSkill once the checks are done.
        ModeSkill.removed(winner);
        ModeSkill.removed(loser);
    }
}
