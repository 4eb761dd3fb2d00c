/*
 * Checks the piglin relations menu in a bastion (PiglinRelations.interact through Player.interactOn): on the
 * game's normal world preset, a player who takes a nether portal to the Nether, where a bastion_remnant is
 * started around it, and who, sneaking with a book and a golden helmet on, uses it on a piglin there,
 * gets the piglins' menu (not the "bastion" refusal).
 */
package dev.braritec.rpg.industry.piglin;

import static org.junit.jupiter.api.Assertions.assertTrue;

import dev.braritec.rpg.HostProcess;
import java.util.List;
import java.util.Map;
import org.junit.jupiter.api.Test;

class PiglinBastionJobTest {
    @Test
    void aPiglinInABastionOpensItsRelationsMenu() {
        String out = HostProcess.run("standin.host.ServerHost", List.of(), List.of("Jugador", "--op"),
                Map.of("config/forest-accounts.json", "{\"enabled\":true,\"requireCharacter\":false,\"requireDiscord\":false,\"render\":true,\"serviceUrl\":\"http://127.0.0.1:8189\",\"keyFile\":\"\",\"verificationTicks\":1200,\"sessionSeconds\":600,\"mirrorCost\":1,\"invite\":\"https://discord.gg/example\",\"graceSeconds\":86400}",
                        "server.properties", "level-type=minecraft:normal\n"),
                "place minecraft:nether_portal ~1 ~ ~", "move ~1 ~ ~", "tick 1", "hold minecraft:golden_helmet", "use", "tick 1",
                "structure minecraft:bastion_remnant ~ ~ ~", "summon minecraft:piglin ~2 ~ ~", "hold minecraft:book", "sneak on", "interact ~2 ~ ~");
        int bastion = out.indexOf("started minecraft:bastion_remnant");
        int interact = out.indexOf("> interact ~2 ~ ~");
        assertTrue(bastion >= 0 && interact > bastion && out.indexOf("menu: piglins.braritec_rpg.title", interact) > interact, out);
    }
}
