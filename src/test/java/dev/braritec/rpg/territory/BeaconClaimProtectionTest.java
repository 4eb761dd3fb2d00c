/*
 * Checks claim protection on block breaking (the break event the claim service registers): inside
 * an active beacon claim only the owner may break, and the same stranger may break outside it.
 */
package dev.braritec.rpg.territory;

import com.mojang.authlib.GameProfile;
import dev.braritec.rpg.TestServer;
import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ClientInformation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import org.junit.jupiter.api.Test;

import java.util.UUID;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * The host player claims a beacon at x 5000. A second player is then built by hand and compared
 * with the owner at two blocks: one inside the claim and one outside it.
 */
class BeaconClaimProtectionTest {
    /**
     * Breaks through the player's game-mode destroyBlock, where the break event fires. The result
     * says whether the block actually went.
     */
    private static boolean mayBreak(ServerPlayer player, BlockPos pos) {
        return player.gameMode.destroyBlock(pos);
    }

    @Test
    void onlyTheOwnerBreaksInsideAnActiveClaim() {
        ServerPlayer owner = TestServer.host().player();
        owner.teleportTo(5000.5, 70, 0.5);
        owner.setYRot(0);
        owner.setXRot(0);
        BlockPos beacon = BlockPos.containing(owner.getEyePosition()).offset(0, 0, 3);
        // Only the first 3x3 layer is built; the claimed assertion shows that a single layer makes
        // the beacon active here.
        for (int dx = -1; dx <= 1; dx++) for (int dz = -1; dz <= 1; dz++)
            owner.level().setBlock(beacon.offset(dx, -1, dz), Blocks.IRON_BLOCK.defaultBlockState(), Block.UPDATE_ALL);
        owner.level().setBlock(beacon, Blocks.BEACON.defaultBlockState(), Block.UPDATE_ALL);
        TestServer.run("tick 1");
        owner.setItemInHand(InteractionHand.MAIN_HAND, new ItemStack(Items.EMERALD));
        assertTrue(TestServer.run("/faro reclamar").contains("claim.claimed"));
        // The stranger gets a random UUID and is never added to the level. Breaking through its
        // game mode needs nothing more.
        ServerPlayer stranger = new ServerPlayer(TestServer.host().server(), owner.level(),
                new GameProfile(UUID.randomUUID(), "Extrano"), ClientInformation.createDefault());
        BlockPos wall = beacon.offset(4, 0, 0);
        owner.level().setBlock(wall, Blocks.STONE.defaultBlockState(), Block.UPDATE_ALL);
        // The stranger is tried before the owner: once the owner has broken the wall, the stranger
        // would only be trying air.
        assertFalse(mayBreak(stranger, wall));
        assertTrue(mayBreak(owner, wall));
        // 400 blocks east of the beacon lies outside the claim, so the same stranger's break
        // succeeds there.
        BlockPos far = beacon.offset(400, 0, 0);
        owner.level().setBlock(far, Blocks.STONE.defaultBlockState(), Block.UPDATE_ALL);
        assertTrue(mayBreak(stranger, far));
    }
}
