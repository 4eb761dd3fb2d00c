/*
 * Checks choosing a combat path at the talent workbench: without ten points in the path's attribute
 * pair the choice is refused and nothing is stored; with them the path is stored and reported.
 */
package dev.braritec.rpg.progression;

import dev.braritec.rpg.TestServer;
import dev.braritec.rpg.attributes.PrimaryAttribute;
import dev.braritec.rpg.network.ProgressionWorkbenchAction;
import dev.braritec.rpg.network.ProgressionWorkbenchRequestPayload;
import dev.braritec.rpg.specialization.PlayerSpecializationAttachments;
import dev.braritec.rpg.specialization.RpgSpecialization;
import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

class WorkbenchSpecializationTest {
    /**
     * This table spot differs from the one in the other workbench test, so the two tests never
     * share a block.
     */
    private static final BlockPos TABLE = new BlockPos(1360, 100, 3260);

    /**
     * Asks for the vanguard path and returns the text of a zero-length tick, where the status
     * message sent to the player shows up as its translation key.
     */
    private static String choose() {
        var player = TestServer.host().player();
        ProgressionWorkbenchService.handle(player, new ProgressionWorkbenchRequestPayload(TABLE, ProgressionWorkbenchAction.SELECT_VANGUARD));
        return TestServer.run("tick 0");
    }

    @Test
    void pathNeedsItsAttributePairBeforeItIsStored() {
        var player = TestServer.host().player();
        var level = player.level();
        var saved = player.position();
        var progression = PlayerProgressionAttachments.getOrCreate(player);
        var path = PlayerSpecializationAttachments.getOrCreate(player);
        try {
            level.setBlock(TABLE, Blocks.FLETCHING_TABLE.defaultBlockState(), Block.UPDATE_ALL);
            player.teleportTo(TABLE.getX() + 1.5, TABLE.getY(), TABLE.getZ() + 0.5);
            // Starting with no path lets the refused attempt be checked as leaving NONE stored.
            PlayerSpecializationAttachments.set(player, RpgSpecialization.NONE);
            PlayerProgressionData data = PlayerProgressionData.initial().observeVanillaLevel(1000);
            // Level 1000 leaves plenty of points, so only the nine strength buys matter: the pair
            // totals 9, one short.
            for (int i = 0; i < 9; i++) data = AttributePurchaseService.purchase(data, PrimaryAttribute.STRENGTH).data();
            player.setAttached(PlayerProgressionAttachments.PLAYER_PROGRESSION, data);
            assertTrue(choose().contains("progression_workbench.braritec_rpg.status.specialization.requirements_not_met"));
            // A refusal must also leave the stored path unchanged, not just report the failure.
            assertEquals(RpgSpecialization.NONE, PlayerSpecializationAttachments.getOrCreate(player));
            // One vitality point brings strength plus vitality to 9 + 1 = 10, which is enough for
            // vanguard.
            player.setAttached(PlayerProgressionAttachments.PLAYER_PROGRESSION, AttributePurchaseService.purchase(data, PrimaryAttribute.VITALITY).data());
            assertTrue(choose().contains("progression_workbench.braritec_rpg.status.specialization.success"));
            assertEquals(RpgSpecialization.VANGUARD, PlayerSpecializationAttachments.getOrCreate(player));
        } finally {
            player.setAttached(PlayerProgressionAttachments.PLAYER_PROGRESSION, progression);
            // The saved path is put back through the specialization attachment's own setter, the
            // same way it was cleared.
            PlayerSpecializationAttachments.set(player, path);
            level.setBlock(TABLE, Blocks.AIR.defaultBlockState(), Block.UPDATE_ALL);
            player.teleportTo(saved.x, saved.y, saved.z);
            // The zero-length tick after the restore runs with the original progression and path
            // back in place.
            TestServer.run("tick 0");
        }
    }
}
