/*
 * Checks turning a vanilla catch into a named species (AnglingService.prepare): a plain cod reeled
 * from a hook in water becomes a species item tagged with its habitat; a hook in air, or a catch
 * that is not a native fish, is left alone.
 */
package dev.braritec.rpg.industry.fishing;

import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dev.braritec.rpg.TestServer;
import dev.braritec.rpg.industry.IndustryAdmission;
import net.minecraft.core.BlockPos;
import net.minecraft.core.component.DataComponents;
import net.minecraft.world.entity.projectile.FishingHook;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import org.junit.jupiter.api.Test;

class AnglingCatchTest {
    @Test
    void codFromWaterBecomesSpecies() {
        IndustryAdmission.at(2910, 4910, () -> {
            var player = TestServer.host().player();
            var level = player.level();
            BlockPos water = new BlockPos(2912, 70, 4910);
            FishingHook hook = new FishingHook(null, level);
            hook.setOwner(player);
            hook.setPos(2912.5, 70.2, 4910.5);
            try {
                assertNull(AnglingService.prepare(hook, new ItemStack(Items.COD)));
                level.setBlock(water, Blocks.WATER.defaultBlockState(), Block.UPDATE_ALL);
                var plan = AnglingService.prepare(hook, new ItemStack(Items.COD));
                assertNotNull(plan);
                assertTrue(plan.result().get(DataComponents.CUSTOM_DATA).copyTag().contains("forest_angling_species"));
                assertTrue(AnglingCatalog.lives(plan.habitat(), plan.species()));
                assertNull(AnglingService.prepare(hook, new ItemStack(Items.STICK)));
            } finally {
                level.setBlock(water, Blocks.AIR.defaultBlockState(), Block.UPDATE_ALL);
            }
        });
    }
}
