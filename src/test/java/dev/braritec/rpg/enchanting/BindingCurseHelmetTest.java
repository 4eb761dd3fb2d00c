/*
 * Checks the game's binding curse as the stand-in holds it (RunicBinding through the slot's mayPickup): a helmet
 * picked up with the curse in its data and put on in the inventory stays on at the next click.
 */
package dev.braritec.rpg.enchanting;

import static org.junit.jupiter.api.Assertions.assertTrue;

import dev.braritec.rpg.HostProcess;
import java.util.List;
import java.util.Map;
import org.junit.jupiter.api.Test;

class BindingCurseHelmetTest {
    @Test
    void aCursedHelmetStaysOn() {
        String out = HostProcess.run("standin.host.ServerHost", List.of(), List.of("Jugador"),
                Map.of("config/forest-accounts.json", "{\"enabled\":true,\"requireCharacter\":false,\"requireDiscord\":false,\"render\":true,"
                        + "\"serviceUrl\":\"http://127.0.0.1:8189\",\"keyFile\":\"\",\"verificationTicks\":1200,\"sessionSeconds\":600,\"mirrorCost\":1,"
                        + "\"invite\":\"https://discord.gg/example\",\"graceSeconds\":86400}"),
                "summon minecraft:item ~ ~ ~ {Item:{id:\"minecraft:iron_helmet\",count:1,components:{enchantments:{\"minecraft:binding_curse\":1}}}}",
                "tick 2", "click 38", "click 5", "click 5");
        int last = out.lastIndexOf("> click 5");
        assertTrue(last >= 0 && out.indexOf("server: menu [5] 1 minecraft:iron_helmet", last) > last
                && !out.substring(last).contains("carrying 1 minecraft:iron_helmet"), out);
    }
}
