/*
 * Checks that an item frame the player hangs from its item (HangingEntityItem.useOn, through
 * ServerPlayerGameMode.useItemOn) has its electrical link bound to that player
 * (ElectricFrameOwnership.placed).
 */
package dev.braritec.rpg.industry.electric;

import static org.junit.jupiter.api.Assertions.assertEquals;

import dev.braritec.rpg.TestServer;
import dev.braritec.rpg.industry.IndustryAdmission;
import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.decoration.ItemFrame;
import net.minecraft.world.phys.AABB;
import org.junit.jupiter.api.Test;

class ElectricFramePlacementTest {
    @Test
    void aFrameThePlayerHangsIsBoundToThem() {
        IndustryAdmission.at(1925, 1905, () -> {
            var player = TestServer.host().player();
            TestServer.run("hold minecraft:item_frame");
            TestServer.run("use 1926 69 1905");
            ItemFrame frame = player.level().getEntitiesOfClass(ItemFrame.class, new AABB(new BlockPos(1926, 70, 1905)), f -> true).getFirst();
            try {
                assertEquals(player.getUUID(), ElectricFrameOwnership.owner(frame));
            } finally {
                frame.discard();
            }
        });
    }
}
