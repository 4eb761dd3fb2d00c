/*
 * Checks the banner of courage used in the air (LegendsRuntime.use): each use cycles the stored
 * formation line, column, blocks and back, free of fuel and cooldown; a banner that is not the
 * main-hand stack is refused with "context".
 */
package dev.braritec.rpg.industry.legends;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dev.braritec.rpg.TestServer;
import dev.braritec.rpg.industry.IndustryAdmission;
import dev.braritec.rpg.industry.IndustryCatalog;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.item.ItemStack;
import org.junit.jupiter.api.Test;

class LegendsBannerTest {
    @Test
    /* Uses one to three: formation 1, 2, 0 with no shards held; a copy not in hand: "context". */
    void bannerCyclesFormation() {
        IndustryAdmission.at(1925, 3825, () -> {
            ServerPlayer player = TestServer.host().player();
            ItemStack banner = new ItemStack(BuiltInRegistries.ITEM.getValue(IndustryCatalog.id(LegendsKind.BANNER.id)));
            player.setItemInHand(InteractionHand.MAIN_HAND, banner);
            for (int mode : new int[] {1, 2, 0}) {
                assertTrue(LegendsRuntime.use(player, LegendsKind.BANNER, banner, InteractionHand.MAIN_HAND, null));
                assertTrue(TestServer.run("tick 1").contains("actionbar: legends.braritec_rpg.formation." + mode));
            }
            assertFalse(LegendsRuntime.use(player, LegendsKind.BANNER, banner.copy(), InteractionHand.MAIN_HAND, null));
            assertTrue(TestServer.run("tick 1").contains("actionbar: legends.braritec_rpg.context"));
        });
    }
}
