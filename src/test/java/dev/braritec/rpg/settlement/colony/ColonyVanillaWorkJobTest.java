/*
 * Colony work that rests on the game's own items and data, run from the server host as a town's founder runs it:
 * a town bell and an own depot on grass, the charter authorized from the bell's menu and the work chartered in its
 * permissions tab, stock put in the depot through its menu and villagers summoned as residents. A workshop project
 * starts with planks and a door in stock (beds are bed items) and a builder, its paths going round a wall between the
 * depot and the plot, sets the door and, having opened it, shuts it again;
 * a composter marked as a station takes seeds (their compost chance); the builders set a crafting table by the depot
 * and craft logs into planks there (the game's recipes), and with the stores nearly full craft a new depot (the
 * mod's recipe), and a furnace is quoted from the town's blackstone when its cobblestone is short; a sheep marked for the town is shorn for wool (its shearing loot table); a villager given an
 * ailment with /effect is treated with the town's honey; a fish the town has caught takes no more of its living tick.
 */
package dev.braritec.rpg.settlement.colony;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dev.braritec.rpg.TestServer;
import dev.braritec.rpg.industry.IndustryAdmission;
import java.util.function.BooleanSupplier;
import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.animal.sheep.Sheep;
import net.minecraft.world.entity.npc.villager.Villager;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.block.ComposterBlock;
import net.minecraft.world.level.block.DoorBlock;
import net.minecraft.world.phys.AABB;
import org.junit.jupiter.api.Test;

class ColonyVanillaWorkJobTest {
    /** A town bell 4 blocks east of the player on grass, the player's depot placed by the given lines, the charter authorized with the activities given (toggle slots of the permissions tab). */
    private static void charter(String[] depot, int... activities) {
        for (String line : new String[]{"fill minecraft:grass_block ~-10 ~-1 ~-10 ~10 ~-1 ~10", "fill minecraft:air ~-10 ~ ~-10 ~10 ~6 ~10",
                "place minecraft:bell ~4 ~ ~", "hold minecraft:paper {forest_civic:\"TOWN\"}", "use ~4 ~ ~"}) TestServer.run(line);
        for (String line : depot) TestServer.run(line);
        for (String line : new String[]{"tick 100", "hold minecraft:book", "use ~4 ~ ~", "click 45", "click 52", "tick 100", "use ~4 ~ ~", "click 5"}) TestServer.run(line);
        for (int activity : activities) {
            TestServer.run("click " + activity);
            TestServer.run("click 52");
        }
        TestServer.run("close");
    }

    private static void charter(int... activities) {
        charter(new String[]{"hold braritec_rpg:community_depot", "use ~2 ~-1 ~"}, activities);
    }

    /** Puts the stacks given into the depot's slots through its menu, the depot looked at from where the player stands. */
    private static void store(String depot, String... stacks) {
        for (int slot = 0; slot < stacks.length; slot++)
            for (String line : new String[]{"hold " + stacks[slot], "use " + depot, "click 54", "click " + slot, "close"}) TestServer.run(line);
    }

    /** Runs ticks until the condition holds, at most the ticks given. */
    private static boolean within(int ticks, BooleanSupplier condition) {
        for (int n = 0; n < ticks && !condition.getAsBoolean(); n += 20) TestServer.run("tick 20");
        return condition.getAsBoolean();
    }

    /** Runs the body in daylight at the column, then takes away the villagers and sheep it summoned. */
    private static void inDaylight(int x, int z, Runnable body) {
        var level = TestServer.host().server().overworld();
        long time = level.getDayTime();
        level.setDayTime(time - time % 24000 + 1000);
        try {
            IndustryAdmission.at(x, z, body);
        } finally {
            level.setDayTime(time);
            AABB around = new AABB(new BlockPos(x, 70, z)).inflate(16);
            level.getEntitiesOfClass(Villager.class, around).forEach(Villager::discard);
            level.getEntitiesOfClass(Sheep.class, around).forEach(Sheep::discard);
        }
    }

