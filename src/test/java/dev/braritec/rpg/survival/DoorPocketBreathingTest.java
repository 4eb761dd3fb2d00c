/*
 * Checks that a player whose eyes are in a door with water on both faces runs down air on the
 * server (LivingEntity.baseTick through isEyeInFluid, widened by UnderwaterDoorBreathingFix).
 */
package dev.braritec.rpg.survival;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.mojang.authlib.GameProfile;
import dev.braritec.rpg.TestServer;
import java.util.UUID;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ClientInformation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.DoorBlock;
import org.junit.jupiter.api.Test;

class DoorPocketBreathingTest {
    @Test
    void aDoorBetweenWaterDoesNotLetThePlayerBreathe() {
        var level = TestServer.host().server().overworld();
        // The feet are at y 65 and the eyes one block above, where the door is placed.
        BlockPos feet = new BlockPos(1050, 65, 1010), eyes = feet.above();
        // The player is built but never added to the level; setPos alone places it for baseTick.
        ServerPlayer player = new ServerPlayer(TestServer.host().server(), level, new GameProfile(UUID.randomUUID(), "Buzo28"), ClientInformation.createDefault());
        try {
            player.setPos(feet.getX() + 0.5, feet.getY(), feet.getZ() + 0.5);
            // An iron door facing north, with water north and south of it, puts water on both
            // faces of the eye block.
            level.setBlock(eyes, Blocks.IRON_DOOR.defaultBlockState().setValue(DoorBlock.FACING, Direction.NORTH), Block.UPDATE_ALL);
            level.setBlock(eyes.north(), Blocks.WATER.defaultBlockState(), Block.UPDATE_ALL);
            level.setBlock(eyes.south(), Blocks.WATER.defaultBlockState(), Block.UPDATE_ALL);
            // A fresh player starts at full air, so one dry tick could not lower it. A drop of
            // exactly one shows that the eyes counted as under water.
            int air = player.getAirSupply();
            player.baseTick();
            assertEquals(air - 1, player.getAirSupply());
        } finally {
            // Only the three blocks that were set are reset to air; the feet block is never
            // changed.
            for (BlockPos pos : new BlockPos[] {eyes, eyes.north(), eyes.south()}) level.setBlock(pos, Blocks.AIR.defaultBlockState(), Block.UPDATE_ALL);
        }
    }
}
