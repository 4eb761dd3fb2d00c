/*
 * Checks the household's count of an offline player's deaths (HouseholdDeaths.count, which reads the world's
 * stats/<uuid>.json): a second player killed by the operator's /kill and then leaving has its statistics saved with it
 * (PlayerList.remove), so the household reads its one death; joining again, it plays on with that count, read back at join.
 */
package dev.braritec.rpg.industry.household;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dev.braritec.rpg.TestServer;
import dev.braritec.rpg.account.AccountRuntime;
import dev.braritec.rpg.account.AccountState;
import dev.braritec.rpg.industry.IndustryAdmission;
import net.minecraft.server.MinecraftServer;
import net.minecraft.stats.Stats;
import org.junit.jupiter.api.Test;

class HouseholdOfflineDeathsJobTest {
    @Test
    void anOfflinePlayersDeathsAreReadFromItsSavedStatistics() throws InterruptedException {
        MinecraftServer server = TestServer.host().server();
        IndustryAdmission.floor(6280, 3400);
        TestServer.run("as Difunto6280 move 6280 70 3400");
        var uuid = server.getPlayerList().getPlayerByName("Difunto6280").getUUID();
        // Difunto6280 has confirmed a character, as the test player has (TestServer), so it takes part in the game.
        AccountState.get(server).profile(AccountRuntime.identity(uuid)).addProperty("confirmed", true);
        try {
            assertTrue(TestServer.run("/kill Difunto6280").contains("commands.kill.success.single"));
            TestServer.run("as Difunto6280 respawn");
            TestServer.run("as Difunto6280 leave");
            // The saved file is read off the server thread; its count arrives at a later tick.
            int deaths = HouseholdDeaths.count(server, uuid);
            for (int step = 0; step < 50 && deaths < 0; step++) {
                Thread.sleep(20);
                TestServer.run("tick 1");
                deaths = HouseholdDeaths.count(server, uuid);
            }
            assertEquals(1, deaths);
            TestServer.run("as Difunto6280 move 6280 70 3400");
            assertEquals(1, server.getPlayerList().getPlayer(uuid).getStats().getValue(Stats.CUSTOM.get(Stats.DEATHS)));
        } finally {
            if (server.getPlayerList().getPlayer(uuid) != null) TestServer.run("as Difunto6280 leave");
            TestServer.run("tick 0");
        }
    }
}
