/*
 * Checks the thirst tick: activity is buffered and flushed every 20 ticks, running drains three
 * times what standing still does, and turning creative clears the dehydration timer.
 */
package dev.braritec.rpg.thirst;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dev.braritec.rpg.TestServer;
import net.minecraft.world.level.GameType;
import org.junit.jupiter.api.Test;

class PlayerThirstTickTest {
    /**
     * Returns the drain units that the twentieth tick flushes, after resetting thirst and setting
     * the sprint flag. While running, the player moves 0.3 blocks along x before every tick.
     */
    private static int drainOver20Ticks(boolean running) {
        var player = TestServer.host().player();
        TestServer.run("tick 1");
        PlayerThirstService.drinkWater(player);
        player.setAttached(PlayerThirstAttachments.PLAYER_THIRST, PlayerThirstData.initial());
        player.setSprinting(running);
        for (int tick = 0; tick < 19; tick++) {
            if (running) player.setPos(player.getX() + 0.3, player.getY(), player.getZ());
            TestServer.run("tick 1");
            // For the first 19 ticks, activity stays buffered, so drainUnits reads 0 on each one.
            assertEquals(0, PlayerThirstAttachments.get(player).drainUnits());
        }
        // The twentieth movement and tick trigger the flush that the return value reads.
        if (running) player.setPos(player.getX() + 0.3, player.getY(), player.getZ());
        TestServer.run("tick 1");
        return PlayerThirstAttachments.get(player).drainUnits();
    }

    @Test
    void runningDrainsThreeTimesStandingStill() {
        var player = TestServer.host().player();
        var saved = player.position();
        var thirst = PlayerThirstAttachments.getOrCreate(player);
        try {
            int still = drainOver20Ticks(false);
            int running = drainOver20Ticks(true);
            assertTrue(still > 0);
            // Over the same 20 ticks, running must drain exactly three times what standing still
            // drains.
            assertEquals(3 * still, running);
        } finally {
            // Restores sprint, position and thirst data, then ticks once so the restored state is
            // applied before the next test.
            player.setSprinting(false);
            player.teleportTo(saved.x, saved.y, saved.z);
            player.setAttached(PlayerThirstAttachments.PLAYER_THIRST, thirst);
            TestServer.run("tick 1");
        }
    }

    @Test
    void turningCreativeRightAfterAFlushClearsTheDehydrationTimer() {
        var player = TestServer.host().player();
        var thirst = PlayerThirstAttachments.getOrCreate(player);
        try {
            PlayerThirstService.drinkWater(player);
            // Salt of 20 clamps any level at or below the maximum of 20 down to 0.
            PlayerThirstService.consumeForSalt(player, 20);
            TestServer.run("tick 20");
            // After 20 ticks at zero thirst, the dehydration timer has reached 20.
            assertEquals(20, PlayerThirstAttachments.get(player).dehydrationTicks());
            player.setGameMode(GameType.CREATIVE);
            TestServer.run("tick 1");
            // One creative tick clears the dehydration timer back to 0.
            assertEquals(0, PlayerThirstAttachments.get(player).dehydrationTicks());
        } finally {
            player.setGameMode(GameType.SURVIVAL);
            player.setAttached(PlayerThirstAttachments.PLAYER_THIRST, thirst);
            TestServer.run("tick 1");
        }
    }
}