    @Test
    void aWorkshopProjectStartsAndItsOpenedDoorIsShutAgain() {
        inDaylight(12010, -8010, () -> {
            var level = TestServer.host().server().overworld();
            // The workshop takes the plot north of the bell, its door on the north side. The depot west of the builders'
            // reach of the door's place, a pillar north of it: builders take from it in the row before the door and set the
            // door from the block right before it. A wall two blocks high stands between the depot and the plot, from that
            // row south: the builders' paths go round its north end.
            charter(new String[]{"move ~-2 ~ ~-6", "tick 1", "hold braritec_rpg:community_depot", "use ~ ~-1 ~-1", "move ~2 ~ ~6", "tick 1",
                    "fill minecraft:cobblestone ~-2 ~ ~-8 ~-2 ~1 ~-8", "fill minecraft:cobblestone ~1 ~ ~-7 ~1 ~1 ~-2"}, 27);
            for (String line : new String[]{"summon minecraft:villager ~-4 ~ ~-6", "summon minecraft:villager ~-5 ~ ~-6", "move ~-4 ~ ~-7", "tick 1"}) TestServer.run(line);
            store("~2 ~ ~", "minecraft:oak_planks 64", "minecraft:oak_planks 64", "minecraft:oak_door");
            TestServer.run("move ~4 ~ ~7");
            BlockPos bell = new BlockPos(12014, 70, -8010), door = bell.offset(1, 1, -6);
            assertTrue(within(200, () -> ColonyRuntime.town(level, bell).string("project_kind").equals("workshop")));
            assertTrue(within(6000, () -> level.getBlockState(door).getBlock() instanceof DoorBlock && level.getBlockState(door).getValue(DoorBlock.OPEN)));
            assertTrue(within(400, () -> !level.getBlockState(door).getValue(DoorBlock.OPEN)));
        });
    }

    @Test
    void aComposterMarkedAsStationTakesTheTownsSeeds() {
        inDaylight(12310, -8010, () -> {
            var level = TestServer.host().server().overworld();
            charter(18);
            for (String line : new String[]{"place minecraft:composter ~ ~ ~3", "hold minecraft:book", "use ~4 ~ ~", "click 48", "hold minecraft:stick",
                    "use ~ ~ ~3", "summon minecraft:villager ~3 ~ ~1"}) TestServer.run(line);
            store("~2 ~ ~", "minecraft:wheat_seeds 32");
            BlockPos composter = new BlockPos(12310, 70, -8007);
            assertTrue(within(600, () -> level.getBlockState(composter).getValue(ComposterBlock.LEVEL) > 0));
        });
    }

    @Test
    void buildersSetATableWhereLogsBecomePlanksAndANewDepotIsMade() {
        inDaylight(12610, -8010, () -> {
            var level = TestServer.host().server().overworld();
            charter(24, 27);
            TestServer.run("summon minecraft:villager ~3 ~ ~1");
            store("~2 ~ ~", "minecraft:crafting_table", "minecraft:oak_log 8");
            BlockPos bell = new BlockPos(12614, 70, -8010);
            assertTrue(within(1200, () -> ColonyRuntime.town(level, bell).count(Items.OAK_PLANKS) > 0));
            // Stores nearly full: the town asks for a depot, crafts it from planks, copper and a chest, and sets it 4 blocks from the first.
            String[] full = new String[23];
            java.util.Arrays.fill(full, "minecraft:dirt");
            full[20] = "minecraft:copper_ingot 4";
            full[21] = "minecraft:chest";
            full[22] = "minecraft:oak_planks 64";
            for (int slot = 0; slot < full.length; slot++)
                for (String line : new String[]{"hold " + full[slot], "use ~2 ~ ~", "click 54", "click " + (slot + 4), "close"}) TestServer.run(line);
            assertTrue(within(2400, () -> ColonyRuntime.town(level, bell).stores.size() == 2));
        });
    }

