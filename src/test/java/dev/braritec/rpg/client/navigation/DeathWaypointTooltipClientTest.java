/*
 * Checks the recovery-compass tooltip: it lists only the death waypoints the player's rank
 * unlocks, marks the selected one, names the rank of the next slot and adds the use hint.
 */
package dev.braritec.rpg.client.navigation;

import standin.host.Printed;
import static dev.braritec.rpg.client.BraritecRpgClientTest.client;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dev.braritec.rpg.death.DeathWaypoint;
import dev.braritec.rpg.death.DeathWaypointAttachments;
import dev.braritec.rpg.death.DeathWaypointHistory;
import dev.braritec.rpg.progression.PlayerProgressionAttachments;
import dev.braritec.rpg.progression.PlayerProgressionData;
import java.util.ArrayList;
import java.util.List;
import net.fabricmc.fabric.api.client.item.v1.ItemTooltipCallback;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.TooltipFlag;
import org.junit.jupiter.api.Test;

class DeathWaypointTooltipClientTest {
    /**
     * Builds a fresh stack of the item, runs every tooltip callback and keeps only lines whose
     * printed key starts with "death_waypoints.".
     */
    private static List<String> tooltip(Item item) {
        List<Component> lines = new ArrayList<>();
        ItemTooltipCallback.EVENT.invoker().getTooltip(new ItemStack(item), Item.TooltipContext.EMPTY, TooltipFlag.NORMAL, lines);
        return lines.stream().map(Printed::text).filter(line -> line.startsWith("death_waypoints.")).toList();
    }

    @Test
    void listsTheUnlockedWaypointsWithTheSelectedOneMarked() {
        LocalPlayer player = client().player;
        // The current attachments are kept so the finally block can put them back.
        PlayerProgressionData progression = PlayerProgressionAttachments.get(player);
        DeathWaypointHistory history = DeathWaypointAttachments.get(player);
        // With 30 as its second value, the tooltip checked below unlocks two of the three
        // waypoints and names 50 as the rank for the next slot.
        player.setAttached(PlayerProgressionAttachments.PLAYER_PROGRESSION, new PlayerProgressionData(PlayerProgressionData.CURRENT_SCHEMA_VERSION, 30, 0, 0));
        // Three waypoints; the tooltip lists only the first two, with the second, number 2, marked
        // selected. The nether one is left out, since only two slots are unlocked.
        player.setAttached(DeathWaypointAttachments.HISTORY, new DeathWaypointHistory(1, List.of(
                new DeathWaypoint("minecraft:overworld", new BlockPos(1, 60, 2), 3L),
                new DeathWaypoint("minecraft:overworld", new BlockPos(10, 61, 20), 2L),
                new DeathWaypoint("minecraft:the_nether", new BlockPos(7, 40, 7), 1L))));
        try {
            List<String> lines = tooltip(Items.RECOVERY_COMPASS);
            // Five lines: header, two entries, the next-slot line and the use hint, whose text is
            // not checked.
            assertEquals(5, lines.size(), lines::toString);
            assertEquals("death_waypoints.braritec_rpg.tooltip.header[2, 2]", lines.get(0));
            // Prefix matches leave the remaining arguments of each entry unchecked.
            assertTrue(lines.get(1).startsWith("death_waypoints.braritec_rpg.tooltip.entry[1, 1, 60, 2"), lines::toString);
            assertTrue(lines.get(2).startsWith("death_waypoints.braritec_rpg.tooltip.entry.selected[2, 10, 61, 20"), lines::toString);
            assertEquals("death_waypoints.braritec_rpg.tooltip.next_slot[50]", lines.get(3));
            // A plain compass gets no waypoint lines.
            assertTrue(tooltip(Items.COMPASS).isEmpty());
        } finally {
            // Restores the saved attachments even when an assertion fails.
            player.setAttached(PlayerProgressionAttachments.PLAYER_PROGRESSION, progression);
            player.setAttached(DeathWaypointAttachments.HISTORY, history);
        }
    }
}
