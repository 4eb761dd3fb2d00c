/*
 * Checks what the territory mixins do around a beacon claim, through the vanilla methods they change:
 * a stranger's lava bucket fails inside the claim and the owner's pours (BucketItemMixin on
 * BucketItem.use, reached through ServerPlayerGameMode.useItem), a signal read across the claim border
 * is 0 (SignalGetterMixin on SignalGetter.getSignal), and a piston outside the border can't extend into
 * it (PistonBaseBlockMixin on PistonBaseBlock.moveBlocks, the step of an extension; it is called as the
 * piston's block event calls it, without the electric charge ElectricPistonMixin puts around the event),
 * and a stranger standing on a pressure plate inside the claim doesn't press it while the owner does, the
 * plate letting go once nobody is on it (BasePressurePlateBlockMixin on BasePressurePlateBlock.entityInside).
 */
package dev.braritec.rpg;

import com.mojang.authlib.GameProfile;
import dev.braritec.rpg.TestServer;
import dev.braritec.rpg.territory.BeaconClaimService;
import dev.braritec.rpg.territory.BeaconProtectionAreaRules;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.server.level.ClientInformation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.resources.Identifier;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.InsideBlockEffectApplier;
import net.minecraft.world.item.BucketItem;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.material.Fluids;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.PressurePlateBlock;
import net.minecraft.world.level.block.RotatedPillarBlock;
import net.minecraft.world.level.block.piston.PistonBaseBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.phys.Vec3;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import java.lang.reflect.Method;
import java.util.UUID;

