/*
 * Checks the civic station menus an admitted player opens: the community panel at their own town
 * centre (and its bread donation), the commands shown by clicking registered sites, the
 * enchantment study at an enchanting table and the brewing notebook at a brewing stand, with the
 * refusals away from them, and the journal sections.
 */
package dev.braritec.rpg.settlement;

import net.minecraft.world.level.block.Block;
import standin.host.Printed;
import dev.braritec.rpg.TestServer;
import dev.braritec.rpg.industry.IndustryAdmission;
import dev.braritec.rpg.settlement.brewing.BrewMenu;
import dev.braritec.rpg.settlement.brewing.BrewService;
import dev.braritec.rpg.settlement.enchantstudy.StudyMenu;
import dev.braritec.rpg.settlement.enchantstudy.StudyService;
import dev.braritec.rpg.settlement.fletching.FletchingService;
import net.minecraft.core.BlockPos;
import net.minecraft.core.component.DataComponents;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.inventory.ContainerInput;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.component.CustomData;
import net.minecraft.world.level.block.Blocks;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * Each test runs its body through IndustryAdmission.at at its own x, z pair, so the towns that
 * earlier tests leave in the shared world stand apart from the next test's. Stations are opened by
 * calling the use hooks of CivicRuntime, StudyService and BrewService directly. The test then
 * checks either the result and the type of p.containerMenu, or the messages that the next "tick 0"
 * returns. Sneaking is switched on with TestServer.sneak and switched off again in a finally
 * block, so that a failed assertion cannot leave the shared player sneaking for later tests.
 */
class CivicStationMenusTest {
    /**
     * Every test gets this same player, so items in hand and open menus carry over unless a test
     * replaces them.
     */
    private static ServerPlayer player() {
        return TestServer.host().player();
    }

    private static InteractionResult deed(ServerPlayer p, String kind, BlockPos pos) {
        // Only a town deed gets a bell placed here; for other kinds the caller must set the block
        // first, as with the sign at the board.
        if (kind.equals("TOWN")) p.level().setBlock(pos, Blocks.BELL.defaultBlockState(), Block.UPDATE_ALL);
        ItemStack deed = new ItemStack(Items.PAPER);
        CompoundTag tag = new CompoundTag();
        tag.putString("forest_civic", kind);
        deed.set(DataComponents.CUSTOM_DATA, CustomData.of(tag));
        p.setItemInHand(InteractionHand.MAIN_HAND, deed);
        return CivicRuntime.use(p, InteractionHand.MAIN_HAND, pos);
    }

    @Test
    void communityPanelAtOwnCentreTakesBreadDonation() {
        IndustryAdmission.at(1610, 3610, () -> {
            ServerPlayer p = player();
            // The bell stands two blocks east of the admitted position, at y 70.
            assertEquals(InteractionResult.SUCCESS, deed(p, "TOWN", new BlockPos(1612, 70, 3610)));
            p.setItemInHand(InteractionHand.MAIN_HAND, new ItemStack(Items.BREAD, 10));
            assertTrue(TestServer.run("/poblado comunidad").contains("menu:"));
            // A left click (button 0, PICKUP) on slot 18 of the open community menu donates bread.
            // The hand drops from 10 to 2, so 8 loaves are given.
            p.containerMenu.clicked(18, 0, ContainerInput.PICKUP, p);
            assertEquals(2, p.getMainHandItem().getCount());
            // The donation message appears in the next tick's output, carrying the 8 loaves given.
            assertTrue(TestServer.run("tick 0").contains("community.braritec_rpg.donated[8]"));
            assertTrue(Printed.text(CivicCommunityService.journal(p)).contains("community.braritec_rpg.food[8, 64]"));
        });
    }

