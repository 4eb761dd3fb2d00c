/*
 * Checks a complete archive (table on a level-four beacon in the player's claim, inside an obsidian
 * ring): the tuning fork is bound to the table, a bound fork links a golem inside the ring once,
 * using the table and a refresh request each send a snapshot marked linked, and a second request in
 * the same tick is ignored.
 */
package dev.braritec.rpg.archive;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dev.braritec.rpg.TestServer;
import dev.braritec.rpg.territory.BeaconClaimState;
import java.util.ArrayList;
import java.util.List;
import net.fabricmc.fabric.api.event.player.UseBlockCallback;
import net.fabricmc.fabric.api.networking.v1.ServerPlayNetworking;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.component.DataComponents;
import net.minecraft.network.protocol.game.ServerboundInteractPacket;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.EntitySpawnReason;
import net.minecraft.world.entity.EntityTypes;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;
import org.junit.jupiter.api.Test;

class ResonanceArchiveFlowTest {
    /**
     * Takes the packets recorded as sent to the player and returns the last archive snapshot among
     * them; orElseThrow fails the test if none was sent.
     */
    private static ArchiveSnapshotPayload lastSnapshot() {
        var sent = ServerPlayNetworking.sent(TestServer.host().player());
        return (ArchiveSnapshotPayload) sent.stream().filter(p -> p instanceof ArchiveSnapshotPayload).reduce((a, b) -> b).orElseThrow();
    }

    @Test
    void forkBindsGolemLinksAndSnapshotsFollow() {
        var player = TestServer.host().player();
        var server = TestServer.host().server();
        var level = server.overworld();
        // The table sits directly on the beacon, one block up at y 67.
        BlockPos beacon = new BlockPos(1040, 66, 3120), table = beacon.above();
        List<BlockPos> placed = new ArrayList<>();
        Vec3 start = player.position();
        var golem = EntityTypes.COPPER_GOLEM.create(level, EntitySpawnReason.SPAWN_ITEM_USE);
        ItemStack fork = new ItemStack(ResonanceArchiveContent.COPPER_TUNING_FORK);
        try {
            // Layer n lies n blocks under the beacon and is a (2n+1) by (2n+1) square, so the four
            // layers hold 9 + 25 + 49 + 81 = 164 iron blocks.
            for (int layer = 1; layer <= 4; layer++)
                for (int x = -layer; x <= layer; x++) for (int z = -layer; z <= layer; z++) placed.add(beacon.offset(x, -layer, z));
            placed.forEach(pos -> level.setBlock(pos, Blocks.IRON_BLOCK.defaultBlockState(), Block.UPDATE_ALL));
            // The ring runs at table height along the outline four blocks out, a 9 by 9 square of
            // 32 blocks, with crying obsidian at the four corners.
            for (int x = -4; x <= 4; x++) for (int z = -4; z <= 4; z++)
                if (Math.abs(x) == 4 || Math.abs(z) == 4) {
                    BlockPos pos = table.offset(x, 0, z);
                    level.setBlock(pos, (Math.abs(x) == 4 && Math.abs(z) == 4 ? Blocks.CRYING_OBSIDIAN : Blocks.OBSIDIAN).defaultBlockState(), Block.UPDATE_ALL);
                    placed.add(pos);
                }
            level.setBlock(beacon, Blocks.BEACON.defaultBlockState(), Block.UPDATE_ALL);
            TestServer.run("tick 1");
            level.setBlock(table, ResonanceArchiveContent.ARCHIVE_TABLE.defaultBlockState(), Block.UPDATE_ALL);
            // The claim is made for the player on this beacon with a span of 3,600,000 ms (one
            // hour), and must succeed.
            assertTrue(BeaconClaimState.get(server).create("minecraft:overworld", beacon, player.getUUID(), System.currentTimeMillis(), 3_600_000L).succeeded());
            // The player stands two blocks south of the table, inside the ring.
            player.teleportTo(table.getX() + 0.5, table.getY(), table.getZ() + 2.5);
            var hit = new BlockHitResult(Vec3.atCenterOf(table), Direction.UP, table, false);
            player.setItemInHand(InteractionHand.MAIN_HAND, fork);
            // Using the table with the fork in hand binds it, which the action bar reports and
            // which leaves custom data on the fork.
            UseBlockCallback.EVENT.invoker().interact(player, level, InteractionHand.MAIN_HAND, hit);
            assertTrue(TestServer.run("tick 1").contains("actionbar: archive.braritec_rpg.fork.bound"));
            assertTrue(fork.has(DataComponents.CUSTOM_DATA));
            // The golem stands two blocks east of the table, inside the ring, which lies four
            // blocks out.
            golem.setPos(table.getX() + 2.5, table.getY(), table.getZ() + 0.5);
            level.addFreshEntity(golem);
            var use = ServerboundInteractPacket.createInteractionPacket(golem, false, InteractionHand.MAIN_HAND, golem.position());
            player.connection.handleInteract(use);
            // The same interaction is sent twice: the first links the golem, reported with 1 and
            // 8, and the second is answered with already_linked.
            player.connection.handleInteract(use);
            String linked = TestServer.run("tick 1");
            assertTrue(linked.contains("archive.braritec_rpg.golem.linked[1, 8]"), linked);
            assertTrue(linked.contains("archive.braritec_rpg.golem.already_linked"), linked);
            // With the hand empty, using the table opens it and sends a snapshot, which must count
            // the one linked golem.
            player.getInventory().clearContent();
            UseBlockCallback.EVENT.invoker().interact(player, level, InteractionHand.MAIN_HAND, hit);
            assertEquals(1, lastSnapshot().linkedGolems());
            TestServer.run("tick 0");
            var receiver = ServerPlayNetworking.getReceiver(ArchiveRequestPayload.TYPE);
            // The context's response sender does nothing, so only packets sent through the player
            // are recorded.
            var context = new ServerPlayNetworking.Context(server, player, payload -> { });
            receiver.receive(new ArchiveRequestPayload(table, 0L, ArchiveAction.REFRESH, 0), context);
            // Two refresh requests arrive before the tick; splitting the output on the payload
            // line with limit -1 counts its occurrences, which must be exactly one.
            receiver.receive(new ArchiveRequestPayload(table, 0L, ArchiveAction.REFRESH, 0), context);
            String refreshed = TestServer.run("tick 1");
            assertEquals(1, refreshed.split("payload: braritec_rpg:archive_snapshot_v2", -1).length - 1, refreshed);
            assertFalse(lastSnapshot().transfersEnabled());
        } finally {
            BeaconClaimState.get(server).abandon(player.getUUID(), "minecraft:overworld", beacon);
            // Beacon and table join the placed list so one pass turns every placed block back to
            // air after the claim is given up.
            placed.add(beacon);
            placed.add(table);
            placed.forEach(pos -> level.setBlock(pos, Blocks.AIR.defaultBlockState(), Block.UPDATE_ALL));
            golem.discard();
            player.getInventory().clearContent();
            player.teleportTo(start.x, start.y, start.z);
            TestServer.run("tick 0");
        }
    }
}
