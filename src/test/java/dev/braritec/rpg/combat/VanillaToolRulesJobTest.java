/*
 * Checks the vanilla tools the mod rebalances at init (EquipmentProgression, before tags bind) once the
 * server's tags are bound: an iron pickaxe is the right tool for iron ore and mines stone fast, breaking
 * a block through the host wears it by one, and a held iron sword's attack damage lands on a zombie.
 */
package dev.braritec.rpg.combat;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dev.braritec.rpg.TestServer;
import dev.braritec.rpg.industry.IndustryAdmission;
import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.EntitySpawnReason;
import net.minecraft.world.entity.EntityTypes;
import net.minecraft.world.entity.monster.zombie.Zombie;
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

    @Test
    void aSwordHitDealsItsAttackDamage() {
        IndustryAdmission.at(2480, 4780, () -> {
            var level = TestServer.host().server().overworld();
            Zombie zombie = EntityTypes.ZOMBIE.spawn(level, new BlockPos(2482, 70, 4780), EntitySpawnReason.COMMAND);
            try {
                TestServer.run("hold minecraft:iron_sword");
                TestServer.run("tick 20");
                float before = zombie.getHealth();
                TestServer.run("attack ~2 ~ ~");
                assertTrue(before - zombie.getHealth() > 4.0F, "damage " + (before - zombie.getHealth()));
            } finally {
                zombie.discard();
            }
        });
    }
}
