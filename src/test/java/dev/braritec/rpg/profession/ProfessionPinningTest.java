/*
 * Checks pinning a profession at a profession table: the preview prices the pin, confirming takes
 * the payment and pins it, a repeated confirm of the same request charges nothing more, and a
 * second pin waits out the switch cooldown; a preview away from a table is refused.
 */
package dev.braritec.rpg.profession;

import dev.braritec.rpg.TestServer;
import dev.braritec.rpg.industry.IndustryAdmission;
import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.Identifier;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * Uses the host player inside the industry admission area and restores its profession state and
 * the block afterwards.
 */
class ProfessionPinningTest {

    @Test
    void pinsArePaidOnceAndThenWait() {
        IndustryAdmission.at(1540, 3540, () -> {
            var player = TestServer.host().player();
            var level = player.level();
            // The data and a copy of the activity are kept so the finally block can commit them
            // back.
            ProfessionMasteryData data = ProfessionWork.data(player);
            var activity = ProfessionWork.activity(player).copy();
            BlockPos table = new BlockPos(1542, 70, 3540);
            try {
                // There is no profession table at the position yet, so the preview returns null.
                assertNull(ProfessionPinning.preview(player, table, Profession.MINING, null));
                level.setBlock(table, ProfessionTable.Kind.REDSTONE.block().defaultBlockState(), Block.UPDATE_ALL);
                ProfessionPinning.Request request = ProfessionPinning.preview(player, table, Profession.MINING, null);
                // The payment item is looked up from the request's item id, and cost + 5 are
                // given, so exactly 5 should remain after paying.
                var item = BuiltInRegistries.ITEM.getValue(Identifier.parse(request.payment().item()));
                player.getInventory().add(new ItemStack(item, request.cost() + 5));
                assertTrue(ProfessionPinning.confirm(player, request));
                assertTrue(ProfessionWork.data(player).pins().contains("mining"));
                assertEquals(5, player.getInventory().countItem(item));
                // Confirming the same request again must not charge a second time, so the count
                // stays at 5.
                ProfessionPinning.confirm(player, request);
                assertEquals(5, player.getInventory().countItem(item));
                // The host's output for a zero-tick run carries the pin success message.
                assertTrue(TestServer.run("tick 0").contains("profession.braritec_rpg.pin_success"));
                ProfessionPinning.Request second = ProfessionPinning.preview(player, table, Profession.FISHING, null);
                // If a plain Fishing preview is refused, the preview that names mining as the pin
                // to replace is used instead.
                if (second == null) second = ProfessionPinning.preview(player, table, Profession.FISHING, "mining");
                // Either way the second confirm is refused, and the output reports the wait.
                assertFalse(ProfessionPinning.confirm(player, second));
                assertTrue(TestServer.run("tick 0").contains("profession.braritec_rpg.wait"));
            } finally {
                // Commits the saved data and activity with the current inventory, restoring the
                // player's profession state.
                ProfessionTransaction.commit(player, ProfessionTransaction.inventory(player), data, activity);
                level.setBlock(table, Blocks.AIR.defaultBlockState(), Block.UPDATE_ALL);
            }
        });
    }
}
