/*
 * Checks the /faro beacon-claim commands through the running server: claiming and renewing with a
 * held material, the refusals before a claim exists, owner-only permission and code rules, and
 * abandoning a claim.
 */
package dev.braritec.rpg.territory;

import dev.braritec.rpg.TestServer;
import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * Each test builds its own beacon at its own x (4000 to 4400, 100 blocks apart) and reads the text
 * that TestServer.run returns, matching translation keys together with their bracketed arguments.
 */
class BeaconClaimCommandsTest {
    /**
     * Puts the host player at x + 0.5, y 70, z 0.5, looking straight along +z, and builds a beacon
     * three blocks ahead at eye height on a four-layer iron pyramid. The material slot is left
     * empty so that each test sets its own payment.
     */
    private static ServerPlayer lookAtNewBeacon(double x, boolean beam) {
        ServerPlayer player = TestServer.host().player();
        player.teleportTo(x + 0.5, 70, 0.5);
        player.setYRot(0);
        player.setXRot(0);
        // Yaw 0 and pitch 0 face +z, so offsetting the eye block by 3 in z puts the beacon in the
        // player's line of sight, which is where the claim command looks.
        BlockPos beacon = BlockPos.containing(player.getEyePosition()).offset(0, 0, 3);
        // Layer l lies l blocks below the beacon and spans -l..l in x and z, so the layers going
        // down are 3x3, 5x5, 7x7 and 9x9 (164 blocks).
        for (int l = 1; l <= 4; l++) for (int dx = -l; dx <= l; dx++) for (int dz = -l; dz <= l; dz++)
            player.level().setBlock(beacon.offset(dx, -l, dz), Blocks.IRON_BLOCK.defaultBlockState(), Block.UPDATE_ALL);
        player.level().setBlock(beacon, Blocks.BEACON.defaultBlockState(), Block.UPDATE_ALL);
        // A roof over the beacon keeps its tick from raising the beam.
        if (!beam) player.level().setBlock(beacon.above(), Blocks.STONE.defaultBlockState(), Block.UPDATE_ALL);
        // One tick lets the beacon run its own tick before the claim command checks whether it is
        // active.
        TestServer.run("tick 1");
        // Runs after the build, so only the stack a test puts in the hand afterwards counts as
        // payment.
        player.setItemInHand(InteractionHand.MAIN_HAND, ItemStack.EMPTY);
        return player;
    }

    @Test
    void claimWithEmeraldCreatesTwelveHourClaimAndSpendsOne() {
        // Three emeralds buy a 12 h claim for one emerald, which leaves 2 in the hand.
        ServerPlayer player = lookAtNewBeacon(4000, true);
        player.setItemInHand(InteractionHand.MAIN_HAND, new ItemStack(Items.EMERALD, 3));
        assertTrue(TestServer.run("/faro reclamar").contains("progress.braritec_rpg.claim.claimed[12 h]"));
        assertEquals(2, player.getMainHandItem().getCount());
        // Right after claiming, the authorized list begins with the arguments 0 and 32.
        assertTrue(TestServer.run("/faro autorizados").contains("claim.authorized_list[0, 32,"));
    }

    @Test
    void claimRefusedWithoutActiveBeaconOrMaterialOrWhenAlreadyClaimed() {
        // With beam false the stone roof keeps the beacon inactive, so the command refuses with
        // look_active even though emeralds are held.
        ServerPlayer player = lookAtNewBeacon(4100, false);
        player.setItemInHand(InteractionHand.MAIN_HAND, new ItemStack(Items.EMERALD, 3));
        assertTrue(TestServer.run("/faro reclamar").contains("claim.look_active"));
        // The new beacon empties the hand, so the first refusal is for holding nothing and the
        // next one is for dirt.
        player = lookAtNewBeacon(4200, true);
        assertTrue(TestServer.run("/faro reclamar").contains("claim.material_required"));
        player.setItemInHand(InteractionHand.MAIN_HAND, new ItemStack(Items.DIRT, 3));
        assertTrue(TestServer.run("/faro reclamar").contains("claim.material_required"));
        player.setItemInHand(InteractionHand.MAIN_HAND, new ItemStack(Items.IRON_INGOT, 3));
        assertTrue(TestServer.run("/faro reclamar").contains("claimed[15 min]"));
        // A second claim on the same beacon is rejected. The count of 2 shows that the refusal
        // spent nothing: 3 iron minus the one paid for the first claim.
        assertTrue(TestServer.run("/faro reclamar").contains("claim.rejected[progress.braritec_rpg.claim.action.claim"));
        assertEquals(2, player.getMainHandItem().getCount());
    }

    @Test
    void maintainRenewsWithHeldMaterial() {
        ServerPlayer player = lookAtNewBeacon(4300, true);
        // The two gold ingots pay for the claim and then for the renewal, one each, so the hand
        // ends at 0.
        player.setItemInHand(InteractionHand.MAIN_HAND, new ItemStack(Items.GOLD_INGOT, 2));
        TestServer.run("/faro reclamar");
        assertTrue(TestServer.run("/faro mantener").contains("claim.maintained[2 h]"));
        assertEquals(0, player.getMainHandItem().getCount());
    }

    @Test
    void ownerRulesCodesAndAbandon() {
        ServerPlayer player = lookAtNewBeacon(4400, true);
        // A single emerald is enough; the later commands run on the claim alone. Setting a code
        // needs a module, using one fails while no code is set, and after abandoning, the
        // authorized list finds no claim.
        player.setItemInHand(InteractionHand.MAIN_HAND, new ItemStack(Items.EMERALD));
        TestServer.run("/faro reclamar");
        assertTrue(TestServer.run("/faro autorizar Tester").contains("status.owner_implicit"));
        assertTrue(TestServer.run("/faro codigo establecer 1234").contains("status.module_required"));
        assertTrue(TestServer.run("/faro codigo usar 1111").contains("status.code_not_active"));
        assertTrue(TestServer.run("/faro abandonar confirmar").contains("claim.abandoned"));
        assertTrue(TestServer.run("/faro autorizados").contains("status.not_found"));
    }
}
