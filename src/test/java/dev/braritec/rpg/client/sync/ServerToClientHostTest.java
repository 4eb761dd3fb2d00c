/*
 * Checks, in the client host as a user plays it, that what the integrated server sends reaches the
 * client: a synced attachment (the death waypoint) sets the client's copy, the advancements screen
 * shows the advancements the server sent, an effect and an Ecos boss's bar arrive, the client's
 * frame extracts the mobs through their renderers and fires the level events (health bars), a
 * mob's synced data (a warped enderman's variant) reaches the client's copy, the
 * vanilla grindstone screen opens with the workshop's buttons, the settings rows take the click
 * on the row shown, a slot clicked through the screen shows its item's tooltip lines, a second
 * player is in the tab list and drawn with its skin, and a right click looking down (look 90 0)
 * uses the block under the player (Minecraft.startUseItem).
 */
package dev.braritec.rpg.client.sync;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dev.braritec.rpg.HostProcess;
import java.util.List;
import java.util.Map;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class ServerToClientHostTest {
    private static String out;

    @BeforeAll
    static void play() {
        // As an operator sets it up, players need no confirmed character (so the second player is shown to others).
        out = HostProcess.run("standin.host.ClientHost", List.of(), List.of("Jugador", "--op"), Map.of("config/forest-accounts.json",
                "{\"enabled\":true,\"requireCharacter\":false,\"requireDiscord\":false,\"render\":true,\"serviceUrl\":\"http://127.0.0.1:8189\",\"keyFile\":\"\","
                        + "\"verificationTicks\":1200,\"sessionSeconds\":600,\"mirrorCost\":1,\"invite\":\"https://discord.gg/example\",\"graceSeconds\":86400}"),
                "key advancements", "close",
                "hold minecraft:ominous_bottle", "tick 1", "use", "tick 40",
                "summon braritec_rpg:ecos_molt_custodian ~ ~ ~5", "summon braritec_rpg:void_smith ~2 ~ ~3",
                "summon minecraft:enderman ~-3 ~ ~3 {forest_variant_219:2b}", "tick 2", "hud",
                "place minecraft:grindstone ~1 ~ ~", "use ~1 ~ ~", "close",
                "key hud_settings", "click dynamic_light.braritec_rpg.radius[8]",
                "click terrain_blend.braritec_rpg.mode[terrain_blend.braritec_rpg.mode.subtle]", "screen", "close",
                "as Rival chat Hola", "tick 1", "key playerlist", "hud",
                "summon minecraft:zombie ~ ~ ~-3 {NoAI:1b}", "as Rival hold minecraft:netherite_sword", "tick 20", "as Rival attack ~ ~ ~-3", "tick 1", "hud",
                "look 90 0", "place minecraft:crafting_table ~ ~-1 ~", "tick 1", "use", "close",
                "/kill", "tick 1", "hold minecraft:recovery_compass", "tick 1", "key inventory", "slot 36", "screen", "slot 36", "screen");
    }

    private static String after(String line) {
        return out.substring(out.indexOf("> " + line) + 2);
    }

    @Test
    void theDeathWaypointSyncedToThePlayerIsOnTheClientsCopy() {
        String tooltip = after("/kill");
        assertTrue(tooltip.contains("tooltip: death_waypoints.braritec_rpg.tooltip.header[1, 1]"), out);
        assertTrue(tooltip.contains("tooltip: death_waypoints.braritec_rpg.tooltip.entry.selected[1, "), out);
    }

    @Test
    void theAdvancementsScreenShowsTheAdvancementsTheServerSent() {
        String screen = after("key advancements");
        screen = screen.substring(0, screen.indexOf("> close"));
        assertTrue(screen.contains("screen: AdvancementsScreen") && screen.contains("text: advancements.story.root.title"), out);
        assertFalse(screen.contains("advancements.empty"), out);
    }

    @Test
    void anEffectAndAnEcosBossBarReachTheClient() {
        assertTrue(after("use").contains("effect: minecraft:bad_omen 0"), out);
        assertTrue(after("summon braritec_rpg:ecos_molt_custodian").matches("(?s)summon braritec_rpg:ecos_molt_custodian ~ ~ ~5\nserver: summoned braritec_rpg:ecos_molt_custodian at 0, -?\\d+, 5 \\(entity \\d+\\)\nboss bar: entity.braritec_rpg.ecos_molt_custodian 100%.*"), out);
    }

    @Test
    void theFrameExtractsTheMobsAndTheLevelEventsDrawTheirHealthBars() {
        String hud = after("hud");
        assertTrue(hud.contains("level: model entity_cutout(minecraft:textures/entity/enderman.png)"), out);
        assertTrue(hud.contains("level: name 220/220 100%") && hud.contains("level: name 125/125 100%"), out);
    }

    @Test
    void aMobsSyncedDataReachesTheClientsCopy() {
        assertTrue(after("hud").contains("level: model entity_cutout(braritec_rpg:textures/entity/forest/warped_enderman.png)"), out);
        // The zombie the second player hit shows its lowered health on the client.
        String hit = out.substring(out.indexOf("Rival > attack"));
        hit = hit.substring(hit.indexOf("> hud"));
        assertTrue(java.util.regex.Pattern.compile("level: name 1?[0-9]/20 ").matcher(hit).find(), out);
    }

    @Test
    void theGrindstoneOpensItsScreenAndTheSettingsRowsTakeTheClickShown() {
        assertTrue(after("use ~1 ~ ~").contains("screen: GrindstoneScreen\nbutton: [workshop.braritec_rpg.budget]\nbutton: [workshop.braritec_rpg.salvage]"), out);
        String settings = after("screen");
        assertTrue(settings.contains("[dynamic_light.braritec_rpg.radius[10]]") && settings.contains("terrain_blend.braritec_rpg.mode.smooth]"), out);
        assertTrue(settings.contains("[hud_settings.braritec_rpg.scale[75]]"), out);
    }

    @Test
    void aSecondPlayerIsListedAndDrawnWithItsSkin() {
        String hud = after("key playerlist");
        hud = hud.substring(0, hud.indexOf("> look"));
        assertTrue(hud.contains("tab list:\n") && hud.contains("  Rival\n"), out);
        assertTrue(hud.contains("level: model entity_cutout(minecraft:textures/entity/player/wide/steve.png)"), out);
    }

    @Test
    void aRightClickLookingDownUsesTheBlockUnderThePlayer() {
        String use = after("look 90 0");
        assertTrue(use.substring(use.indexOf("> use")).startsWith("> use\nmenu: container.crafting\nscreen: CraftingScreen"), out);
    }

    @Test
    void aSlotClickedThroughTheScreenPicksUpAndShowsTheTooltipLines() {
        String picked = after("slot 36");
        picked = picked.substring(0, picked.indexOf("> slot 36"));
        assertFalse(picked.contains("item: 1 minecraft:recovery_compass"), out);
        String put = after("slot 36").substring(after("slot 36").indexOf("> slot 36"));
        assertTrue(put.contains("item: 1 minecraft:recovery_compass\n") && put.contains("tooltip: item.minecraft.recovery_compass\ntooltip: death_waypoints.braritec_rpg.tooltip.header"), out);
        assertFalse(out.contains("error:"), out);
    }
}
