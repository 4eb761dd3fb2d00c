/*
 * Checks the vanilla tools the mod rebalances at init (EquipmentProgression, before tags bind) once the
 * server's tags are bound: an iron pickaxe is the right tool for iron ore and mines stone fast, breaking
 * a block through the host wears it by one.
 */
package dev.braritec.rpg.combat;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dev.braritec.rpg.TestServer;
import dev.braritec.rpg.industry.IndustryAdmission;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.block.Blocks;
import org.junit.jupiter.api.Test;

class VanillaToolRulesJobTest {
    @Test
    void theIronPickaxeMinesByTheBoundTags() {
        ItemStack pickaxe = new ItemStack(Items.IRON_PICKAXE);
        assertTrue(pickaxe.isCorrectToolForDrops(Blocks.IRON_ORE.defaultBlockState()));
        assertTrue(pickaxe.getDestroySpeed(Blocks.STONE.defaultBlockState()) > 1.0F);
    }

    @Test
    void breakingABlockWearsThePickaxe() {
        IndustryAdmission.at(2460, 4780, () -> {
            TestServer.run("place minecraft:iron_ore ~2 ~ ~");
            TestServer.run("hold minecraft:iron_pickaxe");
            assertTrue(TestServer.run("break ~2 ~ ~").contains("broken"));
            assertEquals(1, TestServer.host().player().getMainHandItem().getDamageValue());
        });
    }
}
