/*
 * Checks Recovery Compass cycling: with no recorded death the player is told there is none, and
 * with three unlocked waypoints a sneaking use steps back, wrapping to the oldest, and points the
 * compass there.
 */
package dev.braritec.rpg.death;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dev.braritec.rpg.TestServer;
import dev.braritec.rpg.progression.PlayerProgressionAttachments;
import dev.braritec.rpg.progression.PlayerProgressionData;
import net.minecraft.core.BlockPos;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import org.junit.jupiter.api.Test;

class DeathCompassCycleTest {
    @Test
    void compassReportsNoneThenSneakStepsBack() {
        var player = TestServer.host().player();
        var history = DeathWaypointAttachments.get(player);
        PlayerProgressionData progression = PlayerProgressionAttachments.getOrCreate(player);
        // The timestamps 1, 2 and 3 order the three waypoints from oldest to newest.
        var older = new DeathWaypoint("minecraft:overworld", new BlockPos(1160, 64, 3160), 1L);
        var middle = new DeathWaypoint("minecraft:overworld", new BlockPos(1162, 64, 3162), 2L);
        var newer = new DeathWaypoint("minecraft:overworld", new BlockPos(1164, 64, 3164), 3L);
        // The last death location is saved so the finally block can restore it, since a compass
        // use rewrites it.
        var lastDeath = player.getLastDeathLocation();
        try {
            player.setItemInHand(InteractionHand.MAIN_HAND, new ItemStack(Items.RECOVERY_COMPASS));
            // With an empty history, using the compass must report that there is no death.
            DeathWaypointAttachments.update(player, ignored -> DeathWaypointHistory.initial());
            player.gameMode.useItem(player, player.level(), player.getMainHandItem(), InteractionHand.MAIN_HAND);
            // The report arrives as an action bar message, which shows up in the output of the
            // following ticks.
            assertTrue(TestServer.run("tick 6").contains("actionbar: death_waypoints.braritec_rpg.empty"));
            // Only the second component becomes 50 and every other field is copied, matching the
            // 50 passed to each record call below.
            PlayerProgressionAttachments.update(player, p -> new PlayerProgressionData(p.schemaVersion(), 50,
                    p.availableAttributePoints(), p.spentAttributePoints(), p.primaryAttributes(), p.highestVanillaLevel(), p.freeBalanceRespec()));
            DeathWaypointAttachments.update(player, ignored -> DeathWaypointHistory.initial().record(older, 50).record(middle, 50).record(newer, 50));
            // Sneaking switches the use to stepping back through the history; with three waypoints
            // it lands on the oldest, and the compass's last death location moves there.
            TestServer.sneak(player, true);
            player.gameMode.useItem(player, player.level(), player.getMainHandItem(), InteractionHand.MAIN_HAND);
            assertEquals(older.position(), player.getLastDeathLocation().orElseThrow().pos());
        } finally {
            // Undoes everything the test changed: sneaking, the death location, the inventory,
            // progression and history, then ticks.
            TestServer.sneak(player, false);
            player.setLastDeathLocation(lastDeath);
            player.getInventory().clearContent();
            PlayerProgressionAttachments.update(player, ignored -> progression);
            DeathWaypointAttachments.update(player, ignored -> history);
            TestServer.run("tick 6");
        }
    }
}
