/*
 * Checks the crab claw's reach in the client host: with a claw in the off hand and stone in the
 * main hand, a right click at a block just beyond the player's reach places nothing, and the same
 * click while the sneak key is held places the stone against it.
 */
package dev.braritec.rpg.creature;

import static org.junit.jupiter.api.Assertions.assertTrue;

import dev.braritec.rpg.HostProcess;
import java.util.List;
import java.util.Map;
import org.junit.jupiter.api.Test;

class CrabClawReachHostTest {
    @Test
    void sneakingWithAClawPlacesABlockAtTheLongerReach() {
        String out = HostProcess.run("standin.host.ClientHost", List.of(), List.of("Jugador"),
                Map.of("config/forest-accounts.json", "{\"enabled\":true,\"requireCharacter\":false,\"requireDiscord\":false,\"render\":true,\"serviceUrl\":\"http://127.0.0.1:8189\",\"keyFile\":\"\",\"verificationTicks\":1200,\"sessionSeconds\":600,\"mirrorCost\":1,\"invite\":\"https://discord.gg/example\",\"graceSeconds\":86400}"),
                "look -20 0", "hold braritec_rpg:crab_claw", "swap", "hold minecraft:stone 4", "place minecraft:stone ~ ~3 ~5", "tick 1",
                "use", "break ~ ~3 ~4", "sneak on", "use", "sneak off", "break ~ ~3 ~4");
        int plain = out.indexOf("server: minecraft:air at 0, 69, 4 stays");
        int sneaking = out.indexOf("> sneak on");
        int placed = out.indexOf("server: minecraft:stone at 0, 69, 4 broken", sneaking);
        assertTrue(plain > 0 && sneaking > plain && placed > sneaking, out);
    }
}
