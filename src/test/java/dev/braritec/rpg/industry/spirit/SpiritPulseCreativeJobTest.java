/*
 * Checks that a creative player stands unhurt in a spirit hall's magic pulse (SpiritRuntime.pulse hurts the party
 * near the south room's node; a creative player's abilities make it invulnerable): a Bedrock player enters the hall
 * as SpiritRoomBuildJobTest does, turns creative, starts the first wave, kills it (the dead mobs leave the wave), takes
 * the risk route and stands by the south node while the second wave lives; after the pulse's warning chime and the
 * pulse its health is still full.
 */
package dev.braritec.rpg.industry.spirit;

import static org.junit.jupiter.api.Assertions.assertTrue;

import dev.braritec.rpg.HostProcess;
import java.util.List;
import java.util.Map;
import org.junit.jupiter.api.Test;

class SpiritPulseCreativeJobTest {
    @Test
    void aCreativePlayerIsUnhurtByThePulse() {
        String out = HostProcess.run("standin.host.ServerHost", HostProcess.BEDROCK_ALLOWED, List.of("Jugador", "--bedrock", "--op"),
                HostProcess.withBedrockPack(Map.of("config/forest-accounts.json", "{\"enabled\":true,\"requireCharacter\":false,\"requireDiscord\":false,\"render\":true,"
                        + "\"serviceUrl\":\"http://127.0.0.1:8189\",\"keyFile\":\"\",\"verificationTicks\":1200,\"sessionSeconds\":600,\"mirrorCost\":1,"
                        + "\"invite\":\"https://discord.gg/example\",\"graceSeconds\":86400}")),
                "fill minecraft:stone ~-3 ~-1 ~-1 ~3 ~-1 ~4", "place minecraft:lodestone ~ ~ ~3",
                "fill minecraft:purpur_block ~-2 ~ ~3 ~-1 ~ ~3", "fill minecraft:purpur_block ~1 ~ ~3 ~2 ~ ~3", "fill minecraft:purpur_block ~-2 ~4 ~3 ~2 ~4 ~3",
                "fill minecraft:amethyst_block ~-2 ~1 ~3 ~-2 ~3 ~3", "fill minecraft:amethyst_block ~2 ~1 ~3 ~2 ~3 ~3",
                "hold braritec_rpg:amethyst_lens", "summon minecraft:item ~ ~ ~ {Item:{id:\"minecraft:popped_chorus_fruit\",count:1}}",
                "summon minecraft:item ~ ~ ~ {Item:{id:\"minecraft:blaze_powder\",count:1}}", "tick 2", "use ~ ~ ~3", "tick 5", "form 0", "tick 5", "form 0",
                "tick 300", "/gamemode creative", "use ~ ~-1 ~", "tick 5", "form 0", "tick 5", "form 0", "tick 20",
                "/kill @e[type=minecraft:zombie]", "/kill @e[type=minecraft:skeleton]", "tick 40", "use ~ ~-1 ~", "tick 5", "form 1", "tick 5", "form 0",
                "tick 20", "move ~20 ~ ~16", "tick 240", "respawn");
        int south = out.indexOf("> move ~20 ~ ~16");
        assertTrue(out.contains("chat: forest.spirit.choice") && south > 0 && out.indexOf("sound: minecraft:amethyst.block.chime", south) > 0
                && out.indexOf("> respawn\nserver: alive at 0, 64, 16, health 20.0/20.0", south) > 0, out);
    }
}
