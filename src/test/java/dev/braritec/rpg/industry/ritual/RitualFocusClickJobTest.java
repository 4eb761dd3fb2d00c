/*
 * Checks the cooperative shielding ritual from the server host, as a player comes to it: studied
 * enchantments and spell research (grade 2) at a spell forge with its bookshelves, a guard formula
 * engraved there, then a book on a lectern two blocks from the forge makes the ritual station. The
 * player's sneaking click with a book on its lectern reaches the ritual (CivicUseMixin's chain at
 * the head of ServerPlayerGameMode.useItemOn goes before the industry handlers, whose illager
 * lectern would take it), opens the ritual menu, joins and starts the draw, and its focus click in
 * the window stabilizes it: the shielding field forms and the member pays.
 */
package dev.braritec.rpg.industry.ritual;

import static org.junit.jupiter.api.Assertions.assertTrue;

import dev.braritec.rpg.HostProcess;
import java.util.List;
import java.util.Map;
import org.junit.jupiter.api.Test;

class RitualFocusClickJobTest {
    @Test
    void aMembersFocusClicksCompleteTheShieldingRitual() {
        String out = HostProcess.run("standin.host.ServerHost", List.of(), List.of("Jugador"),
                Map.of("config/forest-accounts.json", "{\"enabled\":true,\"requireCharacter\":false,\"requireDiscord\":false,\"render\":true,"
                        + "\"serviceUrl\":\"http://127.0.0.1:8189\",\"keyFile\":\"\",\"verificationTicks\":1200,\"sessionSeconds\":600,"
                        + "\"mirrorCost\":1,\"invite\":\"https://discord.gg/example\",\"graceSeconds\":86400}"),
                "fill minecraft:stone -8 63 -8 8 63 8",
                // Two enchantments studied at an enchanting table (the study menu: the sword's hotbar slot, then study).
                "place minecraft:enchanting_table -3 64 3", "sneak on", "hold minecraft:air",
                "summon minecraft:item 0 64 0 {Item:{id:\"minecraft:iron_sword\",count:1,components:{enchantments:{\"minecraft:sharpness\":2,\"minecraft:unbreaking\":1}}}}",
                "tick 2", "use -3 64 3", "click 54", "click 10", "close", "sneak off",
                // A spell forge with six bookshelves: grade 2 research, then a dart of frost that guards engraved on a copper wand.
                "place braritec_rpg:spell_forge 2 64 0", "fill minecraft:bookshelf 0 64 -1 0 65 1",
                "summon minecraft:item 0 64 0 {Item:{id:\"minecraft:paper\",count:2}}",
                "summon minecraft:item 0 64 0 {Item:{id:\"minecraft:amethyst_shard\",count:2}}",
                "summon minecraft:item 0 64 0 {Item:{id:\"minecraft:lapis_lazuli\",count:9}}",
                "summon minecraft:item 0 64 0 {Item:{id:\"minecraft:blaze_powder\",count:2}}",
                "summon minecraft:item 0 64 0 {Item:{id:\"braritec_rpg:enchanted_stone\",count:2}}",
                "tick 2", "hold minecraft:air", "use 2 64 0", "click 46",
                "hold braritec_rpg:copper_wand", "click 81", "click 10", "hold minecraft:quartz", "click 81", "click 12",
                "hold minecraft:snowball", "click 81", "click 14", "hold minecraft:iron_ingot", "click 81", "click 16",
                "hold minecraft:lapis_lazuli 4", "click 81", "click 28", "click 53", "close",
                // The ritual station: a book on a lectern two blocks east of the forge, the player beside it looking at it.
                "place minecraft:lectern 4 64 0", "hold minecraft:writable_book", "use 4 64 0",
                "move 5 64 0", "look 45 90", "sneak on", "hold minecraft:book",
                "use 4 64 0", "click 18", "tick 2", "use 4 64 0", "click 19", "tick 50", "use 4 64 0", "tick 60");
        int menu = out.indexOf("menu: ritual.braritec_rpg.title", out.indexOf("> hold minecraft:book"));
        int joined = out.indexOf("actionbar: ritual.braritec_rpg.joined", menu);
        int stabilized = out.indexOf("actionbar: ritual.braritec_rpg.stabilized", joined);
        int formed = out.indexOf("actionbar: ritual.braritec_rpg.formed[1", stabilized);
        assertTrue(menu > 0 && joined > menu && stabilized > joined && formed > stabilized, out);
        assertTrue(!out.contains("illager.braritec_rpg.title"), out);
    }
}
