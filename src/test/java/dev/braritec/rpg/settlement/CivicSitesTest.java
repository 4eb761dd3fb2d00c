/*
 * Checks civic towns: registering sites with paper deeds (CivicRuntime.use, the entry its use-item
 * hook calls) and their refusals, the /poblado census and service commands (refused away from
 * their sites), and removing a site with /poblado retirar_puesto.
 */
package dev.braritec.rpg.settlement;

import dev.braritec.rpg.TestServer;
import net.minecraft.core.BlockPos;
import net.minecraft.core.component.DataComponents;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.component.CustomData;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * Each test puts the shared host player at its own x (10 000, 10 240, 10 600, 10 900 or 11 200,
 * all at y 64 and z 64.5), so the sites one test registers stand hundreds of blocks from the next
 * test's sites. The deed helper places the target block, puts a two-paper stack tagged with a
 * civic kind in the main hand and calls CivicRuntime.use directly. Each test then checks the
 * InteractionResult, the paper left in hand, or translation keys in the output of /poblado
 * commands run through TestServer.
 */
class CivicSitesTest {
    private static ServerPlayer player(double x) {
        ServerPlayer player = TestServer.host().player();
        player.teleportTo(x + 0.5, 64, 64.5);
        player.setYRot(0);
        player.setXRot(0);
        return player;
    }

    /**
     * The block is set with Block.UPDATE_ALL before the use, so the deed finds it in place; the
     * stack holds 2 so that a consumed deed shows as the count falling from 2 to 1.
     */
    private static InteractionResult deed(ServerPlayer player, String kind, Block block, BlockPos pos) {
        player.level().setBlock(pos, block.defaultBlockState(), Block.UPDATE_ALL);
        ItemStack paper = new ItemStack(Items.PAPER, 2);
        CompoundTag tag = new CompoundTag();
        tag.putString("forest_civic", kind);
        paper.set(DataComponents.CUSTOM_DATA, CustomData.of(tag));
        player.setItemInHand(InteractionHand.MAIN_HAND, paper);
        return CivicRuntime.use(player, InteractionHand.MAIN_HAND, pos);
    }

    @Test
    void townDeedOnBellRegistersCentreAndConsumesDeed() {
        // The bell stands two blocks east of the player's feet; a success leaves 1 of the 2
        // papers.
        ServerPlayer player = player(10_000);
        assertEquals(InteractionResult.SUCCESS, deed(player, "TOWN", Blocks.BELL, player.blockPosition().offset(2, 0, 0)));
        assertEquals(1, player.getMainHandItem().getCount());
        assertTrue(TestServer.run("/poblado").contains("civic.braritec_rpg.registered[civic.braritec_rpg.site.town]"));
    }

    @Test
    void deedsRefusedOnWrongBlockSecondCentreOrTownlessSector() {
        ServerPlayer player = player(10_240);
        // A town deed on stone is refused and consumes nothing, so the stack stays at 2.
        assertEquals(InteractionResult.FAIL, deed(player, "TOWN", Blocks.STONE, player.blockPosition().offset(2, 0, 0)));
        assertEquals(2, player.getMainHandItem().getCount());
        assertEquals(InteractionResult.FAIL, deed(player, "NOT_A_KIND", Blocks.BELL, player.blockPosition().offset(2, 0, 0)));
        assertEquals(InteractionResult.SUCCESS, deed(player, "TOWN", Blocks.BELL, player.blockPosition().offset(2, 0, 0)));
        // With a centre already registered, a second bell one block further east is refused.
        assertEquals(InteractionResult.FAIL, deed(player, "TOWN", Blocks.BELL, player.blockPosition().offset(3, 0, 0)));
        // This board deed five blocks west is expected to fail; the test's name counts it as the
        // townless-sector case.
        assertEquals(InteractionResult.FAIL, deed(player, "BOARD", Blocks.OAK_SIGN, player.blockPosition().offset(-5, 0, 0)));
        assertTrue(TestServer.run("/poblado").contains("civic.braritec_rpg.denied"));
    }

    @Test
    void censusCountsBoardAsFunctionAndBoardOffersCommissions() {
        ServerPlayer player = player(10_600);
        deed(player, "TOWN", Blocks.BELL, player.blockPosition().offset(2, 0, 0));
        assertEquals(InteractionResult.SUCCESS, deed(player, "BOARD", Blocks.OAK_SIGN, player.blockPosition().offset(-2, 0, 0)));
        // With the bell and the board registered, the census status ends in a 1, which the test's
        // name attributes to the board counted as a function.
        assertTrue(TestServer.run("/poblado").contains("civic.braritec_rpg.status[0, 0, 0, 1]"));
        // Commissions are listed from 1, so the next command accepts the first one listed.
        assertTrue(TestServer.run("/poblado misiones").contains("1. village_commission.braritec_rpg.type."));
        assertTrue(TestServer.run("/poblado misiones 1").contains("village_commission.braritec_rpg.accepted"));
    }

    @Test
    void servicesAreDeniedAwayFromTheirSites() {
        // No site is registered near x 10 900, so every service is refused there and /poblado
        // comunidad answers with its near message.
        player(10_900);
        for (String command : new String[]{"/poblado banco", "/poblado banco depositar 5", "/poblado banco cofre",
                "/poblado taberna comer", "/poblado subastas", "/poblado misiones"}) {
            assertTrue(TestServer.run(command).contains("civic.braritec_rpg.denied"), command);
        }
        assertTrue(TestServer.run("/poblado comunidad").contains("community.braritec_rpg.near"));
    }

    @Test
    void ownerRemovesLookedAtSiteButNotTheCentreWhileOthersRemain() {
        ServerPlayer player = player(11_200);
        // Sites are placed at eye height, so the player's look ray can meet them: the bell two
        // blocks along +z, which yaw 0 faces, and the board one block along +x.
        BlockPos eye = BlockPos.containing(player.getEyePosition());
        deed(player, "TOWN", Blocks.BELL, eye.offset(0, 0, 2));
        deed(player, "BOARD", Blocks.OAK_SIGN, eye.offset(1, 0, 0));
        // Facing the bell, which is the centre, while the board still stands, the removal is
        // refused.
        assertTrue(TestServer.run("/poblado retirar_puesto").contains("civic.braritec_rpg.denied"));
        // Yaw -90 faces +x, which turns the player's look onto the board.
        player.setYRot(-90);
        assertTrue(TestServer.run("/poblado retirar_puesto").contains("civic.braritec_rpg.done"));
        // Once the board is gone, the bell is the only site left, and removing it is allowed.
        player.setYRot(0);
        assertTrue(TestServer.run("/poblado retirar_puesto").contains("civic.braritec_rpg.done"));
    }
}
