/*
 * Checks the vanilla blocks the building, electric, reef and spawner jobs rest on, through the host's
 * verbs: a stone slab used on the top of an oak slab merges into a mixed slab, a redstone lamp the
 * player placed beside a fuelled generator and battery of its own lights when the player's redstone
 * block powers it (the electric gate on the lamp's neighbour change), an oak door placed from the hand stands in two
 * halves, shears with bone meal in the off hand cut a tube coral (waterlogged) into cuttings, and an
 * echo shard refuels a crafted shulker spawner whose species comes from its SpawnData.
 */
package dev.braritec.rpg.building;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dev.braritec.rpg.TestServer;
import dev.braritec.rpg.industry.IndustryAdmission;
import dev.braritec.rpg.industry.ManagedSpawner;
import dev.braritec.rpg.industry.reef.ReefState;
import dev.braritec.rpg.mixedslab.MixedSlabRuntime;
import java.lang.reflect.Field;
import java.util.Map;
import net.minecraft.core.BlockPos;
import net.minecraft.world.Container;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.RedstoneLampBlock;
import net.minecraft.world.level.block.DoorBlock;
import net.minecraft.world.level.block.entity.SpawnerBlockEntity;
import net.minecraft.world.level.block.state.properties.DoubleBlockHalf;
import org.junit.jupiter.api.Test;

class VanillaBlockJobTest {
    @Test
    void aStoneSlabMergesIntoAnOakSlab() {
        IndustryAdmission.at(2760, 4780, () -> {
            var level = TestServer.host().server().overworld();
            TestServer.run("place minecraft:oak_slab ~1 ~ ~");
            TestServer.run("hold minecraft:stone_slab");
            TestServer.run("use ~1 ~ ~");
            assertTrue(level.getBlockState(new BlockPos(2761, 70, 4780)).is(MixedSlabRuntime.block()));
        });
    }

    @Test
    void aSuppliedLampLightsBesidePower() {
        IndustryAdmission.at(2780, 4780, () -> {
            var level = TestServer.host().server().overworld();
            BlockPos generator = new BlockPos(2782, 70, 4780), battery = generator.east(), lamp = battery.east();
            try {
                TestServer.run("hold braritec_rpg:electric_thermal_generator");
                TestServer.run("use 2782 69 4780");
                TestServer.run("hold braritec_rpg:electric_battery_basic");
                TestServer.run("use 2783 69 4780");
                TestServer.run("hold minecraft:redstone_lamp");
                TestServer.run("use 2784 69 4780");
                ((Container) level.getBlockEntity(generator)).setItem(0, new ItemStack(Items.COAL, 8));
                TestServer.run("hold minecraft:redstone_block");
                TestServer.run("use 2784 69 4781");
                TestServer.run("tick 60");
                assertTrue(level.getBlockState(lamp).getValue(RedstoneLampBlock.LIT));
            } finally {
                for (BlockPos pos : new BlockPos[] {lamp.south(), lamp, battery, generator}) level.setBlock(pos, Blocks.AIR.defaultBlockState(), Block.UPDATE_ALL);
            }
        });
    }

    @Test
    void anOakDoorIsPlacedFromTheHand() {
        IndustryAdmission.at(2800, 4780, () -> {
            var level = TestServer.host().server().overworld();
            TestServer.run("hold minecraft:oak_door");
            TestServer.run("use ~ ~-1 ~2");
            assertEquals(DoubleBlockHalf.LOWER, level.getBlockState(new BlockPos(2800, 70, 4782)).getValue(DoorBlock.HALF));
            assertEquals(DoubleBlockHalf.UPPER, level.getBlockState(new BlockPos(2800, 71, 4782)).getValue(DoorBlock.HALF));
        });
    }

    @Test
    void shearsCutATubeCoral() {
        IndustryAdmission.at(2820, 4780, () -> {
            var level = TestServer.host().server().overworld();
            Map<String, Object> records = reefRecords();
            String player = TestServer.host().player().getStringUUID();
            Object before = records.get(player);
            try {
                TestServer.run("place minecraft:tube_coral ~1 ~ ~");
                TestServer.run("hold minecraft:bone_meal");
                TestServer.run("swap");
                TestServer.run("hold minecraft:shears");
                assertTrue(TestServer.run("use ~1 ~ ~").contains("reef.braritec_rpg.propagated"));
                assertTrue(level.getBlockState(new BlockPos(2821, 70, 4780)).is(Blocks.WATER));
            } finally {
                // The propagation the cut recorded is put back, so the player's reef journal stays as it was.
                if (before == null) records.remove(player);
                else records.put(player, before);
            }
        });
    }

    @SuppressWarnings("unchecked")
    private static Map<String, Object> reefRecords() {
        try {
            Field field = ReefState.class.getDeclaredField("records");
            field.setAccessible(true);
            return (Map<String, Object>) field.get(ReefState.get(TestServer.host().server()));
        } catch (ReflectiveOperationException error) {
            throw new IllegalStateException(error);
        }
    }

    @Test
    void anEchoShardRefuelsACraftedSpawner() {
        IndustryAdmission.at(2840, 4780, () -> {
            var level = TestServer.host().server().overworld();
            TestServer.run("hold braritec_rpg:spawner_shulker");
            TestServer.run("use ~ ~-1 ~2");
            ManagedSpawner spawner = (ManagedSpawner) ((SpawnerBlockEntity) level.getBlockEntity(new BlockPos(2840, 70, 4782))).getSpawner();
            assertEquals("shulker", spawner.forest$species());
            int energy = spawner.forest$energy();
            TestServer.run("hold minecraft:echo_shard");
            TestServer.run("use ~ ~ ~2");
            assertTrue(spawner.forest$energy() > energy);
        });
    }
}
