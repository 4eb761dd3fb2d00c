/*
 * Checks the vanilla workstations the mod hooks, each run from the server host's lines as a player
 * would: the anvil combining two worn pickaxes at the mod's repair price (AnvilMenuMixin) and
 * tanning a chestplate (TanningAnvilMixin), each charging its levels; the mod's gunpowder recipe at
 * a crafting table; a copper furnace refused at the vanilla table and given at a copper bench
 * (RecipeTierMixin); the enchanting table's costs from its bookshelves and a knowledge offer from
 * an enchanted book in a chiseled bookshelf (EnchantmentMenuMixin); an oath altar found once its
 * lectern has taken a book; a station registered once its sign is written (the sign update packet);
 * a copper furnace smelting raw iron from the data pack's recipe with coal; an iron sword tempered
 * at an anvil beside a lit furnace and a water cauldron (TemperingAnvilMixin); an iron sword
 * reinforced with starsteel at a smithing table beside a diamond bench (SmithingStationMixin), and
 * left in the result slot once that bench is broken (SmithingPickupMixin); an
 * awkward potion brewed with an iron nugget into the steadfast preparation after its brew time
 * (doBrew: BrewObservationMixin records it), from the mod's brew_steadfast recipe (a test data
 * file until the mod ships its brew recipes); a fresh stew kept in a barrel beside ice through its
 * menu lasts longer (FreshnessBarrelMixin on the barrel's setChanged).
 */
package dev.braritec.rpg.menu;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dev.braritec.rpg.TestServer;
import dev.braritec.rpg.industry.IndustryAdmission;
import net.minecraft.core.component.DataComponents;
import net.minecraft.resources.Identifier;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.inventory.EnchantmentMenu;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import org.junit.jupiter.api.Test;

class VanillaMenuJobTest {
    private static String run(String... lines) {
        StringBuilder out = new StringBuilder();
        for (String line : lines) out.append(TestServer.run(line));
        return out.toString();
    }

    /* Two worn iron pickaxes combine into one with their durability and 12%, for the mod's price of 4 levels. */
    @Test
    void anvilCombinesWornPickaxesForItsPrice() {
        IndustryAdmission.at(6110, 6110, () -> {
            String out = run("/xp add @s 10 levels", "place minecraft:anvil ~1 ~ ~",
                    "summon minecraft:item ~ ~ ~ {Item:{id:\"minecraft:iron_pickaxe\",count:1,components:{damage:600}}}", "tick 1",
                    "summon minecraft:item ~ ~ ~ {Item:{id:\"minecraft:iron_pickaxe\",count:1,components:{damage:500}}}", "tick 1",
                    "use ~1 ~ ~", "click 30", "click 0", "click 31", "click 1");
            var player = TestServer.host().player();
            int levels = player.experienceLevel;
            assertTrue(out.contains("[2] 1 minecraft:iron_pickaxe {damage 294/720}; carrying nothing; cost 4, levels"), out);
            out = run("click 2");
            assertTrue(out.contains("carrying 1 minecraft:iron_pickaxe {damage 294/720}; cost 0"), out);
            assertEquals(levels - 4, player.experienceLevel);
            player.giveExperienceLevels(-player.experienceLevel);
        });
    }

    /* Iron ingots repair an iron pickaxe a quarter of its durability each: four of five mend 600 damage and the fifth stays. */
    @Test
    void anvilRepairsWithIngotsAndLeavesTheRest() {
        IndustryAdmission.at(6350, 6110, () -> {
            String out = run("/xp add @s 10 levels", "place minecraft:anvil ~1 ~ ~", "hold minecraft:iron_ingot 5",
                    "summon minecraft:item ~ ~ ~ {Item:{id:\"minecraft:iron_pickaxe\",count:1,components:{damage:600}}}", "tick 1",
                    "use ~1 ~ ~", "click 31", "click 0", "click 30", "click 1");
            assertTrue(out.contains("[2] 1 minecraft:iron_pickaxe; carrying nothing; cost 6"), out);
            out = run("click 2");
            assertTrue(out.contains("[1] 1 minecraft:iron_ingot") && out.contains("carrying 1 minecraft:iron_pickaxe;"), out);
            TestServer.host().player().giveExperienceLevels(-TestServer.host().player().experienceLevel);
        });
    }

