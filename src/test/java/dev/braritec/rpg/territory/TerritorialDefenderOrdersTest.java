/*
 * Checks ordering territorial defenders through the sneak-use hook the start registers: outside a
 * claim a golem answers "no claim", in the owner's claim a stick cycles its order only with a
 * command baton, and a stranger's stick leaves the order where it was.
 */
package dev.braritec.rpg.territory;

import com.mojang.authlib.GameProfile;
import dev.braritec.rpg.TestServer;
import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.Connection;
import net.minecraft.network.protocol.game.ServerboundInteractPacket;
import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ClientInformation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.network.CommonListenerCookie;
import net.minecraft.server.network.ServerGamePacketListenerImpl;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntitySpawnReason;
import net.minecraft.world.entity.EntityTypes;
import net.minecraft.world.entity.animal.golem.IronGolem;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import org.junit.jupiter.api.Test;

import java.util.UUID;

import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * The owner builds a four-layer beacon and two golems are spawned: one 100 blocks north of the
 * player, outside any claim, and one inside the claim. The orders are then checked before
 * claiming, after claiming, with and without a baton, and after a stranger's try.
 */
class TerritorialDefenderOrdersTest {
    /**
     * Sends a real interact packet through the player's connection, with the secondary-action flag
     * set to true, so the server's interaction path and its sneak-use hook run as they would for a
     * client. A tick of 0 then returns the chat and action-bar text produced.
     */
    private static String use(ServerPlayer p, Entity target) {
        p.connection.handleInteract(ServerboundInteractPacket.createInteractionPacket(target, true, InteractionHand.MAIN_HAND, target.position()));
        return TestServer.run("tick 0");
    }

    @Test
    void stickCyclesTheOrderOnlyForTheOwnerHoldingABaton() {
        ServerPlayer owner = TestServer.host().player();
        ServerLevel level = owner.level();
        owner.teleportTo(1780.5, 70, 3640.5);
        owner.setYRot(0);
        owner.setXRot(0);
        // The beacon goes three blocks straight ahead at eye level, on the same four-layer pyramid
        // as the claim command tests.
        BlockPos beacon = BlockPos.containing(owner.getEyePosition()).offset(0, 0, 3);
        for (int l = 1; l <= 4; l++) for (int dx = -l; dx <= l; dx++) for (int dz = -l; dz <= l; dz++)
            level.setBlock(beacon.offset(dx, -l, dz), Blocks.IRON_BLOCK.defaultBlockState(), Block.UPDATE_ALL);
        level.setBlock(beacon, Blocks.BEACON.defaultBlockState(), Block.UPDATE_ALL);
        TestServer.run("tick 1");
        // z 3540 is 100 blocks behind the player, away from the beacon at about z 3643, while the
        // second golem stands two blocks east and south of the beacon.
        IronGolem outside = EntityTypes.IRON_GOLEM.spawn(level, new BlockPos(1780, 70, 3540), EntitySpawnReason.MOB_SUMMONED);
        IronGolem golem = EntityTypes.IRON_GOLEM.spawn(level, beacon.offset(2, 0, 2), EntitySpawnReason.MOB_SUMMONED);
        // Sneaking is needed because the hook only answers sneak-use; it stays on for all the
        // owner's uses until finally.
        TestServer.sneak(owner, true);
        try {
            owner.setItemInHand(InteractionHand.MAIN_HAND, new ItemStack(Items.STICK));
            // No claim exists yet, so even the golem outside gets the no_claim reply.
            assertTrue(use(owner, outside).contains("chat: territorial_defender.braritec_rpg.no_claim"));
            owner.setItemInHand(InteractionHand.MAIN_HAND, new ItemStack(Items.EMERALD));
            TestServer.run("/faro reclamar");
            owner.setItemInHand(InteractionHand.MAIN_HAND, new ItemStack(Items.STICK));
            // A stick alone is refused with need_baton, and the order does not change.
            assertTrue(use(owner, golem).contains("actionbar: command.braritec_rpg.need_baton"));
            // With the baton in the off hand and the stick in the main hand, the order advances to
            // patrol_post.
            owner.setItemInHand(InteractionHand.OFF_HAND, new ItemStack(BuiltInRegistries.ITEM.getValue(
                    Identifier.fromNamespaceAndPath("braritec_rpg", "netherite_command_baton"))));
            assertTrue(use(owner, golem).contains("order_changed[territorial_defender.braritec_rpg.order.patrol_post]"));
            GameProfile profile = new GameProfile(UUID.randomUUID(), "Ajeno");
            ServerPlayer stranger = new ServerPlayer(TestServer.host().server(), level, profile, ClientInformation.createDefault());
            // use() goes through player.connection, so the stranger needs a listener; building one
            // attaches it to the player.
            new ServerGamePacketListenerImpl(TestServer.host().server(), new Connection(), stranger, CommonListenerCookie.createInitial(profile, false));
            stranger.setItemInHand(InteractionHand.MAIN_HAND, new ItemStack(Items.STICK));
            TestServer.sneak(stranger, true);
            // The stranger's answer is not read. The owner's next use landing on retreat_home, the
            // step after patrol_post, shows that the stranger's use did not advance the order.
            use(stranger, golem);
            assertTrue(use(owner, golem).contains("order_changed[territorial_defender.braritec_rpg.order.retreat_home]"));
        } finally {
            TestServer.sneak(owner, false);
            outside.discard();
            golem.discard();
            // The emerald goes back into the hand before abandoning, and the inventory is cleared
            // afterwards.
            owner.setItemInHand(InteractionHand.MAIN_HAND, new ItemStack(Items.EMERALD));
            TestServer.run("/faro abandonar confirmar");
            owner.getInventory().clearContent();
            TestServer.run("tick 0");
        }
    }
}
