/*
 * Checks that an insured parcel destroyed by a creeper's blast is claimed, set up with the host's verbs in a fresh
 * world (a Bedrock player answers the bank's and counter's forms, an operator sets up the villages): two generated
 * villages whose farmers make them woodland colonies with faction counters; the player takes stewardship of the
 * first, registers a bank there (its banker lives in a house of the town), stocks its depot, remembers the second
 * village's counter and seals iron for it at the first; at the bank it binds the depot, pays in the premium and
 * insures the parcel. Dropped, the parcel is blown up by a creeper (FinanceCargoLossMixin records the loss), and the
 * claim the insurance tab then offers pays the coverage into the player's balance, which the player draws.
 */
package dev.braritec.rpg.industry.finance;

import static org.junit.jupiter.api.Assertions.assertTrue;

import dev.braritec.rpg.HostProcess;
import java.util.List;
import org.junit.jupiter.api.Test;

class InsuredParcelBlastClaimJobTest {
    /** A farmer at (x, 64, 54) whose job site is the composter at (site, 64, 54); the banker also names its home's bed. */
    private static String farmer(int x, int site, String extra) {
        return "summon minecraft:villager " + x + " 64 54 {" + extra + "VillagerData:{profession:\"minecraft:farmer\",level:2},Brain:{memories:{"
                + "\"minecraft:job_site\":{value:{dimension:\"minecraft:overworld\",pos:[I;" + site + ",64,54]}}"
                + (extra.isEmpty() ? "" : ",\"minecraft:home\":{value:{dimension:\"minecraft:overworld\",pos:[I;54,64,70]}}") + "}}}";
    }

    @Test
    void anInsuredParcelBlownUpByACreeperIsClaimed() {
        String out = HostProcess.run("standin.host.ServerHost", HostProcess.BEDROCK_ALLOWED, List.of("Jugador", "--bedrock", "--op"),
                HostProcess.BEDROCK_PACK, "/cuenta", "form 8", "tick 5", "form close",
                "fill minecraft:stone 30 63 30 170 63 90", "structure minecraft:village_plains 60 64 60", "structure minecraft:village_plains 140 64 60",
                "place minecraft:composter 58 64 54", "place minecraft:composter 54 64 54", "place minecraft:composter 138 64 54",
                "place minecraft:composter 134 64 54", farmer(57, 58, ""), farmer(55, 54, "UUID:[I;1,2,3,4],"), farmer(137, 138, ""), farmer(135, 134, ""),
                "tick 300", "move 56 64 57", "hold minecraft:book", "use 56 64 56", "form 18", "tick 5", "form 0", "tick 5", "form 19", "tick 5",
                "form 0", "tick 5", "form close", "tick 1",
                "fill minecraft:oak_planks 52 63 67 56 66 71", "fill minecraft:air 53 64 68 55 65 70", "place minecraft:oak_door 54 64 67",
                "place minecraft:red_bed[part=head] 54 64 70", "place minecraft:lectern 54 64 58", "hold minecraft:paper 1 {forest_civic:\"BANK\"}",
                "use 54 64 58", "hold minecraft:emerald 4", "use 56 64 53", "click 54", "click 0", "close", "hold braritec_rpg:cargo_wrap",
                "summon minecraft:item 56 64 57 {Item:{id:\"minecraft:iron_ingot\",count:4}}",
                "summon minecraft:item 56 64 57 {Item:{id:\"minecraft:emerald\",count:3}}", "tick 400",
                "move 136 64 56", "interact 137 64 54", "form close", "tick 1", "move 56 64 57", "interact 57 64 54", "form 6", "tick 5", "form 3", "tick 60",
                "/poblado banco depositar 1", "tick 60", "/poblado banco", "tick 1", "form 3", "tick 5", "form 3", "tick 60",
                "/poblado banco", "tick 1", "form 2", "tick 5", "form 4", "tick 5", "form 3", "tick 60",
                "move 100 64 72", "drop all", "move 100 64 69", "/effect give @s minecraft:resistance 60 4", "summon minecraft:creeper 100 64 76", "tick 150",
                "move 56 64 57", "/poblado banco", "tick 1", "form 2", "tick 5", "form 4", "tick 5", "form 3", "tick 60", "/poblado banco retirar 4", "tick 5");
        int blast = out.indexOf("> summon minecraft:creeper");
        int claim = out.indexOf("finance.braritec_rpg.action.9", blast);
        int paid = out.indexOf("actionbar: finance.braritec_rpg.saving", claim);
        int drawn = out.indexOf("chat: civic.braritec_rpg.done", out.indexOf("> /poblado banco retirar 4"));
        assertTrue(blast >= 0 && claim > blast && paid > claim && drawn > paid && !out.contains("error:"), out);
    }
}