    /* A lined hide on a leather chestplate gives it that finish for a level. */
    @Test
    void anvilTansLeather() {
        IndustryAdmission.at(6130, 6110, () -> {
            String out = run("/xp add @s 3 levels", "place minecraft:anvil ~1 ~ ~", "hold braritec_rpg:lined_leather", "use ~1 ~ ~",
                    "click 30", "click 1", "hold minecraft:leather_chestplate", "click 30", "click 0");
            var player = TestServer.host().player();
            int levels = player.experienceLevel;
            assertTrue(out.contains("[2] 1 minecraft:leather_chestplate {data {forest_leather_finish:{kind:\"lined_leather\",schema:1}}}; carrying nothing; cost 1"), out);
            out = run("click 2");
            assertTrue(out.contains("carrying 1 minecraft:leather_chestplate {data {forest_leather_finish:{kind:\"lined_leather\",schema:1}}}"), out);
            assertEquals(levels - 1, player.experienceLevel);
            player.giveExperienceLevels(-player.experienceLevel);
        });
    }

    /* Two saltpeter and a charcoal in a crafting table's grid make two gunpowder, taken from the result slot. */
    @Test
    void craftingTableMakesGunpowder() {
        IndustryAdmission.at(6150, 6110, () -> {
            String out = run("place minecraft:crafting_table ~1 ~ ~", "hold braritec_rpg:saltpeter 2", "use ~1 ~ ~",
                    "click 37", "click 1 1", "click 2 1", "hold minecraft:charcoal", "click 37", "click 3");
            assertTrue(out.contains("[0] 2 minecraft:gunpowder"), out);
            out = run("click 0");
            assertTrue(out.contains("carrying 2 minecraft:gunpowder"), out);
        });
    }

    /* A copper furnace needs a copper bench: the vanilla table shows no result for it, the copper bench does. */
    @Test
    void benchTierGatesCopperFurnace() {
        IndustryAdmission.at(6170, 6110, () -> {
            String grid = "hold minecraft:furnace\nclick 37\nclick 1\nhold minecraft:copper_block\nclick 37\nclick 2";
            String out = run("place minecraft:crafting_table ~1 ~ ~", "use ~1 ~ ~");
            out += run(grid.split("\n"));
            assertTrue(out.contains("[1] 1 minecraft:furnace, [2] 1 minecraft:copper_block"), out);
            assertTrue(!out.contains("copper_furnace"), out);
            out = run("close", "place braritec_rpg:copper_crafting_table ~-1 ~ ~", "use ~-1 ~ ~");
            out += run(grid.split("\n"));
            assertTrue(out.contains("[0] 1 braritec_rpg:copper_furnace"), out);
        });
    }

    /* Ten bookshelves around the table raise its third offer to 20 levels or more; an enchanted book in a chiseled shelf
       becomes a knowledge offer that enchants the sword with it for its levels and lapis. */
    @Test
    void enchantingTableOffersFromShelvesAndKnowledge() {
        IndustryAdmission.at(6190, 6110, () -> {
            var player = TestServer.host().player();
            String out = run("place minecraft:enchanting_table ~2 ~ ~", "fill minecraft:bookshelf ~4 ~ ~-2 ~4 ~1 ~2",
                    "hold minecraft:iron_sword", "use ~2 ~ ~", "click 29", "click 0");
            assertTrue(((EnchantmentMenu) player.containerMenu).costs[2] >= 20, out);
            run("close");
            // The book goes into a chiseled bookshelf beside the table, as a player puts it there.
            run("place minecraft:chiseled_bookshelf ~ ~ ~2", "hold minecraft:air",
                    "summon minecraft:item ~ ~ ~ {Item:{id:\"minecraft:enchanted_book\",count:1,components:{stored_enchantments:{\"minecraft:sharpness\":2}}}}",
                    "tick 1", "use ~ ~ ~2");
            out = run("/xp add @s 30 levels", "hold minecraft:iron_sword", "use ~2 ~ ~", "click 29", "click 0",
                    "hold minecraft:lapis_lazuli 3", "click 29", "click 1");
            int[] costs = ((EnchantmentMenu) player.containerMenu).costs;
            int levels = player.experienceLevel;
            assertTrue(costs[0] > 0, out);
            out = run("button 0");
            assertTrue(out.contains("[0] 1 minecraft:iron_sword {enchantments minecraft:sharpness 2;"), out);
            assertEquals(levels - 1, player.experienceLevel, out);
            player.giveExperienceLevels(-player.experienceLevel);
        });
    }

