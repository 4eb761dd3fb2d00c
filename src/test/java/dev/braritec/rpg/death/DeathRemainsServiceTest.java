/*
 * Checks the death remains flow on the joined player: captured items go into a remains block that
 * cannot be mined and are looted back by the owner or dropped once by an explosion; a death is
 * recorded as a waypoint that the Recovery Compass selects and lists; waypoint slots grow with rank.
 */
package dev.braritec.rpg.death;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dev.braritec.rpg.TestServer;
import net.fabricmc.fabric.api.event.player.UseBlockCallback;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.entity.EntityTypeTest;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;
import org.junit.jupiter.api.Test;

/**
 * The tests use the player and overworld that TestServer.host() returns, change them directly, and
 * put back what they changed in finally blocks so that later tests start from the same state.
 */
class DeathRemainsServiceTest {
    @Test
    void capturedItemsBecomeUnbreakableRemainsThatTheOwnerLoots() {
        var player = TestServer.host().player();
        var level = TestServer.host().server().overworld();
        Vec3 old = player.position();
        // The spot lies far from the world origin, and a stone floor is placed under it so that
        // the remains have solid ground whatever terrain lies at these coordinates.
        BlockPos spot = new BlockPos(1010, 65, 1010);
        try {
            level.setBlock(spot.below(), Blocks.STONE.defaultBlockState(), Block.UPDATE_ALL);
            // Centring the player on the block makes its block position equal to spot, which is
            // where the remains block is expected to appear.
            player.setPos(1010.5, 65, 1010.5);
            player.getInventory().add(new ItemStack(Items.DIAMOND, 3));
            // The call takes the three diamonds out of the inventory into the remains, so
            // afterwards the player holds none and the block holds all three.
            DeathRemainsService.captureOrDrop(player, player.getInventory());
            assertTrue(level.getBlockState(spot).is(DeathRemainsBlocks.REMAINS));
            assertEquals(0, player.getInventory().countItem(Items.DIAMOND));
            // destroyBlock returns false: the player's mining attempt does not remove the remains
            // or give the items back.
            assertFalse(player.gameMode.destroyBlock(spot));
            // The use event is fired through the Fabric invoker with a hit on the top face at the
            // block centre, the same as a right-click on the remains, and it returns the items to
            // their owner.
            UseBlockCallback.EVENT.invoker().interact(player, level, InteractionHand.MAIN_HAND, new BlockHitResult(Vec3.atCenterOf(spot), Direction.UP, spot, false));
            assertEquals(3, player.getInventory().countItem(Items.DIAMOND));
            assertTrue(level.getBlockState(spot).isAir());
            // One tick lets the recovery chat message go out; the message carries the recovered
            // count as its argument, 3 here.
            assertTrue(TestServer.run("tick 1").contains("chat: death_remains.braritec_rpg.recovered[3]"));
        } finally {
            // Cleanup clears the inventory, removes both the remains and the floor, and moves the
            // player back to its saved position.
            player.getInventory().clearContent();
            level.setBlock(spot, Blocks.AIR.defaultBlockState(), Block.UPDATE_ALL);
            level.setBlock(spot.below(), Blocks.AIR.defaultBlockState(), Block.UPDATE_ALL);
            player.setPos(old.x, old.y, old.z);
        }
    }

    @Test
    void explosionReleasesStoredItemsOnce() {
        var player = TestServer.host().player();
        var level = TestServer.host().server().overworld();
        Vec3 old = player.position();
        // This spot is four blocks east of the first test's spot, so the two tests never work on
        // the same block.
        BlockPos spot = new BlockPos(1014, 65, 1010);
        try {
            level.setBlock(spot.below(), Blocks.STONE.defaultBlockState(), Block.UPDATE_ALL);
            player.setPos(1014.5, 65, 1010.5);
            player.getInventory().add(new ItemStack(Items.EMERALD, 4));
            DeathRemainsService.captureOrDrop(player, player.getInventory());
            // The first release over the remains returns true and drops the stored emeralds as
            // item entities.
            assertTrue(DeathRemainsService.releaseForExplosion(level, spot));
            // The query gathers every emerald item entity in the level, so the sum below counts
            // all four emeralds whether they dropped as one stack or several.
            var drops = level.getEntities(EntityTypeTest.forClass(ItemEntity.class), e -> e.getItem().is(Items.EMERALD));
            assertEquals(4, drops.stream().mapToInt(e -> e.getItem().getCount()).sum());
            // A second release at the same spot returns false, so the items cannot be dropped
            // twice.
            assertFalse(DeathRemainsService.releaseForExplosion(level, spot));
            // The dropped emeralds are discarded so that they don't count in later queries for
            // item entities.
            drops.forEach(Entity::discard);
        } finally {
            player.getInventory().clearContent();
            level.setBlock(spot, Blocks.AIR.defaultBlockState(), Block.UPDATE_ALL);
            level.setBlock(spot.below(), Blocks.AIR.defaultBlockState(), Block.UPDATE_ALL);
            player.setPos(old.x, old.y, old.z);
        }
    }

    @Test
    void deathIsRecordedAndTheRecoveryCompassListsIt() {
        var player = TestServer.host().player();
        // The player's current waypoint history is saved here, and the finally block writes it
        // back through update with a function that ignores the current value.
        var before = DeathWaypointAttachments.get(player);
        try {
            // beginDeath and then finishDeath run in the order of a death, and together they
            // record the player's block position as the first entry.
            DeathRemainsService.beginDeath(player);
            DeathRemainsService.finishDeath(player);
            assertEquals(player.blockPosition(), DeathWaypointAttachments.get(player).entries().getFirst().position());
            player.setItemInHand(InteractionHand.MAIN_HAND, new ItemStack(Items.RECOVERY_COMPASS));
            // Using the compass posts the waypoint list; after this one recorded death its header
            // is checked with the arguments 1 and 1.
            player.gameMode.useItem(player, player.level(), player.getMainHandItem(), InteractionHand.MAIN_HAND);
            assertTrue(TestServer.run("tick 1").contains("chat: death_waypoints.braritec_rpg.header[1, 1]"));
        } finally {
            DeathWaypointAttachments.update(player, ignored -> before);
            player.getInventory().clearContent();
        }
    }

    @Test
    void waypointSlotsGrowWithRankAndCycleWithinThem() {
        // Rank 24 unlocks one slot, 25 unlocks two, and 500 unlocks five.
        assertEquals(1, DeathWaypointHistory.unlockedSlots(24));
        assertEquals(2, DeathWaypointHistory.unlockedSlots(25));
        assertEquals(5, DeathWaypointHistory.unlockedSlots(500));
        var a = new DeathWaypoint("minecraft:overworld", new BlockPos(1001, 64, 1001), 1L);
        var b = new DeathWaypoint("minecraft:overworld", new BlockPos(1002, 64, 1002), 2L);
        // Both waypoints are recorded at rank 25, so two slots are open, and the later one, b,
        // becomes the selection.
        var history = DeathWaypointHistory.initial().record(a, 25).record(b, 25);
        assertEquals(b, history.selected(25).orElseThrow());
        // A cycle of −3 over the two entries moves the selection from b to a.
        assertEquals(a, history.cycle(-3, 25).selected(25).orElseThrow());
        // When a is recorded again at rank 0, the history keeps a single entry.
        assertEquals(1, history.record(a, 0).entries().size());
    }
}