    @Test
    void clickingRegisteredSitesShowsTheirCommands() {
        IndustryAdmission.at(1700, 3740, () -> {
            ServerPlayer p = player();
            BlockPos bell = new BlockPos(1702, 70, 3740), board = new BlockPos(1698, 70, 3740);
            // Commission expiry runs with Long.MAX_VALUE as the time before this town's board is
            // registered.
            dev.braritec.rpg.economy.VillageCommissionState.get(TestServer.host().server()).expire(Long.MAX_VALUE);
            assertEquals(InteractionResult.SUCCESS, deed(p, "TOWN", bell));
            // The sign is placed by hand because deed places a block only for a town.
            p.level().setBlock(board, Blocks.OAK_SIGN.defaultBlockState(), Block.UPDATE_ALL);
            assertEquals(InteractionResult.SUCCESS, deed(p, "BOARD", board));
            // The registration messages are consumed here, so each later "tick 0" carries only the
            // click that came before it.
            TestServer.run("tick 0");
            // With an empty hand the bell click is not taken as a deed.
            p.setItemInHand(InteractionHand.MAIN_HAND, ItemStack.EMPTY);
            // The bell click returns PASS, yet the next tick still shows the town's status.
            assertEquals(InteractionResult.PASS, CivicRuntime.use(p, InteractionHand.MAIN_HAND, bell));
            assertTrue(TestServer.run("tick 0").contains("civic.braritec_rpg.status["));
            assertEquals(InteractionResult.SUCCESS, CivicRuntime.use(p, InteractionHand.MAIN_HAND, board));
            assertTrue(TestServer.run("tick 0").contains("village_commission.braritec_rpg.type."));
            // The same board used with the off hand passes, so only the main hand shows
            // commissions.
            assertEquals(InteractionResult.PASS, CivicRuntime.use(p, InteractionHand.OFF_HAND, board));
            p.setItemInHand(InteractionHand.MAIN_HAND, new ItemStack(Items.BOOK));
            TestServer.sneak(p, true);
            try {
                // Sneaking with a book on one's own bell opens the community menu instead.
                assertEquals(InteractionResult.SUCCESS, CivicRuntime.use(p, InteractionHand.MAIN_HAND, bell));
                assertInstanceOf(CivicCommunityMenu.class, p.containerMenu);
            } finally {
                TestServer.sneak(p, false);
            }
        });
    }

    @Test
    void sneakingAtAnEnchantingTableOpensTheStudyOnlyWithinReach() {
        IndustryAdmission.at(1640, 3610, () -> {
            ServerPlayer p = player();
            BlockPos table = new BlockPos(1642, 70, 3610);
            p.level().setBlock(table, Blocks.ENCHANTING_TABLE.defaultBlockState(), Block.UPDATE_ALL);
            // Without sneaking, the table passes the click on.
            assertEquals(InteractionResult.PASS, StudyService.use(p, InteractionHand.MAIN_HAND, table));
            TestServer.sneak(p, true);
            try {
                assertEquals(InteractionResult.SUCCESS, StudyService.use(p, InteractionHand.MAIN_HAND, table));
                assertInstanceOf(StudyMenu.class, p.containerMenu);
                p.closeContainer();
                // Moving to x 1652.5 puts the player ten blocks past the table, which the test
                // treats as out of reach.
                p.teleportTo(1652.5, 70, 3610.5);
                StudyService.use(p, InteractionHand.MAIN_HAND, table);
                // The result is not checked here; the refusal is read from the next tick's output.
                assertTrue(TestServer.run("tick 0").contains("denied"));
            } finally {
                TestServer.sneak(p, false);
            }
        });
    }

    @Test
    void sneakingWithABookAtABrewingStandOpensTheNotebook() {
        IndustryAdmission.at(1670, 3610, () -> {
            ServerPlayer p = player();
            BlockPos stand = new BlockPos(1672, 70, 3610);
            p.level().setBlock(stand, Blocks.BREWING_STAND.defaultBlockState(), Block.UPDATE_ALL);
            TestServer.sneak(p, true);
            try {
                // Sneaking alone, before a book is put in hand, does not open the notebook.
                assertEquals(InteractionResult.PASS, BrewService.use(p, InteractionHand.MAIN_HAND, stand));
                p.setItemInHand(InteractionHand.MAIN_HAND, new ItemStack(Items.BOOK));
                assertEquals(InteractionResult.SUCCESS, BrewService.use(p, InteractionHand.MAIN_HAND, stand));
                assertInstanceOf(BrewMenu.class, p.containerMenu);
            } finally {
                TestServer.sneak(p, false);
            }
        });
    }

    @Test
    void journalSectionsDescribeEachService() {
        // Away from any town centre (earlier tests leave towns in the shared world).
        IndustryAdmission.at(1660, 3680, () -> {
            ServerPlayer p = player();
            // Each service's journal is identified only by the translation key it starts with. The
            // community journal is compared whole, because away from a centre it holds only its
            // title and the near line.
            assertTrue(Printed.text(WanderingService.journal(p)).startsWith("caravan.braritec_rpg.title\ncaravan.braritec_rpg.progress["));
            assertTrue(Printed.text(BrewService.journal(p)).startsWith("brew.braritec_rpg.journal["));
            assertTrue(Printed.text(StudyService.journal(p)).startsWith("study.braritec_rpg.journal["));
            assertTrue(Printed.text(FletchingService.journal(p)).startsWith("fletching.braritec_rpg.journal["));
            assertEquals("community.braritec_rpg.title\ncommunity.braritec_rpg.near", Printed.text(CivicCommunityService.journal(p)));
        });
    }
}
