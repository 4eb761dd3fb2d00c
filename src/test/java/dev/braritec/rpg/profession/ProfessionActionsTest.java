/*
 * Checks profession evidence from broken blocks and the scribing field report: natural sugar cane
 * earns Agriculture XP but player-placed cane does not, and a field report needs four units of
 * other work plus a book and four paper, which it turns into a written report.
 */
package dev.braritec.rpg.profession;

import com.mojang.authlib.GameProfile;
import dev.braritec.rpg.TestServer;
import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ClientInformation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.block.Blocks;
import org.junit.jupiter.api.Test;

import java.util.UUID;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * Each test makes its own player, so the Agriculture XP and evidence counts it checks start apart
 * from other tests.
 */
class ProfessionActionsTest {

    /**
     * The player is constructed on the test server's overworld with a random UUID and placed at
     * 1530, 70, 1530, next to the cane positions used below.
     */
    private static ServerPlayer worker(String name) {
        var server = TestServer.host().server();
        ServerPlayer player = new ServerPlayer(server, server.overworld(), new GameProfile(UUID.randomUUID(), name), ClientInformation.createDefault());
        player.setPos(1530, 70, 1530);
        return player;
    }

    /**
     * Reports one sugar-cane break at (1530, 70, z) with an empty tool; placed says whether a
     * player put the cane there, and different z values give different blocks.
     */
    private static void harvestCane(ServerPlayer player, int z, boolean placed) {
        ProfessionActions.broken(player, new BlockPos(1530, 70, z), Blocks.SUGAR_CANE.defaultBlockState(), ItemStack.EMPTY, placed);
    }

    @Test
    void naturalHarvestsEarnAgriculture() {
        ServerPlayer player = worker("Cosechera");
        // Player-placed cane earns nothing, so the total stays at 0.
        harvestCane(player, 1530, true);
        assertEquals(0, ProfessionWork.data(player).experience(Profession.AGRICULTURE));
        harvestCane(player, 1531, false);
        // A natural harvest pays 4 Agriculture XP and adds one unit of Agriculture evidence.
        assertEquals(4, ProfessionWork.data(player).experience(Profession.AGRICULTURE));
        assertEquals(1, ProfessionEvidence.count(player, Profession.AGRICULTURE));
    }

    @Test
    void fieldReportNeedsWorkAndMaterials() {
        ServerPlayer player = worker("Escriba");
        player.getInventory().add(new ItemStack(Items.BOOK));
        player.getInventory().add(new ItemStack(Items.PAPER, 4));
        // The book and four paper are already held, so this refusal comes from having no work yet.
        assertFalse(ProfessionFieldReport.write(player));
        // Four natural harvests at z 1540 to 1543 give the four units of work the report needs.
        for (int z = 1540; z < 1544; z++) harvestCane(player, z, false);
        assertTrue(ProfessionFieldReport.write(player));
        // A successful report takes the one book and all four paper and leaves exactly one written
        // book.
        assertEquals(0, player.getInventory().countItem(Items.BOOK));
        assertEquals(0, player.getInventory().countItem(Items.PAPER));
        assertEquals(1, player.getInventory().countItem(Items.WRITTEN_BOOK));
        // With the book and paper used up, a second call returns false.
        assertFalse(ProfessionFieldReport.write(player));
    }
}
