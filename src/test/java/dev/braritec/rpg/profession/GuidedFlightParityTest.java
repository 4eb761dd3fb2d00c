/*
 * Checks guided elytra flight (ProfessionFlight) from the server host for two players joined one
 * tick apart, so one's tick count is odd and the other's even on the ticks the profession task
 * runs: each binds a compass to a lodestone, starts the flight 600 blocks away from the
 * profession menu, glides back to it (the host's glide) and is told the flight is done.
 */
package dev.braritec.rpg.profession;

import static org.junit.jupiter.api.Assertions.assertTrue;

import dev.braritec.rpg.HostProcess;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import org.junit.jupiter.api.Test;

class GuidedFlightParityTest {
    @Test
    void aGlideToTheTargetCompletesForEitherTickParity() {
        List<String> lines = new ArrayList<>(List.of("place minecraft:lodestone 2 64 0", "tick 1"));
        // Jugador joined at the host's start, Vuela joins a tick later; each wears an elytra (inventory slot 6).
        for (String who : List.of("", "as Vuela "))
            lines.addAll(List.of(who + "hold minecraft:elytra", who + "click 36", who + "click 6", who + "hold minecraft:compass",
                    who + "use 2 64 0", who + "move 602 64 " + (who.isEmpty() ? 0 : 4), who + "/profesiones aviation", who + "click 41", who + "click 53"));
        for (int x = 580; x > 0; x -= 25) lines.addAll(List.of("glide " + x + " 70 0", "as Vuela glide " + x + " 70 4", "tick 10"));
        lines.addAll(List.of("glide 2 66 0", "as Vuela glide 2 66 3", "tick 20"));
        String out = HostProcess.run("standin.host.ServerHost", List.of(), List.of("Jugador"),
                Map.of("config/forest-accounts.json", "{\"enabled\":true,\"requireCharacter\":false,\"requireDiscord\":false,\"render\":true,"
                        + "\"serviceUrl\":\"http://127.0.0.1:8189\",\"keyFile\":\"\",\"verificationTicks\":1200,\"sessionSeconds\":600,"
                        + "\"mirrorCost\":1,\"invite\":\"https://discord.gg/example\",\"graceSeconds\":86400}"),
                lines.toArray(String[]::new));
        assertTrue(out.contains("\nactionbar: profession.braritec_rpg.flight_started"), out);
        assertTrue(out.contains("Vuela actionbar: profession.braritec_rpg.flight_started"), out);
        assertTrue(out.contains("\nactionbar: profession.braritec_rpg.flight_done"), out);
        assertTrue(out.contains("Vuela actionbar: profession.braritec_rpg.flight_done"), out);
    }
}
