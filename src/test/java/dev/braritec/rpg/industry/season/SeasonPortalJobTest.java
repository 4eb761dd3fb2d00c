/*
 * Checks a season's nether portal (SeasonNetherPortalMixin on NetherPortalBlock.getPortalDestination):
 * from the season's overworld it leads to the season's nether, with the position scaled by the two
 * levels' dimension types, which the season levels take from their dimension files.
 */
package dev.braritec.rpg.industry.season;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertSame;

import dev.braritec.rpg.TestServer;
import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.NetherPortalBlock;
import net.minecraft.world.level.portal.TeleportTransition;
import org.junit.jupiter.api.Test;

class SeasonPortalJobTest {
    @Test
    void aSeasonPortalLeadsToItsNetherAnEighthOfTheWay() {
        var server = TestServer.host().server();
        var overworld = server.getLevel(SeasonMode.UHC.world("overworld"));
        ItemEntity traveller = new ItemEntity(overworld, 800.5, 70, -1600.5, new ItemStack(Items.STICK));
        TeleportTransition trip = ((NetherPortalBlock) Blocks.NETHER_PORTAL).getPortalDestination(overworld, traveller, new BlockPos(800, 70, -1601));
        assertSame(server.getLevel(SeasonMode.UHC.world("nether")), trip.newLevel());
        assertEquals(100.5, trip.position().x());
        assertEquals(-200.5, trip.position().z());
    }
}
