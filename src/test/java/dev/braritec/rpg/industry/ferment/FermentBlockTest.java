/*
 * Checks the maturation jar (FermentBlock.setPlacedBy/useWithoutItem -> FermentForms.open): a jar with
 * no owner refuses the player, and once placed by the player an empty-hand use opens its screen.
 */
package dev.braritec.rpg.industry.ferment;

import static org.junit.jupiter.api.Assertions.assertTrue;

import dev.braritec.rpg.TestServer;
import dev.braritec.rpg.industry.IndustryCatalog;
import dev.braritec.rpg.industry.IndustryAdmission;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;
import org.junit.jupiter.api.Test;

/**
 * Places a maturation jar with a raw setBlock, so it starts with no owner, and uses it
 * empty-handed twice with the same hit from the west. The first use must print the denied
 * actionbar; after setPlacedBy binds the player, the second use must open the jar's menu. Each
 * check reads the host output of a one-tick run, because that is where the actionbar and menu
 * lines show up.
 */
class FermentBlockTest {
    /* Unowned: "denied"; placed by the player: the jar's screen opens. */
    @Test
    void jarOpensForItsOwner() {
        IndustryAdmission.at(1885, 1845, () -> {
            ServerPlayer player = TestServer.host().player();
            ServerLevel level = player.level();
            BlockPos jar = new BlockPos(1887, 70, 1845);
            BlockState state = BuiltInRegistries.BLOCK.getValue(IndustryCatalog.id("maturation_jar")).defaultBlockState();
            level.setBlock(jar, state, Block.UPDATE_ALL);
            BlockHitResult hit = new BlockHitResult(Vec3.atCenterOf(jar), Direction.WEST, jar, false);
            // Reads the state back from the level rather than using the registry default, so the
            // use acts on the block as it actually stands.
            level.getBlockState(jar).useWithoutItem(level, player, hit);
            assertTrue(TestServer.run("tick 1").contains("actionbar: ferment.braritec_rpg.denied"));
            // Records the player as the placer, and so as the owner; the same hit is reused
            // afterwards.
            state.getBlock().setPlacedBy(level, jar, state, player, new ItemStack(state.getBlock().asItem()));
            level.getBlockState(jar).useWithoutItem(level, player, hit);
            assertTrue(TestServer.run("tick 1").contains("menu: block.braritec_rpg.maturation_jar"));
        });
    }
}
