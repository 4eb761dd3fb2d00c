/*
 * Checks, in the client host as a user plays it, that the client's frame draws vanilla mobs
 * through the game's renderers with their models and layers: a spider that winds up a bite (on a
 * second player who hit it) is drawn reared up, a villager of the mod's railway profession gets
 * its profession layer and the railway badge (a baby one, whose baby flag the server syncs to the
 * client, gets none), and a spore creeper is drawn with its variant texture.
 */
package dev.braritec.rpg.client.creature;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dev.braritec.rpg.HostProcess;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class VanillaMobRenderersHostTest {
    private static String out;

    @BeforeAll
    static void play() {
        List<String> lines = new ArrayList<>(List.of(
                "summon minecraft:creeper ~-2 ~ ~3 {forest_variant_219:1b,NoAI:1b}",
                "summon minecraft:villager ~2 ~ ~3 {VillagerData:{profession:\"braritec_rpg:railway_worker\",level:1},NoAI:1b}",
                "summon minecraft:villager ~ ~ ~-3 {VillagerData:{profession:\"braritec_rpg:railway_worker\",level:1},Age:-24000,NoAI:1b}",
                "tick 2", "hud", "summon minecraft:spider ~ ~ ~4", "as Rival attack ~ ~ ~4"));
        // The spider walks to the one who hit it and winds up its bite: a frame each tick.
        for (int i = 0; i < 30; i++) lines.addAll(List.of("tick 1", "hud"));
        out = HostProcess.run("standin.host.ClientHost", List.of(), List.of("Jugador"), Map.of("config/forest-accounts.json",
                "{\"enabled\":true,\"requireCharacter\":false,\"requireDiscord\":false,\"render\":true,\"serviceUrl\":\"http://127.0.0.1:8189\",\"keyFile\":\"\","
                        + "\"verificationTicks\":1200,\"sessionSeconds\":600,\"mirrorCost\":1,\"invite\":\"https://discord.gg/example\",\"graceSeconds\":86400}"),
                lines.toArray(String[]::new));
    }

    @Test
    void aSpiderWindingUpItsBiteIsDrawnRearedUp() {
        assertTrue(out.contains("level: model entity_cutout(minecraft:textures/entity/spider/spider.png) posed head(-0.20,0.00,0.00) "
                + "right_front_leg(0.00,-0.65,0.70) left_front_leg(0.00,0.65,-0.70)"), out);
    }

    @Test
    void aRailwayWorkerIsDrawnWithItsProfessionAndBadge() {
        String hud = out.substring(out.indexOf("> hud"));
        assertTrue(hud.contains("level: model entity_cutout(minecraft:textures/entity/villager/villager.png)\n"
                + "level: model entity_cutout(minecraft:textures/entity/villager/profession/toolsmith.png)\n"
                + "level: model entity_cutout(minecraft:textures/block/copper_block.png)"), out);
    }

    @Test
    void aBabyRailwayWorkerIsDrawnWithoutTheBadge() {
        String hud = out.substring(out.indexOf("> hud"), out.indexOf("> summon minecraft:spider"));
        assertEquals(2, hud.split("textures/entity/villager/villager.png", -1).length - 1, out);
        assertEquals(1, hud.split("textures/block/copper_block.png", -1).length - 1, out);
    }

    @Test
    void aSporeCreeperIsDrawnWithItsVariantTexture() {
        assertTrue(out.substring(out.indexOf("> hud")).contains("level: model entity_cutout(braritec_rpg:textures/entity/forest/spore_creeper.png)"), out);
    }
}
