/*
 * Checks the territory joins through the vanilla methods they change, around one beacon claim of
 * the test player: fire burning a block (FireBlock.checkBurnOut), a hopper moving a stack between
 * containers or taking a loose item (HopperBlockEntity.addItem), an item entity moving
 * (Entity.move, in its tick), the beacon's effects (BeaconBlockEntity.applyEffects, in its tick after the owner picks
 * a power in the beacon menu), wire-to-wire power
 * (RedstoneWireEvaluator.getIncomingWireSignal, as a placed wire works out its power) and the raid's village check (Raid.tick): a raid
 * started by the Raid Omen that an ominous bottle drunk in the claim turns into goes on at the claimed beacon, a raid at a village
 * while a bell there is its meeting point (a point of interest the level keeps for the block), and a raid elsewhere stops.
 */
package dev.braritec.rpg.territory;

import com.mojang.authlib.GameProfile;
import dev.braritec.rpg.TestServer;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.network.Connection;
import net.minecraft.server.level.ClientInformation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.network.CommonListenerCookie;
import net.minecraft.server.network.ServerGamePacketListenerImpl;
import net.minecraft.util.RandomSource;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.entity.raid.Raid;
import net.minecraft.world.inventory.BeaconMenu;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.RedstoneWireBlock;
import net.minecraft.world.level.block.entity.HopperBlockEntity;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.FireBlock;
import net.minecraft.world.phys.Vec3;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import java.lang.reflect.Method;
import java.util.UUID;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * A single claim is shared by every test: it is built once before all of them and abandoned after.
 * Most tests work at edge, the last claimed block on the +x side, against edge.east(), the first
 * block outside; the raid tests work at a village and at the beacon.
 */
class TerritoryJoinJobTest {
    /**
     * Shared by the setup, the tests and the teardown; start, yaw and pitch hold the host player's
     * place and view so they can be restored afterwards.
     */
    private static ServerPlayer owner;
    private static ServerLevel level;
    private static BlockPos beacon;
    private static BlockPos edge;
    private static Vec3 start;
    private static float yaw, pitch;

