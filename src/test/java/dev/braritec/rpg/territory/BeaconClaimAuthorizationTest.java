/*
 * Checks authorizing players on a beacon claim: an authorized player may build inside it and is
 * listed, and removing them one by one or all at once takes that right away again; looking away
 * from a beacon refuses the permission and code commands.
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

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

class BeaconClaimAuthorizationTest {
    /**
     * Teleports the player to the centre of a block and sets yaw and pitch to 0, so the player
     * looks straight along +z. The beacon goes three blocks ahead at eye height, on a pyramid of
     * four iron layers of 9, 25, 49 and 81 blocks. After one tick the claim command runs with an
     * emerald in the main hand, and the beacon position is returned.
     */
    private static BlockPos lookAtClaimedBeacon(ServerPlayer player, double x, double z) {
        player.teleportTo(x + 0.5, 70, z + 0.5);
        player.setYRot(0);
        player.setXRot(0);
        // With feet at y 70, the eyes fall in block y 71, so the beacon sits three blocks along +z
        // at that height.
        BlockPos beacon = BlockPos.containing(player.getEyePosition()).offset(0, 0, 3);
        for (int l = 1; l <= 4; l++) for (int dx = -l; dx <= l; dx++) for (int dz = -l; dz <= l; dz++)
            player.level().setBlock(beacon.offset(dx, -l, dz), Blocks.IRON_BLOCK.defaultBlockState(), Block.UPDATE_ALL);
        player.level().setBlock(beacon, Blocks.BEACON.defaultBlockState(), Block.UPDATE_ALL);
        TestServer.run("tick 1");
        player.setItemInHand(InteractionHand.MAIN_HAND, new ItemStack(Items.EMERALD));
        TestServer.run("/faro reclamar");
        return beacon;
    }

    @Test
    void authorizedFriendBuildsUntilRemovedSinglyOrAll() {
        ServerPlayer owner = TestServer.host().player();
        ServerPlayer friend = new ServerPlayer(TestServer.host().server(), owner.level(),
                new GameProfile(UUID.randomUUID(), "Vecina"), ClientInformation.createDefault());
        BlockPos beacon = lookAtClaimedBeacon(owner, 1750, 3640);
        // The build check uses a point three blocks east and three blocks south of the beacon,
        // inside the claim.
        BlockPos inside = beacon.offset(3, 0, 3);
        try {
            assertFalse(BeaconClaimService.allowsBuild(friend, inside));
            // authorize returns 1 here, and the list below then shows 1 as its first argument.
            assertEquals(1, BeaconClaimService.authorize(owner, friend));
            assertTrue(BeaconClaimService.allowsBuild(friend, inside));
            // Only the start of the list message is matched, with 1 authorized and 32 as the
            // second argument as it stands.
            assertTrue(TestServer.run("/faro autorizados").contains("claim.authorized_list[1, 32,"));
            assertEquals(1, BeaconClaimService.deauthorize(owner, friend));
            assertFalse(BeaconClaimService.allowsBuild(friend, inside));
            BeaconClaimService.authorize(owner, friend);
            // Everyone is removed at once through the command, after the single removal above.
            assertTrue(TestServer.run("/faro desautorizar todos").contains("claim.deauthorized_all"));
            assertFalse(BeaconClaimService.allowsBuild(friend, inside));
            assertTrue(TestServer.run("/faro autorizados").contains("claim.authorized_list[0, 32,"));
        } finally {
            // The claim is abandoned and the inventory cleared in finally, so no claim and no
            // emerald are left even if an assertion fails.
            TestServer.run("/faro abandonar confirmar");
            owner.getInventory().clearContent();
        }
        // A pitch of -90 looks straight up, away from the beacon, so both commands answer with the
        // look-at-a-beacon messages. The pitch is reset afterwards.
        owner.setXRot(-90);
        assertTrue(TestServer.run("/faro desautorizar todos").contains("claim.look_permissions"));
        assertTrue(TestServer.run("/faro codigo desactivar").contains("claim.look_code"));
        owner.setXRot(0);
    }
}
