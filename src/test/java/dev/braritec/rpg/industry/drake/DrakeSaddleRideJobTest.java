/*
 * Checks a drake saddled and ridden (ChorusDrake.mobInteract handing the click to the horse's handling), from the hosts
 * run three times on one world folder, with an operator's short drake times (serverconfig/forest-drakes.json): the
 * server host's player studies a dragon egg in the End through its three phases (DraconicStudy: the incubator's rings,
 * the spyglass, the outer chorus and End City notes) and picks a theory; the client host's player uses the drake relic
 * on a nest of hay on purpur by an end rod, hatches it on the drake screen and waits while the drake hatches and grows;
 * the server host's player then puts a saddle on the grown drake and, with an empty hand, gets on it.
 */
package dev.braritec.rpg.industry.drake;

import static org.junit.jupiter.api.Assertions.assertTrue;

import dev.braritec.rpg.HostProcess;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;
import org.junit.jupiter.api.Test;

class DrakeSaddleRideJobTest {
    // The account settings the first start writes, with the character requirement off, as an operator sets it.
    private static final String ACCOUNTS = "{\"enabled\":true,\"requireCharacter\":false,\"requireDiscord\":false,\"render\":true,"
            + "\"serviceUrl\":\"http://127.0.0.1:8189\",\"keyFile\":\"\",\"verificationTicks\":1200,\"sessionSeconds\":600,\"mirrorCost\":1,"
            + "\"invite\":\"https://discord.gg/example\",\"graceSeconds\":86400}";
    // The default drake settings with the shortest incubation and growth the settings allow.
    private static final String DRAKES = "{\"enabled\":true,\"incubationTicks\":200,\"maturityTicks\":200,\"maximumOwners\":4096,\"maximumActive\":128,"
            + "\"flightTicks\":240,\"restingRecoveryTicks\":4,\"recoveryDelayTicks\":60,\"flightRange\":48.0,\"flightHeight\":12.0,"
            + "\"trainingDistance\":64.0,\"feedingTicks\":400}";

    /** One phase of the egg's study: its ring on the incubator's sides, its reagent in the off hand, the spyglass on the egg. */
    private static List<String> phase(String ring, String reagent, int slot) {
        return List.of("fill minecraft:" + ring + " 102 49 3 104 49 3", "fill minecraft:" + ring + " 103 49 2 103 49 4", "place minecraft:enchanting_table 103 49 3",
                "move 103 49 7", "look 2 180", "hold minecraft:" + reagent, "swap", "hold minecraft:book", "use 103 50 3", "hold minecraft:spyglass",
                "click " + slot, "use", "tick 420", "release");
    }

    /** A world folder where the server host's player studied the egg and the client host's player hatched a drake, grown at 98 50 0 in the End. */
    static Path hatched() throws Exception {
        Path folder = Files.createTempDirectory("forest-drake-ride");
        Map<String, String> files = Map.of("config/forest-accounts.json", ACCOUNTS, "world/serverconfig/forest-drakes.json", DRAKES);
        List<String> study = new java.util.ArrayList<>(List.of("place minecraft:end_portal ~1 ~ ~", "move ~1 ~ ~", "tick 1",
                "fill minecraft:obsidian 96 48 -4 110 48 10", "fill minecraft:air 96 49 -4 110 54 10",
                "fill minecraft:amethyst_block 102 49 2 104 49 4", "place minecraft:dragon_egg 103 50 3"));
        study.addAll(phase("end_stone_bricks", "amethyst_shard", 10));
        study.addAll(List.of("place minecraft:end_stone 1100 60 0", "place minecraft:chorus_plant 1100 61 0", "move 1100 61 2", "hold minecraft:book",
                "use 1100 61 0", "structure minecraft:end_city 1200 70 0", "place minecraft:purpur_pillar 1200 71 0", "move 1200 71 2", "use 1200 71 0"));
        study.addAll(phase("purpur_block", "chorus_fruit", 12));
        study.addAll(phase("obsidian", "dragon_breath", 14));
        study.addAll(List.of("hold minecraft:book", "use 103 50 3", "click 19", "close"));
        String studied = HostProcess.runIn(folder, "standin.host.ServerHost", List.of(), List.of("Jugador", "--op"), files, study.toArray(String[]::new));
        assertTrue(studied.contains("chat: draconic.braritec_rpg.interpreted[draconic.braritec_rpg.theory.0]"), studied);
        String hatched = HostProcess.runIn(folder, "standin.host.ClientHost", List.of(), List.of("Jugador", "--op"), Map.of(),
                "place minecraft:purpur_block 98 48 0", "place minecraft:hay_block 98 49 0", "place minecraft:end_rod 97 49 0", "move 100 49 2",
                "hold braritec_rpg:chorus_drake_relic", "use 98 49 0", "tick 10", "click forest.drake.action.0", "tick 5", "click forest.drake.action.2",
                "tick 5", "close", "tick 480");
        assertTrue(hatched.contains("chat: forest.drake.hatched"), hatched);
        return folder;
    }

    @Test
    void aGrownDrakeTakesASaddleAndItsOwnerGetsOnIt() throws Exception {
        String ridden = HostProcess.runIn(hatched(), "standin.host.ServerHost", List.of(), List.of("Jugador", "--op"), Map.of(),
                "move 100 49 2", "tick 40", "hold minecraft:saddle", "interact 98 50 0", "where 98 50 0", "hold minecraft:air", "interact 98 50 0", "tick 1",
                "where 98 50 0");
        assertTrue(ridden.contains("server: braritec_rpg:chorus_drake (entity ") && ridden.contains("at 98.500, 50.000, 0.500, saddled\n")
                && ridden.contains("at 98.500, 50.000, 0.500, saddled, carrying Jugador"), ridden);
    }
}
