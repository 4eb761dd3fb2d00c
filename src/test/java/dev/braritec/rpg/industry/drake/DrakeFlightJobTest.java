/*
 * Checks a rider's jump taking its trained drake into flight (ServerGamePacketListenerImpl.handlePlayerCommand's
 * START_RIDING_JUMP to ChorusDrake.handleStartJump) and its forced descent at its range's edge, from the server host on
 * the world DrakeSaddleRideJobTest hatches a drake in, with an operator's short flight (serverconfig/forest-drakes.json):
 * the player saddles, feeds and mounts the drake, rides it forward along a runway (its keys) past the training
 * distance, rests it until its air is back, jumps (the key let go), flies on to the range's edge, where it hovers until
 * its air runs out and comes down, 16 blocks from where it took off; holding sneak, the player gets off.
 */
package dev.braritec.rpg.industry.drake;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dev.braritec.rpg.HostProcess;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import org.junit.jupiter.api.Test;

class DrakeFlightJobTest {
    // Flight of 80 ticks of air within 16 blocks of the take-off, 32 blocks of training, air back at one per 2 ticks.
    private static final String DRAKES = "{\"enabled\":true,\"incubationTicks\":200,\"maturityTicks\":200,\"maximumOwners\":4096,\"maximumActive\":128,"
            + "\"flightTicks\":80,\"restingRecoveryTicks\":2,\"recoveryDelayTicks\":40,\"flightRange\":16.0,\"flightHeight\":4.0,"
            + "\"trainingDistance\":32.0,\"feedingTicks\":400}";

    @Test
    void aTrainedDrakeFliesOnItsRidersJumpAndComesDownAtItsRangesEdge() throws Exception {
        String flown = HostProcess.runIn(DrakeSaddleRideJobTest.hatched(), "standin.host.ServerHost", List.of(), List.of("Jugador", "--op"),
                Map.of("world/serverconfig/forest-drakes.json", DRAKES), "move 100 49 2", "tick 40", "hold minecraft:saddle", "interact 98 50 0",
                "hold minecraft:popped_chorus_fruit", "interact 98 50 0", "hold minecraft:air", "interact 98 50 0", "fill minecraft:stone 99 49 -1 160 49 1",
                "look 0 -90", "keys forward", "tick 70", "keys", "tick 120", "keys jump", "keys", "tick 1", "where 137 50 0", "keys forward", "tick 70",
                "keys", "tick 40", "where 153 50 0", "keys sneak", "tick 1", "where 153 50 0");
        // The drake's place at take-off, after landing, and once its rider got off.
        Matcher where = Pattern.compile("chorus_drake \\(entity \\d+\\) at ([-\\d.]+), ([-\\d.]+), [-\\d.]+, saddled(.*)").matcher(flown);
        List<double[]> at = new ArrayList<>();
        List<String> riders = new ArrayList<>();
        while (where.find()) {
            at.add(new double[] {Double.parseDouble(where.group(1)), Double.parseDouble(where.group(2))});
            riders.add(where.group(3));
        }
        assertEquals(List.of(", carrying Jugador", ", carrying Jugador", ""), riders, flown);
        assertTrue(at.get(0)[1] > 50.0 && flown.contains("actionbar: forest.drake.flight_boundary"), flown);
        assertEquals(at.get(0)[0] + 16.0, at.get(1)[0], 0.3, flown);
        assertEquals(50.0, at.get(1)[1], 1.0E-6, flown);
    }
}
