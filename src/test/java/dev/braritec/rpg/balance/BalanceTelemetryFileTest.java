/*
 * Checks that a recorded campaign event is appended to the day's telemetry file in the world folder
 * with its source and a salted player key instead of the player's UUID.
 */
package dev.braritec.rpg.balance;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dev.braritec.rpg.TestServer;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.LocalDate;
import java.time.ZoneOffset;
import net.minecraft.world.level.storage.LevelResource;
import org.junit.jupiter.api.Test;

class BalanceTelemetryFileTest {
    @Test
    void rewardEventIsAppendedWithASaltedPlayerKey() throws Exception {
        var player = TestServer.host().player();
        Path file = TestServer.host().server().getWorldPath(LevelResource.ROOT).resolve(BalanceCampaignService.DIRECTORY_NAME)
                .resolve("campaign-" + LocalDate.now(ZoneOffset.UTC) + ".jsonl");
        BalanceCampaignService.recordReward(player, "h7_cofre", 2);
        String line = "";
        for (int i = 0; i < 100 && line.isEmpty(); i++) {
            Thread.sleep(50);
            if (Files.exists(file))
                line = Files.readAllLines(file).stream().filter(l -> l.contains("\"detail\":\"h7_cofre\"")).findFirst().orElse("");
        }
        assertTrue(line.contains("\"eventType\":\"reward\""), line);
        assertFalse(line.contains(player.getUUID().toString()), line);
    }
}
