/*
 * Checks the beacon-claim rules the territory mixins ask (pressure plates: BeaconClaimService.allowsControl,
 * buckets: FluidProtectionService.allowsManualBucket, redstone: RedstoneProtectionService.allowsSignal,
 * pistons: PistonProtectionService.allows): strangers are refused inside a claim, the owner is not, and
 * signals and piston pushes stop at the claim border.
 */
package dev.braritec.rpg;

import com.mojang.authlib.GameProfile;
import dev.braritec.rpg.TestServer;
import dev.braritec.rpg.territory.BeaconClaimService;
import dev.braritec.rpg.territory.BeaconProtectionAreaRules;
import dev.braritec.rpg.territory.FluidProtectionService;
import dev.braritec.rpg.territory.PistonProtectionService;
import dev.braritec.rpg.territory.RedstoneProtectionService;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.Holder;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.server.level.ClientInformation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.tags.BlockTags;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.item.BucketItem;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.material.Fluids;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.entity.BeaconBlockEntity;
import net.minecraft.world.level.block.piston.PistonBaseBlock;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import java.util.UUID;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

class BeaconTerritoryJobTest {
    private static ServerPlayer owner;
    private static ServerPlayer stranger;
    private static BlockPos beacon;
    private static Vec3 start;
    private static float yaw, pitch;

    @BeforeAll
    static void claimBeacon() {
        owner = TestServer.host().player();
        start = owner.position();
        yaw = owner.getYRot();
        pitch = owner.getXRot();
        ((Holder.Reference<Block>) BuiltInRegistries.BLOCK.wrapAsHolder(Blocks.IRON_BLOCK)).bindTag(BlockTags.BEACON_BASE_BLOCKS);
        owner.teleportTo(2500.5, 70, 4500.5);
        owner.setYRot(0);
        owner.setXRot(0);
        beacon = BlockPos.containing(owner.getEyePosition()).offset(0, 0, 3);
        for (int dx = -1; dx <= 1; dx++) for (int dz = -1; dz <= 1; dz++)
            owner.level().setBlock(beacon.offset(dx, -1, dz), Blocks.IRON_BLOCK.defaultBlockState(), 3);
        owner.level().setBlock(beacon, Blocks.BEACON.defaultBlockState(), 3);
        ((BeaconBlockEntity) owner.level().getBlockEntity(beacon)).getBeamSections().add(new Object());
        owner.setItemInHand(InteractionHand.MAIN_HAND, new ItemStack(Items.EMERALD));
        assertTrue(TestServer.run("/faro reclamar").contains("claim.claimed"));
        stranger = new ServerPlayer(TestServer.host().server(), owner.level(), new GameProfile(UUID.randomUUID(), "Forastero24"), ClientInformation.createDefault());
    }

    @AfterAll
    static void abandon() {
        String abandoned = TestServer.run("/faro abandonar confirmar");
        owner.getInventory().clearContent();
        owner.teleportTo(start.x, start.y, start.z);
        owner.setYRot(yaw);
        owner.setXRot(pitch);
        TestServer.run("tick 0");
        assertTrue(abandoned.contains("claim.abandoned"), abandoned);
    }

    @Test
    void pressurePlateControlOnlyForOwnerInsideClaim() {
        BlockPos plate = beacon.offset(3, 0, 0);
        assertFalse(BeaconClaimService.allowsControl(stranger, plate));
        assertTrue(BeaconClaimService.allowsControl(owner, plate));
        assertTrue(BeaconClaimService.allowsControl(stranger, beacon.offset(150, 0, 0)));
    }

    private static ItemStack lava() {
        return new ItemStack(new BucketItem(Fluids.LAVA, new Item.Properties()));
    }

    @Test
    void bucketsRefusedForStrangersInsideClaim() {
        BlockPos floor = beacon.offset(3, -1, 0);
        BlockHitResult hit = new BlockHitResult(Vec3.atCenterOf(floor), Direction.UP, floor, false);
        assertFalse(FluidProtectionService.allowsManualBucket(stranger, lava(), hit));
        assertTrue(FluidProtectionService.allowsManualBucket(owner, lava(), hit));
        assertTrue(FluidProtectionService.allowsManualBucket(stranger, new ItemStack(Items.COBBLESTONE), hit));
        BlockPos far = beacon.offset(150, -1, 0);
        assertTrue(FluidProtectionService.allowsManualBucket(stranger, lava(), new BlockHitResult(Vec3.atCenterOf(far), Direction.UP, far, false)));
    }

    @Test
    void redstoneSignalStopsAtClaimBorder() {
        int r = BeaconProtectionAreaRules.positiveRadius(BeaconClaimService.activeClaim(owner.level(), beacon).areaSize());
        BlockPos edge = beacon.offset(r, 0, 0);
        assertTrue(RedstoneProtectionService.allowsSignal(owner.level(), edge.west(), Direction.WEST));
        assertFalse(RedstoneProtectionService.allowsSignal(owner.level(), edge, Direction.WEST));
        assertFalse(RedstoneProtectionService.allowsSignal(owner.level(), edge.east(), Direction.EAST));
        assertTrue(RedstoneProtectionService.allowsSignal(owner.level(), edge.east(), Direction.WEST));
    }

    @Test
    void pistonCannotPushAcrossClaimBorder() {
        var level = owner.level();
        int r = BeaconProtectionAreaRules.positiveRadius(BeaconClaimService.activeClaim(level, beacon).areaSize());
        BlockPos outside = beacon.offset(r + 1, 0, 0);
        BlockPos inside = beacon.offset(r - 3, 0, 0);
        try {
            level.setBlock(outside, Blocks.PISTON.defaultBlockState().setValue(PistonBaseBlock.FACING, Direction.WEST), 3);
            level.setBlock(inside, Blocks.PISTON.defaultBlockState().setValue(PistonBaseBlock.FACING, Direction.WEST), 3);
            assertFalse(PistonProtectionService.allows(level, outside, Direction.WEST, true));
            assertTrue(PistonProtectionService.allows(level, inside, Direction.WEST, true));
        } finally {
            level.setBlock(outside, Blocks.AIR.defaultBlockState(), 3);
            level.setBlock(inside, Blocks.AIR.defaultBlockState(), 3);
        }
    }
}
