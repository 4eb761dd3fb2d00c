/*
 * Checks the spyglass inspection requests: while the player scopes with a spyglass the client
 * asks the server at the first tick and then at most every 4 ticks, with rising sequence numbers,
 * and sends nothing once scoping stops.
 */
package dev.braritec.rpg.client.spyglass;

import static dev.braritec.rpg.client.BraritecRpgClientTest.client;
import static dev.braritec.rpg.client.BraritecRpgClientTest.sent;
import static dev.braritec.rpg.client.BraritecRpgClientTest.tick;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dev.braritec.rpg.mineral.FantasyMineralContent;
import dev.braritec.rpg.spyglass.SpyglassInspectRequestPayload;
import java.util.List;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.item.ItemStack;
import org.junit.jupiter.api.Test;

/**
 * Puts a silvered spyglass in the off hand, starts using it and ticks the client nine times,
 * counting only the requests logged after the starting size. A request on the first tick and then
 * one every 4 ticks gives ticks 1, 5 and 9, so 3 requests. After use stops, five more ticks must
 * add none.
 */
class SpyglassClientControllerTest {
    @Test
    void scopingRequestsAtMostEveryFourTicksAndStopsWithIt() {
        LocalPlayer player = client().player;
        // Saved so the finally block can hand the player back their original off-hand item.
        ItemStack held = player.getItemInHand(InteractionHand.OFF_HAND);
        player.setItemInHand(InteractionHand.OFF_HAND, new ItemStack(FantasyMineralContent.SILVERED_SPYGLASS));
        player.startUsingItem(InteractionHand.OFF_HAND);
        int before = sent(SpyglassInspectRequestPayload.class).size();
        try {
            for (int i = 0; i < 9; i++) tick();
            // Slicing from the earlier size skips requests left in the shared log by other tests.
            List<SpyglassInspectRequestPayload> requests = sent(SpyglassInspectRequestPayload.class).subList(before, sent(SpyglassInspectRequestPayload.class).size());
            assertEquals(3, requests.size(), requests::toString);
            // Each sequence number must be strictly greater than the one before it.
            assertTrue(requests.get(0).sequence() < requests.get(1).sequence() && requests.get(1).sequence() < requests.get(2).sequence());
        } finally {
            // Runs even when an assertion fails, so later tests don't start with the player still
            // scoping.
            player.stopUsingItem();
            player.setItemInHand(InteractionHand.OFF_HAND, held);
        }
        int stopped = sent(SpyglassInspectRequestPayload.class).size();
        // Five ticks are longer than one 4-tick interval, so a request would show up if stopping
        // had not ended them.
        for (int i = 0; i < 5; i++) tick();
        assertEquals(stopped, sent(SpyglassInspectRequestPayload.class).size());
    }
}
