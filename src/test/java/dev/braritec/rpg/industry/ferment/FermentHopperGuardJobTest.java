/*
 * Checks the maturation jar's hopper guard (FermentHopperGuard at the return of
 * HopperBlockEntity.getAttachedContainer, through FermentRuntime.hopper, ahead of the electric hopper
 * hook): on a server that asks for no character, Jugador's jar sits in the floor with Jugador's powered
 * hopper at its side, and Rival's powered hopper placed on top of it; each hopper holds four beetroot, and
 * after a while the jar holds Jugador's four and Rival's hopper still holds its own.
 */
package dev.braritec.rpg.industry.ferment;

import static org.junit.jupiter.api.Assertions.assertTrue;

import dev.braritec.rpg.HostProcess;
import java.util.List;
import java.util.Map;
import org.junit.jupiter.api.Test;

class FermentHopperGuardJobTest {
    @Test
    void aStrangersHopperFillsNoJarWhileTheOwnersDoes() {
        String out = HostProcess.run("standin.host.ServerHost", List.of(), List.of("Jugador", "--op"),
                Map.of("config/forest-accounts.json", "{\"enabled\":true,\"requireCharacter\":false,\"requireDiscord\":false,\"render\":true,"
                        + "\"serviceUrl\":\"http://127.0.0.1:8189\",\"keyFile\":\"\",\"verificationTicks\":1200,\"sessionSeconds\":600,\"mirrorCost\":1,"
                        + "\"invite\":\"https://discord.gg/example\",\"graceSeconds\":86400}"),
                "fill minecraft:stone -2 97 -4 10 99 4", "fill minecraft:air 4 99 0 7 99 0", "move 9 100 0",
                "hold braritec_rpg:maturation_jar", "use 4 98 0", "hold braritec_rpg:electric_thermal_generator", "use 7 98 0",
                "hold braritec_rpg:electric_battery_basic", "use 6 98 0", "sneak on", "hold minecraft:hopper", "use 4 99 0", "sneak off",
                "hold minecraft:coal 8", "use 7 99 0", "click 54", "click 0", "close", "hold minecraft:beetroot 4", "use 5 99 0", "click 32", "click 0", "close",
                "as Rival move 4 100 1", "as Rival hold braritec_rpg:electric_thermal_generator", "as Rival use 2 99 0",
                "as Rival hold braritec_rpg:electric_battery_basic", "as Rival use 3 99 0", "as Rival sneak on", "as Rival hold minecraft:hopper",
                "as Rival use 4 99 0", "as Rival sneak off", "as Rival hold minecraft:coal 8", "as Rival use 2 100 0", "as Rival click 54",
                "as Rival click 0", "as Rival close", "as Rival hold minecraft:beetroot 4", "as Rival use 4 100 0", "as Rival click 32",
                "as Rival click 0", "as Rival close", "tick 100",
                "as Rival use 4 100 0", "as Rival click 10", "as Rival close", "hold minecraft:air", "use 4 99 0", "click 20");
        String after = out.substring(out.indexOf("> tick 100"));
        assertTrue(after.contains("Rival > click 10\nserver: menu [0] 4 minecraft:beetroot,"), out);
        assertTrue(after.contains("server: menu [0] 4 minecraft:beetroot, [9] 1 minecraft:paper"), out);
    }
}
