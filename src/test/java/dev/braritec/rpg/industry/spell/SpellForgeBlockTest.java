/*
 * Checks the spell forge block (SpellForgeBlock.useWithoutItem -> SpellForgeMenu.open): using it
 * opens the forge menu.
 */
package dev.braritec.rpg.industry.spell;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dev.braritec.rpg.TestServer;
import dev.braritec.rpg.industry.IndustryAdmission;
import dev.braritec.rpg.industry.IndustryCatalog;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;
import org.junit.jupiter.api.Test;

class SpellForgeBlockTest {
    /* Using the placed forge opens its menu. */
    @Test
    void useOpensForge() {
        // The forge goes two blocks east of the admitted spot at y 70, on the same plot.
        IndustryAdmission.at(2130, 2100, () -> {
            ServerLevel level = TestServer.host().server().overworld();
            BlockPos pos = new BlockPos(2132, 70, 2100);
            // The block is looked up by its catalog id, so the test places the registered forge in
            // its default state.
            level.setBlock(pos, BuiltInRegistries.BLOCK.getValue(IndustryCatalog.id("spell_forge")).defaultBlockState(), Block.UPDATE_ALL);
            // useWithoutItem calls the state's empty-hand use directly; SUCCESS shows the forge
            // handled the click instead of passing it on.
            assertEquals(InteractionResult.SUCCESS, level.getBlockState(pos).useWithoutItem(level, TestServer.host().player(), new BlockHitResult(Vec3.atCenterOf(pos), Direction.UP, pos, false)));
            // The opened menu only appears in the host output after a tick runs.
            assertTrue(TestServer.run("tick 1").contains("menu: spell.braritec_rpg.forge_title"));
        });
    }
}
