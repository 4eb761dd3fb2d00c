/*
 * Checks the linked catch of a generated linked biome (LinkedAngling through AnglingHookMixin on
 * FishingHook.retrieve): on the game's normal world preset, the ground under (372, 4) below y 48 is
 * linked_geode_cathedrals (the linked biome source's pick there), and a fish reeled in from a pool dug
 * there is now and then a geode tetra, which the linked fieldwork records. One catch in three is a linked
 * one, so the player fishes fifteen times.
 */
package dev.braritec.rpg.industry.linked;

import static org.junit.jupiter.api.Assertions.assertTrue;

import dev.braritec.rpg.HostProcess;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import org.junit.jupiter.api.Test;

class LinkedAnglingJobTest {
    @Test
    void aFishCaughtInAGeneratedLinkedBiomeIsALinkedCatch() {
        List<String> lines = new ArrayList<>(List.of("fill minecraft:air 366 31 -2 378 35 10", "fill minecraft:water 366 28 3 378 30 10",
                "fill minecraft:stone 366 30 -2 378 30 2", "move 372 31 1", "tick 1", "look 30 0", "hold minecraft:fishing_rod"));
        for (int i = 0; i < 15; i++) lines.addAll(List.of("use", "tick 102", "use", "tick 1"));
        String out = HostProcess.run("standin.host.ServerHost", List.of(), List.of("Jugador", "--op"),
                Map.of("config/forest-accounts.json", "{\"enabled\":true,\"requireCharacter\":false,\"requireDiscord\":false,\"render\":true,\"serviceUrl\":\"http://127.0.0.1:8189\",\"keyFile\":\"\",\"verificationTicks\":1200,\"sessionSeconds\":600,\"mirrorCost\":1,\"invite\":\"https://discord.gg/example\",\"graceSeconds\":86400}",
                        "server.properties", "level-type=minecraft:normal\n"),
                lines.toArray(String[]::new));
        // The fieldwork records a catch only in a linked biome.
        assertTrue(out.contains("actionbar: linked.braritec_rpg.recorded"), out);
    }
}
