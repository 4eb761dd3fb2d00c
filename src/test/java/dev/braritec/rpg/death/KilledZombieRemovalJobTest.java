/*
 * Checks a mob's death as an operator's /kill deals it (LivingEntity.die, then its death time): a zombie that has
 * hit the player once is killed and lies where it fell without hitting again (its AI stops), and 20 ticks after
 * its death it is gone from the world.
 */
package dev.braritec.rpg.death;

import static org.junit.jupiter.api.Assertions.assertTrue;

import dev.braritec.rpg.HostProcess;
import java.util.List;
import java.util.Map;
import org.junit.jupiter.api.Test;

class KilledZombieRemovalJobTest {
    @Test
    void aKilledZombieStopsAndIsGoneASecondLater() {
        String out = HostProcess.run("standin.host.ServerHost", List.of(), List.of("Jugador", "--op"), Map.of("config/forest-accounts.json",
                "{\"enabled\":true,\"requireCharacter\":false,\"requireDiscord\":false,\"render\":true,\"serviceUrl\":\"http://127.0.0.1:8189\","
                        + "\"keyFile\":\"\",\"verificationTicks\":1200,\"sessionSeconds\":600,\"mirrorCost\":1,\"invite\":\"https://discord.gg/example\","
                        + "\"graceSeconds\":86400}"),
                "fill minecraft:stone ~-4 ~-1 ~-4 ~4 ~-1 ~4", "summon minecraft:zombie ~1 ~ ~", "tick 20", "respawn",
                "/kill @e[type=minecraft:zombie]", "tick 19", "respawn", "where ~1 ~ ~", "tick 1", "where ~1 ~ ~");
        int hit = out.indexOf("health 17.0/20.0\n> /kill"), lying = out.indexOf("server: minecraft:zombie (entity ", hit);
        assertTrue(hit > 0 && out.indexOf("health 17.0/20.0\n> where", hit) > 0 && lying > 0
                && out.indexOf("server: no entity near ", lying) > 0, out);
    }
}
