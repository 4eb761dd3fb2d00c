/*
 * Checks a village construction project from the server host, on a world of its own: a player who has
 * finished a villager's contract (24 beetroot) is shown the granary's plan and the plaza's (VillageProjectPlan's
 * plans, lanterns among them, hanging ones too), starts the plaza, builds its three stages with the materials
 * in the inventory, and TNT the player lights beside it counts blast damage on its blocks
 * (FortificationExplosion), its lanterns among them.
 */
package dev.braritec.rpg.economy;

import static org.junit.jupiter.api.Assertions.assertTrue;

import dev.braritec.rpg.HostProcess;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import org.junit.jupiter.api.Test;

class VillagePlazaBlastJobTest {
    // The account settings the first start writes, with the character requirement off, as an operator sets it.
    private static final String ACCOUNTS = "{\"enabled\":true,\"requireCharacter\":false,\"requireDiscord\":false,\"render\":true,"
            + "\"serviceUrl\":\"http://127.0.0.1:8189\",\"keyFile\":\"\",\"verificationTicks\":1200,\"sessionSeconds\":600,\"mirrorCost\":1,"
            + "\"invite\":\"https://discord.gg/example\",\"graceSeconds\":86400}";

    @Test
    void aPlazaBuiltAfterAContractCountsTheBlastOnItsLanterns() {
        List<String> lines = new ArrayList<>(List.of("fill minecraft:stone 20 63 20 60 63 60", "move 40 64 40",
                "summon minecraft:villager 50 64 40 {VillagerData:{profession:\"minecraft:farmer\",level:2},UUID:[I;5,2,3,4],NoAI:1b}",
                "hold minecraft:air", "sneak on", "interact 50 64 40", "interact 50 64 40", "hold minecraft:beetroot 24", "interact 50 64 40",
                "hold minecraft:air", "interact 50 64 40", "sneak off", "look 45 0", "/aldea plano granero", "/aldea plano plaza", "/aldea comenzar plaza"));
        // The plaza's materials, each stack put from the hand into the inventory (slots 9 on), where the project takes them.
        String[] materials = {"stone_bricks 49", "oak_fence 4", "lantern 4", "oak_stairs 6", "flower_pot 2"};
        for (int i = 0; i < materials.length; i++) lines.addAll(List.of("hold minecraft:" + materials[i], "click 36", "click " + (9 + i)));
        lines.addAll(List.of("/aldea aportar plaza", "/aldea aportar plaza", "/aldea aportar plaza", "place minecraft:tnt 43 64 49",
                "hold minecraft:flint_and_steel", "use 43 64 49", "tick 100"));
        String out = HostProcess.run("standin.host.ServerHost", List.of(), List.of("Jugador", "--op"), Map.of("config/forest-accounts.json", ACCOUNTS),
                lines.toArray(String[]::new));
        assertTrue(out.contains("chat: village_commission.braritec_rpg.completed["), out);
        assertTrue(out.contains("chat: village_project.braritec_rpg.preview[village_project.braritec_rpg.kind.granero, 40, 64, 42,"), out);
        assertTrue(out.contains("chat: village_project.braritec_rpg.stage_built[village_project.braritec_rpg.kind.plaza, 3]"), out);
        // The plaza's lanterns stand on fences at its far corners.
        assertTrue(out.contains("block crack: 40, 66, 48 stage 0") && out.contains("block crack: 46, 66, 48 stage 0"), out);
    }
}