    /* A bell on chiseled stone bricks with an amethyst block is no altar until a book is put on the lectern beside it. */
    @Test
    void lecternWithBookCompletesOathAltar() {
        IndustryAdmission.at(6210, 6110, () -> {
            String out = run("place minecraft:chiseled_stone_bricks ~2 ~ ~", "place minecraft:bell ~2 ~1 ~", "place minecraft:lectern ~3 ~1 ~",
                    "place minecraft:amethyst_block ~1 ~ ~", "hold minecraft:book", "use ~2 ~1 ~");
            assertTrue(!out.contains("menu: oath.braritec_rpg.title"), out);
            out = run("hold minecraft:writable_book", "use ~3 ~1 ~", "hold minecraft:book", "use ~2 ~1 ~");
            assertTrue(out.contains("menu: oath.braritec_rpg.title"), out);
        });
    }

    /* A lectern with a platform rail and a blank sign is an incomplete station; written through the sign update packet, it registers by that name. */
    @Test
    void signNamesTheRegisteredStation() {
        IndustryAdmission.at(6230, 6110, () -> {
            run("place minecraft:lectern ~2 ~ ~", "place minecraft:powered_rail ~2 ~ ~2", "place minecraft:oak_sign ~3 ~ ~",
                    "hold minecraft:compass", "swap", "hold minecraft:brush", "sneak on");
            try {
                String out = run("use ~2 ~ ~");
                assertTrue(out.contains("chat: station.braritec_rpg.build"), out);
                out = run("sign ~3 ~ ~ Robledal", "use ~2 ~ ~");
                assertTrue(out.contains("chat: station.braritec_rpg.registered[Robledal]"), out);
            } finally {
                run("sneak off");
            }
        });
    }

    /* Raw iron and coal in a copper furnace's menu come out as an iron ingot after a smelt. */
    @Test
    void copperFurnaceSmeltsRawIron() {
        IndustryAdmission.at(6250, 6110, () -> {
            String out = run("place braritec_rpg:copper_furnace ~1 ~ ~", "hold minecraft:raw_iron 2", "use ~1 ~ ~");
            assertTrue(out.contains("menu: block.braritec_rpg.copper_furnace"), out);
            run("click 30", "click 0", "hold minecraft:coal", "click 30", "click 1");
            out = run("tick 200", "click 2");
            assertTrue(out.contains("[0] 1 minecraft:raw_iron") && out.contains("carrying 1 minecraft:iron_ingot"), out);
        });
    }

    /* Charcoal on an iron sword at an anvil with a lit furnace and a water cauldron by it gives the sword an agile temper for its levels. */
    @Test
    void anvilTempersSwordBesideLitFurnace() {
        IndustryAdmission.at(6270, 6110, () -> {
            run("/xp add @s 10 levels", "place minecraft:furnace ~2 ~ ~1", "place minecraft:water_cauldron[level=3] ~2 ~ ~-1", "place minecraft:anvil ~1 ~ ~",
                    "hold minecraft:raw_iron 8", "use ~2 ~ ~1", "click 30", "click 0", "hold minecraft:coal", "click 30", "click 1", "close", "tick 2");
            String out = run("hold minecraft:charcoal", "use ~1 ~ ~", "click 30", "click 1", "hold minecraft:iron_sword", "click 30", "click 0");
            var player = TestServer.host().player();
            int levels = player.experienceLevel;
            assertTrue(out.contains("[2] 1 minecraft:iron_sword {data {forest_temper:{kind:\"agile\""), out);
            int cost = ((net.minecraft.world.inventory.AnvilMenu) player.containerMenu).getCost();
            assertTrue(cost > 0, out);
            out = run("click 2");
            assertTrue(out.contains("carrying 1 minecraft:iron_sword {data {forest_temper:{kind:\"agile\""), out);
            assertEquals(levels - cost, player.experienceLevel);
            player.giveExperienceLevels(-player.experienceLevel);
        });
    }

