/*
 * Checks the art workshop (ArtService.use -> ArtMenu): a painting on a cartography table opens the
 * workshop, whose textile preview is a banner carrying the garden theme's flower motif.
 */
package dev.braritec.rpg.industry.art;

import static org.junit.jupiter.api.Assertions.assertTrue;

import dev.braritec.rpg.TestServer;
import dev.braritec.rpg.industry.IndustryAdmission;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.component.DataComponents;
import net.minecraft.resources.Identifier;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.entity.BannerPatternLayers;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;
import org.junit.jupiter.api.Test;

/**
 * Places a cartography table, hands the art handler a painting click on it, and checks that the
 * opened workshop shows a banner preview whose first pattern layer is vanilla's flower.
 */
class ArtWorkshopTest {
    @Test
    void textilePreviewCarriesTheFlowerMotif() {
        IndustryAdmission.at(2390, 4150, () -> {
            var player = TestServer.host().player();
            BlockPos table = new BlockPos(2391, 70, 4150);
            TestServer.host().server().overworld().setBlock(table, Blocks.CARTOGRAPHY_TABLE.defaultBlockState(), Block.UPDATE_ALL);
            // The handler is called directly with a hit on the table's top face, skipping the
            // game's right-click path; the painting stack is new and never put in the player's
            // hand.
            ArtService.use(player, new ItemStack(Items.PAINTING), InteractionHand.MAIN_HAND, new BlockHitResult(Vec3.atCenterOf(table), Direction.UP, table, false));
            // The menu line is read from the output of a one-tick run.
            assertTrue(TestServer.run("tick 1").contains("menu: art.braritec_rpg.workshop"));
            // Slot 45 of the open workshop holds the textile preview; if that item carries no
            // banner patterns, get returns null and the next line throws.
            BannerPatternLayers layers = player.containerMenu.getSlot(45).getItem().get(DataComponents.BANNER_PATTERNS);
            // Only the first listed layer is checked; an empty layer list makes getFirst throw.
            assertTrue(layers.layers().getFirst().pattern().is(Identifier.withDefaultNamespace("flower")));
        });
    }
}
