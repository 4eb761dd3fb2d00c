/*
 * Checks that a player's death (an operator's /kill: ServerPlayer.die) puts the inventory into a remains
 * block through DeathRemainsService.captureOrDrop instead of dropping it, and that the owner loots it back.
 */
package dev.braritec.rpg.death;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.mojang.authlib.GameProfile;
import dev.braritec.rpg.TestServer;
import java.util.UUID;
import net.fabricmc.fabric.api.event.player.UseBlockCallback;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ClientInformation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.entity.EntityTypeTest;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;
import org.junit.jupiter.api.Test;

class DeathRemainsOnDeathTest {
    @Test
    void aDyingPlayersItemsGoIntoRemains() {
        var level = TestServer.host().server().overworld();
        BlockPos spot = new BlockPos(1030, 65, 1010);
        // A fresh player with a random id dies here instead of the shared host player, so the
        // host's inventory and state stay untouched.
        ServerPlayer player = new ServerPlayer(TestServer.host().server(), level, new GameProfile(UUID.randomUUID(), "Caido26"), ClientInformation.createDefault());
        // Operator status lets this player run /kill on itself; the finally block takes it away
        // again.
        TestServer.host().server().getPlayerList().op(player.nameAndId());
        try {
            // Puts stone under the death spot so the player stands on the ground there.
            level.setBlock(spot.below(), Blocks.STONE.defaultBlockState(), Block.UPDATE_ALL);
            // The position is the center of spot, so the remains block is expected at spot itself.
            player.setPos(1030.5, 65, 1010.5);
            level.addFreshEntity(player);
            player.getInventory().add(new ItemStack(Items.DIAMOND, 5));
            // The command runs with the player's own source, so /kill kills this player.
            TestServer.host().server().getCommands().performPrefixedCommand(player.createCommandSourceStack(), "/kill");
            assertTrue(player.isDeadOrDying());
            assertTrue(level.getBlockState(spot).is(DeathRemainsBlocks.REMAINS));
            assertEquals(0, player.getInventory().countItem(Items.DIAMOND));
            // No diamond item entity may exist, which shows the inventory went into the remains
            // rather than being dropped.
            assertTrue(level.getEntities(EntityTypeTest.forClass(ItemEntity.class), e -> e.getItem().is(Items.DIAMOND)).isEmpty());
            // Fires the Fabric use-block event as this player against the top of the remains,
            // which is how the owner loots it.
            UseBlockCallback.EVENT.invoker().interact(player, level, InteractionHand.MAIN_HAND, new BlockHitResult(Vec3.atCenterOf(spot), Direction.UP, spot, false));
            assertEquals(5, player.getInventory().countItem(Items.DIAMOND));
        } finally {
            // Removes operator status and the player, and clears both blocks, even when an
            // assertion fails.
            TestServer.host().server().getPlayerList().deop(player.nameAndId());
            player.discard();
            level.setBlock(spot, Blocks.AIR.defaultBlockState(), Block.UPDATE_ALL);
            level.setBlock(spot.below(), Blocks.AIR.defaultBlockState(), Block.UPDATE_ALL);
        }
    }
}