    @BeforeAll
    static void claimBeacon() {
        owner = TestServer.host().player();
        level = owner.level();
        start = owner.position();
        yaw = owner.getYRot();
        pitch = owner.getXRot();
        owner.teleportTo(6500.5, 70, 6500.5);
        owner.setYRot(0);
        owner.setXRot(0);
        beacon = BlockPos.containing(owner.getEyePosition()).offset(0, 0, 3);
        for (int dx = -1; dx <= 1; dx++) for (int dz = -1; dz <= 1; dz++)
            level.setBlock(beacon.offset(dx, -1, dz), Blocks.IRON_BLOCK.defaultBlockState(), Block.UPDATE_ALL);
        level.setBlock(beacon, Blocks.BEACON.defaultBlockState(), Block.UPDATE_ALL);
        TestServer.run("tick 1");
        owner.setItemInHand(InteractionHand.MAIN_HAND, new ItemStack(Items.EMERALD));
        assertTrue(TestServer.run("/faro reclamar").contains("claim.claimed"));
        // positiveRadius of the claim's area size is the distance east from the beacon to edge;
        // the hopper and wire results show that edge is inside and edge.east() is outside.
        edge = beacon.offset(BeaconProtectionAreaRules.positiveRadius(BeaconClaimService.activeClaim(level, beacon).areaSize()), 0, 0);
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

    /**
     * Invokes the first declared method of the given class whose name and argument count match,
     * making it accessible first; a reflection failure becomes an IllegalStateException, and a
     * missing method throws with the name.
     */
    private static Object call(Class<?> owner, String name, Object target, Object... args) {
        for (Method method : owner.getDeclaredMethods()) {
            if (!method.getName().equals(name) || method.getParameterCount() != args.length) continue;
            try {
                method.setAccessible(true);
                return method.invoke(target, args);
            } catch (ReflectiveOperationException error) {
                throw new IllegalStateException(error);
            }
        }
        throw new IllegalArgumentException(name);
    }

    @Test
    void fireDoesNotBurnBlocksInsideAClaim() {
        // A fresh block that lava can ignite; the test only asks whether each position still holds
        // this exact block.
        Block wood = new Block(BlockBehaviour.Properties.of().ignitedByLava());
        BlockPos inside = beacon.offset(2, 0, 0), outside = edge.offset(3, 0, 0);
        try {
            for (BlockPos pos : new BlockPos[] {inside, outside}) {
                level.setBlock(pos, wood.defaultBlockState(), Block.UPDATE_ALL);
                // A chance of 1 always passes the burn roll, so the block either catches or goes.
                call(FireBlock.class, "checkBurnOut", Blocks.FIRE, level, pos, 1, RandomSource.create(7), 0);
            }
            // Inside, the block survives the roll; outside it has burned or been replaced.
            assertTrue(level.getBlockState(inside).is(wood));
            assertFalse(level.getBlockState(outside).is(wood));
        } finally {
            level.setBlock(inside, Blocks.AIR.defaultBlockState(), Block.UPDATE_ALL);
            level.setBlock(outside, Blocks.AIR.defaultBlockState(), Block.UPDATE_ALL);
        }
    }

    @Test
    void hoppersDoNotMoveItemsAcrossTheBorder() {
        // Three hoppers in a row going east: the first inside the claim, the other two outside.
        BlockPos inside = edge, outside = edge.east(), farther = edge.east(2);
        try {
            for (BlockPos pos : new BlockPos[] {inside, outside, farther}) level.setBlock(pos, Blocks.HOPPER.defaultBlockState(), Block.UPDATE_ALL);
            HopperBlockEntity in = (HopperBlockEntity) level.getBlockEntity(inside);
            HopperBlockEntity out = (HopperBlockEntity) level.getBlockEntity(outside);
            HopperBlockEntity far = (HopperBlockEntity) level.getBlockEntity(farther);
            // Between two hoppers that are both outside, the whole stack of 3 moves and nothing is
            // left over.
            assertTrue(HopperBlockEntity.addItem(far, out, new ItemStack(Items.COBBLESTONE, 3), Direction.WEST).isEmpty());
            // Across the border the whole stack of 3 comes back as the remainder, and the inside
            // hopper stays empty.
            assertEquals(3, HopperBlockEntity.addItem(out, in, new ItemStack(Items.COBBLESTONE, 3), Direction.WEST).getCount());
            assertTrue(in.isEmpty());
            // A loose stack of 2 sticks above the outside hopper is refused by the inside hopper
            // and taken by the outside one.
            ItemEntity loose = new ItemEntity(level, outside.getX() + 0.5, outside.getY() + 1, outside.getZ() + 0.5, new ItemStack(Items.STICK, 2));
            assertFalse(HopperBlockEntity.addItem(in, loose));
            assertTrue(HopperBlockEntity.addItem(out, loose));
            assertEquals(2, out.countItem(Items.STICK));
        } finally {
            for (BlockPos pos : new BlockPos[] {inside, outside, farther}) level.setBlock(pos, Blocks.AIR.defaultBlockState(), Block.UPDATE_ALL);
        }
    }

    @Test
    void aDroppedItemDoesNotDriftIntoAClaim() {
        // x + 1.5 is the centre of edge.east(), one block beyond the claim.
        ItemEntity item = new ItemEntity(level, edge.getX() + 1.5, edge.getY(), edge.getZ() + 0.5, new ItemStack(Items.STICK));
        level.addFreshEntity(item);
        try {
            item.setDeltaMovement(1.0, 0.0, 0.0);
            TestServer.run("tick 1");
            // Moving +1 lands on edge.x + 2.5, since moving away from the claim is allowed.
            assertEquals(edge.getX() + 2.5, item.getX(), 1.0E-6);
            item.setDeltaMovement(-2.0, 0.0, 0.0);
            TestServer.run("tick 1");
            // Moving -2 would end at edge.x + 0.5, the centre of edge, which is inside; the item
            // stays at 2.5 instead.
            assertEquals(edge.getX() + 2.5, item.getX(), 1.0E-6);
        } finally {
            item.discard();
        }
    }

    @Test
    void aClaimedBeaconGivesItsPowerOnlyToThoseItAuthorizes() {
        GameProfile profile = new GameProfile(UUID.randomUUID(), "Forastero31");
        ServerPlayer stranger = new ServerPlayer(TestServer.host().server(), level, profile, ClientInformation.createDefault());
        // The stranger gets a connection and is added to the level, two blocks east of the beacon,
        // so it is a real player within the beacon's reach.
        new ServerGamePacketListenerImpl(TestServer.host().server(), new Connection(), stranger, CommonListenerCookie.createInitial(profile, false));
        stranger.teleportTo(beacon.getX() + 2.5, beacon.getY(), beacon.getZ() + 0.5);
        level.addFreshEntity(stranger);
        try {
            // The owner opens the beacon's powers from its base panel, pays with an iron ingot and picks speed.
            owner.setItemInHand(InteractionHand.MAIN_HAND, ItemStack.EMPTY);
            TestServer.run("use " + beacon.getX() + " " + beacon.getY() + " " + beacon.getZ());
            TestServer.run("button 40");
            assertInstanceOf(BeaconMenu.class, owner.containerMenu);
            owner.setItemInHand(InteractionHand.MAIN_HAND, new ItemStack(Items.IRON_INGOT));
            // In the beacon menu, slot 0 is the payment slot and the hotbar follows the 27
            // main-inventory slots, so 28 + the selected slot picks up the held ingot and the next
            // click drops it into payment.
            TestServer.run("click " + (28 + owner.getInventory().getSelectedSlot()));
            TestServer.run("click 0");
            TestServer.run("beacon speed");
            // An empty payment slot after choosing speed shows the ingot was spent.
            assertFalse(owner.containerMenu.getSlot(0).hasItem());
            // 80 ticks covers one of the beacon's effect passes over nearby players, so only the
            // authorization decides who gets speed.
            TestServer.run("tick 80");
            assertTrue(owner.hasEffect(MobEffects.SPEED));
            assertFalse(stranger.hasEffect(MobEffects.SPEED));
        } finally {
            TestServer.run("close");
            owner.removeEffect(MobEffects.SPEED);
            stranger.discard();
        }
    }

    @Test
    void wirePowerStopsAtTheBorder() {
        BlockPos outside = edge.east(), source = outside.north();
        try {
            level.setBlock(source, Blocks.REDSTONE_BLOCK.defaultBlockState(), Block.UPDATE_ALL);
            for (BlockPos pos : new BlockPos[] {outside, edge.east(2), edge}) level.setBlock(pos, Blocks.REDSTONE_WIRE.defaultBlockState(), Block.UPDATE_ALL);
            assertEquals(15, level.getBlockState(outside).getValue(RedstoneWireBlock.POWER));
            assertEquals(14, level.getBlockState(edge.east(2)).getValue(RedstoneWireBlock.POWER));
            assertEquals(0, level.getBlockState(edge).getValue(RedstoneWireBlock.POWER));
        } finally {
            for (BlockPos pos : new BlockPos[] {source, outside, edge.east(2), edge}) level.setBlock(pos, Blocks.AIR.defaultBlockState(), Block.UPDATE_ALL);
        }
    }

    @Test
    void aRaidAtAVillageGoesOnUntilItsMeetingPointIsGone() {
        // The village is at 5200, far from the claim; the raid is centred 12 blocks east and 6
        // south of the bell.
        BlockPos bell = new BlockPos(5200, 70, 5200);
        Raid raid = new Raid(bell.offset(12, 0, 6));
        try {
            level.setBlock(bell, Blocks.BELL.defaultBlockState(), Block.UPDATE_ALL);
            // With the bell present the raid stays active; once the bell is gone the next tick
            // stops it.
            raid.tick(level);
            assertTrue(raid.isActive());
            level.setBlock(bell, Blocks.AIR.defaultBlockState(), Block.UPDATE_ALL);
            raid.tick(level);
            assertFalse(raid.isActive());
        } finally {
            level.setBlock(bell, Blocks.AIR.defaultBlockState(), Block.UPDATE_ALL);
        }
    }

    @Test
    void anOminousBottleDrunkInTheClaimBringsARaidThatStaysAtTheBeacon() {
        // "use" without coordinates drinks the held bottle, and the following 40 ticks cover the
        // drinking.
        owner.setItemInHand(InteractionHand.MAIN_HAND, new ItemStack(Items.OMINOUS_BOTTLE));
        Raid home = null;
        try {
            TestServer.run("use");
            String omen = TestServer.run("tick 40");
            assertTrue(omen.contains("raid.braritec_rpg.home_omen"), omen);
            assertTrue(owner.hasEffect(MobEffects.RAID_OMEN));
            assertFalse(owner.hasEffect(MobEffects.BAD_OMEN));
            // The Raid Omen runs out 600 ticks later, starting the raid at the omen's position, the beacon; its bar shows.
            String started = TestServer.run("tick 601");
            assertTrue(started.contains("packet: ClientboundBossEventPacket"), started);
            // The raid found at the beacon is centred on it and stays active 20 ticks later.
            home = level.getRaidAt(beacon);
            assertEquals(beacon, home.getCenter());
            TestServer.run("tick 20");
            assertTrue(home.isActive());
        } finally {
            // Stops the raid and removes both omens so later tests start without them.
            if (home != null) home.stop();
            owner.removeEffect(MobEffects.BAD_OMEN);
            owner.removeEffect(MobEffects.RAID_OMEN);
        }
        // A raid centred two blocks from the beacon, though still inside the claim, stops on its
        // first tick: only a raid centred on the beacon carries on.
        Raid elsewhere = new Raid(beacon.offset(2, 0, 0));
        elsewhere.tick(level);
        assertFalse(elsewhere.isActive());
    }
}
