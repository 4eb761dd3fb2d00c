/*
 * Checks, in the client host as a user plays it, three views the integrated server feeds: a
 * stranger's flint and steel on a plank of the player's beacon claim (a siege hit) sends the
 * plank's crack to the client; a summoned warden (the game's 500 health and 30 attack, past the
 * 2000 MMR threshold) shows its gold MMR name label and its health bar; and the top-MMR sidebar,
 * hidden until the MMR help topic is unlocked, shows the player's MMR once ten deaths to zombies
 * have classified it.
 */
package dev.braritec.rpg.client.sync;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dev.braritec.rpg.HostProcess;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class RatedHudAndSiegeCrackHostTest {
    private static String out;

    @BeforeAll
    static void play() {
        List<String> lines = new ArrayList<>(List.of(
                "fill minecraft:stone ~-6 ~-1 ~-6 ~6 ~-1 ~6",
                "fill minecraft:iron_block ~-1 ~ ~2 ~1 ~ ~4", "place minecraft:beacon ~ ~1 ~3", "hold minecraft:emerald", "tick 1", "/faro reclamar",
                "place minecraft:oak_planks ~2 ~ ~1", "as Rival hold minecraft:flint_and_steel", "as Rival use ~2 ~ ~1", "tick 1", "as Rival leave",
                "/topmmr mostrar", "summon minecraft:warden ~-3 ~ ~-4", "tick 1", "hud",
                "summon minecraft:zombie ~1 ~ ~1", "summon minecraft:zombie ~-1 ~ ~1", "summon minecraft:zombie ~1 ~ ~-1", "summon minecraft:zombie ~-1 ~ ~-1"));
        for (int death = 0; death < 10; death++) lines.addAll(List.of("tick 100", "respawn"));
        lines.addAll(List.of("tick 2", "hud"));
        out = HostProcess.run("standin.host.ClientHost", List.of(), List.of("Jugador", "--op"), Map.of("config/forest-accounts.json",
                "{\"enabled\":true,\"requireCharacter\":false,\"requireDiscord\":false,\"render\":true,\"serviceUrl\":\"http://127.0.0.1:8189\",\"keyFile\":\"\","
                        + "\"verificationTicks\":1200,\"sessionSeconds\":600,\"mirrorCost\":1,\"invite\":\"https://discord.gg/example\",\"graceSeconds\":86400}"),
                lines.toArray(String[]::new));
    }

    private static String between(String from, String to) {
        String rest = out.substring(out.indexOf("> " + from));
        return rest.substring(0, rest.indexOf("> " + to));
    }

    @Test
    void aSiegeHitsCrackReachesTheClient() {
        Matcher plank = Pattern.compile("placed minecraft:oak_planks at (-?\\d+, -?\\d+, -?\\d+)").matcher(out);
        assertTrue(plank.find(), out);
        assertTrue(between("use ~2 ~ ~1", "tick 1").contains("block crack: " + plank.group(1) + " stage 1"), out);
    }

    @Test
    void aSummonedWardenShowsItsMmrLabelAndHealthBar() {
        String hud = between("hud", "summon minecraft:zombie");
        assertTrue(hud.contains("level: name 500/500 100%"), out);
        assertTrue(Pattern.compile("level: name \\p{Lu}\\p{Ll}+\n").matcher(hud).find(), out);
    }

    @Test
    void theTopMmrSidebarShowsThePlayersMmrOnceClassified() {
        assertFalse(between("hud", "summon minecraft:zombie").contains("TOP MMR RPG"), out);
        String last = out.substring(out.lastIndexOf("> hud"));
        assertTrue(last.contains("hud: minecraft:scoreboard\n  text: TOP MMR RPG\n  text: Jugador\n  text: -10\n"), out);
    }
}