import static org.junit.jupiter.api.Assertions.assertEquals;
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
        owner.teleportTo(2500.5, 70, 4500.5);
        owner.setYRot(0);
        owner.setXRot(0);
        beacon = BlockPos.containing(owner.getEyePosition()).offset(0, 0, 3);
        for (int dx = -1; dx <= 1; dx++) for (int dz = -1; dz <= 1; dz++)
            owner.level().setBlock(beacon.offset(dx, -1, dz), Blocks.IRON_BLOCK.defaultBlockState(), Block.UPDATE_ALL);
        owner.level().setBlock(beacon, Blocks.BEACON.defaultBlockState(), Block.UPDATE_ALL);
        TestServer.run("tick 1");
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
        var level = owner.level();
        BlockPos plate = beacon.offset(3, 0, 0);
        InsideBlockEffectApplier effects = new InsideBlockEffectApplier() { };
        try {
            level.setBlock(plate, Blocks.STONE_PRESSURE_PLATE.defaultBlockState(), Block.UPDATE_ALL);
            // Both stand on the plate: the stranger's step is refused, the owner's presses it.
            owner.setPos(plate.getX() + 0.5, plate.getY(), plate.getZ() + 0.5);
            stranger.setPos(plate.getX() + 0.5, plate.getY(), plate.getZ() + 0.5);
            level.getBlockState(plate).entityInside(level, plate, stranger, effects, true);
            assertFalse(level.getBlockState(plate).getValue(PressurePlateBlock.POWERED));
            level.getBlockState(plate).entityInside(level, plate, owner, effects, true);
            assertTrue(level.getBlockState(plate).getValue(PressurePlateBlock.POWERED));
            owner.setPos(2500.5, 70, 4500.5);
            // The level's own ticks run the plate's scheduled one; server ticks would also judge the
            // owner's claim for a journey advancement, which later tests expect ungranted.
            for (int i = 0; i < 20; i++) level.tick(() -> true);
            assertFalse(level.getBlockState(plate).getValue(PressurePlateBlock.POWERED));
        } finally {
            level.setBlock(plate, Blocks.AIR.defaultBlockState(), Block.UPDATE_ALL);
            owner.setPos(2500.5, 70, 4500.5);
        }
    }

    /** The player stands on a stone block, looks straight down and uses a lava bucket, as the game does on a right click. */
    private static InteractionResult pour(ServerPlayer player, BlockPos floor) {
        owner.level().setBlock(floor, Blocks.STONE.defaultBlockState(), Block.UPDATE_ALL);
        player.setPos(floor.getX() + 0.5, floor.getY() + 1, floor.getZ() + 0.5);
        player.setXRot(90);
        ItemStack lava = new ItemStack(new BucketItem(Fluids.LAVA, new Item.Properties()));
        player.setItemInHand(InteractionHand.MAIN_HAND, lava);
        return player.gameMode.useItem(player, player.level(), lava, InteractionHand.MAIN_HAND);
    }

    @Test
    void bucketsRefusedForStrangersInsideClaim() {
        var level = owner.level();
        BlockPos floor = beacon.offset(3, -1, 0);
        try {
            assertEquals(InteractionResult.FAIL, pour(stranger, floor));
            assertTrue(level.getBlockState(floor.above()).isAir());
            assertEquals(InteractionResult.SUCCESS, pour(owner, floor));
            assertTrue(level.getBlockState(floor.above()).is(Blocks.LAVA));
        } finally {
            level.setBlock(floor.above(), Blocks.AIR.defaultBlockState(), Block.UPDATE_ALL);
            level.setBlock(floor, Blocks.AIR.defaultBlockState(), Block.UPDATE_ALL);
            owner.setItemInHand(InteractionHand.MAIN_HAND, new ItemStack(Items.EMERALD));
            owner.setPos(2500.5, 70, 4500.5);
            owner.setXRot(0);
        }
    }

    @Test
    void redstoneSignalStopsAtClaimBorder() {
        var level = owner.level();
        int r = BeaconProtectionAreaRules.positiveRadius(BeaconClaimService.activeClaim(level, beacon).areaSize());
        BlockPos edge = beacon.offset(r, 0, 0);
        Block conductor = BuiltInRegistries.BLOCK.getValue(Identifier.fromNamespaceAndPath("braritec_rpg", "insulated_conductor"));
        level.setBlock(edge, conductor.defaultBlockState().setValue(RotatedPillarBlock.AXIS, Direction.Axis.X).setValue(BlockStateProperties.POWER, 15), Block.UPDATE_ALL);
        try {
            assertEquals(15, level.getSignal(edge, Direction.EAST));
            assertEquals(0, level.getSignal(edge, Direction.WEST));
        } finally {
            level.setBlock(edge, Blocks.AIR.defaultBlockState(), Block.UPDATE_ALL);
        }
    }

    /** The piston at the position extends west, as its block event does (PistonBaseBlock.moveBlocks). */
    private static boolean extend(BlockPos piston) {
        try {
            Method move = PistonBaseBlock.class.getDeclaredMethod("moveBlocks", Level.class, BlockPos.class, Direction.class, boolean.class);
            move.setAccessible(true);
            return (boolean) move.invoke(Blocks.PISTON, owner.level(), piston, Direction.WEST, true);
        } catch (ReflectiveOperationException error) {
            throw new IllegalStateException(error);
        }
    }

    @Test
    void pistonCannotPushAcrossClaimBorder() {
        var level = owner.level();
        int r = BeaconProtectionAreaRules.positiveRadius(BeaconClaimService.activeClaim(level, beacon).areaSize());
        BlockPos outside = beacon.offset(r + 1, 0, 0);
        BlockPos inside = beacon.offset(r - 3, 0, 0);
        BlockState piston = Blocks.PISTON.defaultBlockState().setValue(PistonBaseBlock.FACING, Direction.WEST);
        try {
            level.setBlock(outside, piston, Block.UPDATE_ALL);
            level.setBlock(inside, piston, Block.UPDATE_ALL);
            assertFalse(extend(outside));
            assertTrue(level.getBlockState(outside.west()).isAir());
            assertTrue(extend(inside));
            assertTrue(level.getBlockState(inside.west()).is(Blocks.MOVING_PISTON));
        } finally {
            for (BlockPos pos : new BlockPos[] {outside, outside.west(), inside, inside.west()})
                level.setBlock(pos, Blocks.AIR.defaultBlockState(), Block.UPDATE_ALL);
        }
    }
}
