/*
 * Checks the artisan tools on blocks (ArtisanService.block/record/apply): an empty wax mould cannot
 * rearrange a pot, a sneaking player's mould records a pot's pattern but applying it needs a
 * complete pottery collection, the amethyst lens on a lectern without a catalogue asks for one, and
 * other items pass.
 */
package dev.braritec.rpg.industry.artisan;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dev.braritec.rpg.TestServer;
import dev.braritec.rpg.industry.IndustryAdmission;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.component.DataComponents;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.component.CustomData;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;
import org.junit.jupiter.api.Test;

class ArtisanServiceTest {
    private static BlockHitResult hit(BlockPos pos) {
        return new BlockHitResult(Vec3.atCenterOf(pos), Direction.UP, pos, false);
    }

    @Test
    /* Empty mould on a pot: "empty_mould"; lens on a bare lectern: "catalogue"; a stick on the lectern passes. */
    void mouldAndLensRefusals() {
        IndustryAdmission.at(1845, 3805, () -> {
            ServerPlayer player = TestServer.host().player();
            var level = TestServer.host().server().overworld();
            BlockPos pot = new BlockPos(1846, 70, 3805);
            BlockPos lectern = new BlockPos(1844, 70, 3805);
            level.setBlock(pot, Blocks.DECORATED_POT.defaultBlockState(), Block.UPDATE_ALL);
            level.setBlock(lectern, Blocks.LECTERN.defaultBlockState(), Block.UPDATE_ALL);
            assertEquals(InteractionResult.SUCCESS, ArtisanService.block(player, new ItemStack(ArtisanCatalog.item("wax_mould")), InteractionHand.MAIN_HAND, hit(pot)));
            assertTrue(TestServer.run("tick 1").contains("chat: artisan.braritec_rpg.empty_mould"));
            assertEquals(InteractionResult.SUCCESS, ArtisanService.block(player, new ItemStack(ArtisanCatalog.item("amethyst_lens")), InteractionHand.MAIN_HAND, hit(lectern)));
            assertTrue(TestServer.run("tick 1").contains("chat: artisan.braritec_rpg.catalogue"));
            assertNull(ArtisanService.block(player, new ItemStack(Items.STICK), InteractionHand.MAIN_HAND, hit(lectern)));
        });
    }

    @Test
    /* Sneaking with a held mould on a pot: "recorded" and the mould keeps the pattern; applying it: "collection" until a culture is complete. */
    void mouldRecordsThenNeedsCollection() {
        IndustryAdmission.at(1865, 3845, () -> {
            ServerPlayer player = TestServer.host().player();
            BlockPos pot = new BlockPos(1866, 70, 3845);
            TestServer.host().server().overworld().setBlock(pot, Blocks.DECORATED_POT.defaultBlockState(), Block.UPDATE_ALL);
            ItemStack mould = new ItemStack(ArtisanCatalog.item("wax_mould"));
            player.setItemInHand(InteractionHand.MAIN_HAND, mould);
            TestServer.sneak(player, true);
                assertEquals(InteractionResult.SUCCESS, ArtisanService.block(player, mould, InteractionHand.MAIN_HAND, hit(pot)));
            TestServer.sneak(player, false);
            assertTrue(TestServer.run("tick 1").contains("chat: artisan.braritec_rpg.recorded"));
            assertTrue(player.getMainHandItem().getOrDefault(DataComponents.CUSTOM_DATA, CustomData.EMPTY).copyTag().contains("forest_pottery_mould"));
            assertEquals(InteractionResult.SUCCESS, ArtisanService.block(player, player.getMainHandItem(), InteractionHand.MAIN_HAND, hit(pot)));
            assertTrue(TestServer.run("tick 1").contains("chat: artisan.braritec_rpg.collection"));
        });
    }
}