    @Test
    void aFurnaceIsQuotedFromBlackstoneWhenCobblestoneIsShort() {
        ColonyTown town = new ColonyTown(new ColonyCharter("quote", "minecraft:overworld", BlockPos.ZERO, "", "founded", true, 30,
                "supply", ColonyCharter.ACTIVITIES, java.util.List.of(), BlockPos.ZERO, java.util.List.of(), java.util.Map.of(), 0L));
        ColonyStore store = new ColonyStore("store", BlockPos.ZERO);
        store.items.set(0, new ItemStack(Items.COBBLESTONE, 2));
        store.items.set(1, new ItemStack(Items.BLACKSTONE, 16));
        town.stores.put(store.id, store);
        assertNotNull(ColonyRecipes.quote(TestServer.host().server().overworld(), town, "furnace", 0));
    }

    @Test
    void aSheepMarkedForTheTownIsShornForItsWool() {
        inDaylight(12910, -8010, () -> {
            var level = TestServer.host().server().overworld();
            charter(19);
            for (String line : new String[]{"summon minecraft:sheep ~ ~ ~3 {NoAI:1b}", "hold minecraft:book", "use ~4 ~ ~", "click 5", "click 31",
                    "hold minecraft:stick", "interact ~ ~ ~3", "summon minecraft:villager ~3 ~ ~1"}) TestServer.run(line);
            store("~2 ~ ~", "minecraft:shears");
            BlockPos bell = new BlockPos(12914, 70, -8010);
            assertTrue(within(600, () -> ColonyRuntime.town(level, bell).count(Items.WOOL.pick(net.minecraft.world.item.DyeColor.WHITE)) > 0));
        });
    }

    @Test
    void aVillagerGivenAnAilmentIsTreatedWithTheTownsHoney() {
        inDaylight(13210, -8010, () -> {
            charter(23, 26);
            String out = "";
            for (String line : new String[]{"summon minecraft:villager ~3 ~ ~1",
                    "summon minecraft:villager ~ ~ ~3 {UUID:[I;1,2,3,4],Tags:[\"forest.ailment.case:00000000-0000-0000-0000-000000000001\"]}",
                    "/effect give 00000001-0000-0002-0000-000300000004 braritec_rpg:sulfur_irritation 60"}) out = TestServer.run(line);
            assertTrue(out.contains("commands.effect.give.success.single"), out);
            store("~2 ~ ~", "minecraft:honey_bottle");
            var patient = (Villager) TestServer.host().server().overworld().getEntity(new java.util.UUID(0x0000000100000002L, 0x0000000300000004L));
            assertTrue(within(600, () -> patient.getActiveEffects().isEmpty()));
        });
    }

    @Test
    void aFishTheTownCaughtTakesNoMoreOfItsTick() {
        var level = TestServer.host().server().overworld();
        var cod = net.minecraft.world.entity.EntityTypes.COD.create(level, net.minecraft.world.entity.EntitySpawnReason.COMMAND);
        cod.addEffect(new net.minecraft.world.effect.MobEffectInstance(net.minecraft.world.effect.MobEffects.SLOWNESS, 100));
        ColonyTown town = new ColonyTown(new ColonyCharter("catch", "minecraft:overworld", BlockPos.ZERO, "", "founded", true, 30,
                "supply", ColonyCharter.ACTIVITIES, java.util.List.of(), BlockPos.ZERO, java.util.List.of(), java.util.Map.of(), 0L));
        ColonyProduction.apply(level, town, new ColonyCommit.EntityChange(cod.getUUID(), BlockPos.ZERO, "fish", "catch", java.util.Optional.empty()));
        cod.tick();
        assertTrue(cod.isRemoved());
        assertEquals(100, cod.getEffect(net.minecraft.world.effect.MobEffects.SLOWNESS).getDuration());
    }
}
