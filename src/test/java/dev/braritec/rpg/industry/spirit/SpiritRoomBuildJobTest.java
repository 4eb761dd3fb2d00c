/*
 * Checks that a spirit run's room gets built (SpiritRuntime.tick through SpiritRoomLayout, whose node
 * markers are lit candles of one to four): a Bedrock player enters through the framed lodestone's form
 * with the entry materials (on a server that asks for no character), and a few hundred ticks later the run has left BUILDING and stands READY.
 */
package dev.braritec.rpg.industry.spirit;

import static org.junit.jupiter.api.Assertions.assertTrue;

import dev.braritec.rpg.HostProcess;
import java.util.List;
import java.util.Map;
import org.junit.jupiter.api.Test;

class SpiritRoomBuildJobTest {
    @Test
    void theRoomIsBuiltAndTheRunIsReady() {
        String out = HostProcess.run("standin.host.ServerHost", HostProcess.BEDROCK_ALLOWED, List.of("Jugador", "--bedrock"),
                HostProcess.withBedrockPack(Map.of("config/forest-accounts.json", "{\"enabled\":true,\"requireCharacter\":false,\"requireDiscord\":false,\"render\":true,"
                        + "\"serviceUrl\":\"http://127.0.0.1:8189\",\"keyFile\":\"\",\"verificationTicks\":1200,\"sessionSeconds\":600,\"mirrorCost\":1,"
                        + "\"invite\":\"https://discord.gg/example\",\"graceSeconds\":86400}")),
                "fill minecraft:stone ~-3 ~-1 ~-1 ~3 ~-1 ~4", "place minecraft:lodestone ~ ~ ~3",
                "fill minecraft:purpur_block ~-2 ~ ~3 ~-1 ~ ~3", "fill minecraft:purpur_block ~1 ~ ~3 ~2 ~ ~3", "fill minecraft:purpur_block ~-2 ~4 ~3 ~2 ~4 ~3",
                "fill minecraft:amethyst_block ~-2 ~1 ~3 ~-2 ~3 ~3", "fill minecraft:amethyst_block ~2 ~1 ~3 ~2 ~3 ~3",
                "hold braritec_rpg:amethyst_lens", "summon minecraft:item ~ ~ ~ {Item:{id:\"minecraft:popped_chorus_fruit\",count:1}}",
                "summon minecraft:item ~ ~ ~ {Item:{id:\"minecraft:blaze_powder\",count:1}}", "tick 2", "use ~ ~ ~3", "tick 5", "form 0", "tick 5", "form 0", "tick 300", "use ~ ~-1 ~", "tick 1");
        assertTrue(out.contains("forest.spirit.phase.READY"), out);
    }
}