    /* A starsteel reinforcement on an iron sword at a smithing table gives a reinforced sword only beside a diamond bench. */
    @Test
    void smithingTableReinforcesWithStarsteel() {
        IndustryAdmission.at(6290, 6110, () -> {
            String[] inputs = {"hold minecraft:iron_sword", "use ~1 ~ ~", "click 31", "click 1", "hold braritec_rpg:starsteel_reinforcement", "click 31", "click 2"};
            run("place minecraft:smithing_table ~1 ~ ~");
            String out = run(inputs);
            assertTrue(out.contains("actionbar: industry.braritec_rpg.smithing_requires[block.braritec_rpg.diamond_crafting_table]"), out);
            assertTrue(!out.contains("[3] 1 minecraft:iron_sword"), out);
            run("close", "place braritec_rpg:diamond_crafting_table ~1 ~ ~1");
            out = run(inputs);
            assertTrue(out.contains("[3] 1 minecraft:iron_sword {data {braritec_rpg_starsteel_reinforced:1}}"), out);
            out = run("click 3");
            assertTrue(out.contains("carrying 1 minecraft:iron_sword {data {braritec_rpg_starsteel_reinforced:1}}"), out);
        });
    }

    /* A reinforced sword shown beside a diamond bench can no longer be taken once the bench is broken. */
    @Test
    void smithingResultStaysWithoutItsBench() {
        IndustryAdmission.at(6370, 6110, () -> {
            String out = run("place minecraft:smithing_table ~1 ~ ~", "place braritec_rpg:diamond_crafting_table ~1 ~ ~1", "hold minecraft:iron_sword",
                    "use ~1 ~ ~", "click 31", "click 1", "hold braritec_rpg:starsteel_reinforcement", "click 31", "click 2");
            assertTrue(out.contains("[3] 1 minecraft:iron_sword {data {braritec_rpg_starsteel_reinforced:1}}"), out);
            out = run("break ~1 ~ ~1", "click 3");
            assertTrue(out.contains("[3] 1 minecraft:iron_sword {data {braritec_rpg_starsteel_reinforced:1}}") && out.contains("carrying nothing"), out);
        });
    }

    /* Blaze powder, an awkward potion and an iron nugget in a brewing stand's menu make the steadfast preparation after 400 ticks. */
    @Test
    void brewingStandBrewsPreparation() {
        IndustryAdmission.at(6310, 6110, () -> {
            var player = TestServer.host().player();
            String out = run("place minecraft:brewing_stand ~1 ~ ~", "hold minecraft:blaze_powder", "use ~1 ~ ~", "click 32", "click 4",
                    "hold minecraft:iron_nugget", "click 32", "click 3");
            assertTrue(out.contains("menu: container.brewing"), out);
            player.setItemInHand(InteractionHand.MAIN_HAND, net.minecraft.world.item.alchemy.PotionContents.createItemStack(Items.POTION,
                    net.minecraft.world.item.alchemy.Potions.AWKWARD));
            run("click 32", "click 0");
            out = run("tick 399");
            assertTrue(!out.contains("brew.braritec_rpg.recorded"), out);
            out = run("tick 2", "click 0");
            assertTrue(out.contains("actionbar: brew.braritec_rpg.recorded"), out);
            assertTrue(out.contains("carrying 1 minecraft:potion {data {forest_potion_quality_bp:0,forest_potion_quality_identity:\"braritec_rpg:steadfast\""), out);
        });
    }

    /* A fresh garden stew put in a barrel beside ice through its menu has its expiry pushed back once the barrel is looked at again. */
    @Test
    void barrelBesideIceKeepsStewFresh() {
        IndustryAdmission.at(6330, 6110, () -> {
            var player = TestServer.host().player();
            var server = TestServer.host().server();
            ItemStack stew = dev.braritec.rpg.nutrition.Freshness.prepared(server,
                    new ItemStack(net.minecraft.core.registries.BuiltInRegistries.ITEM.getValue(Identifier.parse("braritec_rpg:garden_stew"))));
            long expires = dev.braritec.rpg.nutrition.Freshness.data(stew).getLongOr("expires", -1);
            assertTrue(expires > 0);
            run("place minecraft:barrel ~1 ~ ~", "place minecraft:ice ~1 ~1 ~");
            player.setItemInHand(InteractionHand.MAIN_HAND, stew);
            String out = run("use ~1 ~ ~", "click 54", "click 0", "close");
            assertTrue(out.contains("menu: container.barrel"), out);
            run("tick 420");
            var barrel = (net.minecraft.world.level.block.entity.BarrelBlockEntity) player.level().getBlockEntity(player.blockPosition().offset(1, 0, 0));
            assertTrue(dev.braritec.rpg.nutrition.Freshness.data(barrel.getItem(0)).getLongOr("expires", -1) > expires,
                    String.valueOf(barrel.getItem(0).get(DataComponents.CUSTOM_DATA)));
        });
    }
}
