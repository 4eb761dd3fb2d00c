/*
 * Checks that a hit breaks a morph rune's draw even once its health is back (MorphRuntime.release reads the
 * player's damage_taken statistic): the player learns the cat form through a spyglass, draws the cat veil, a zombie
 * beside it hits it once and is killed, and when the player lets go, healed again, the form is refused as interrupted.
 */
package dev.braritec.rpg.industry.morph;

import static org.junit.jupiter.api.Assertions.assertTrue;

import dev.braritec.rpg.HostProcess;
import java.util.List;
import java.util.Map;
import org.junit.jupiter.api.Test;

class MorphDrawHitJobTest {
    @Test
    void aHealedHitStillInterruptsTheDraw() {
        String out = HostProcess.run("standin.host.ServerHost", List.of(), List.of("Jugador", "--op"), Map.of("config/forest-accounts.json",
                "{\"enabled\":true,\"requireCharacter\":false,\"requireDiscord\":false,\"render\":true,\"serviceUrl\":\"http://127.0.0.1:8189\","
                        + "\"keyFile\":\"\",\"verificationTicks\":1200,\"sessionSeconds\":600,\"mirrorCost\":1,\"invite\":\"https://discord.gg/example\","
                        + "\"graceSeconds\":86400}"),
                "fill minecraft:stone ~-4 ~-1 ~-2 ~4 ~-1 ~5", "summon minecraft:cat ~ ~ ~4 {NoAI:1b}", "move ~ ~ ~", "hold minecraft:spyglass",
                "look 17 0", "use", "tick 50", "release", "hold braritec_rpg:cat_veil", "use", "summon minecraft:zombie ~1 ~ ~", "tick 20",
                "/kill @e[type=minecraft:zombie]", "respawn", "tick 300", "respawn", "release");
        assertTrue(out.contains("actionbar: forest.morph.prepare[") && out.contains("health 17.0/20.0")
                && out.contains("health 20.0/20.0\n> release\nactionbar: forest.morph.interrupted"), out);
    }
}
