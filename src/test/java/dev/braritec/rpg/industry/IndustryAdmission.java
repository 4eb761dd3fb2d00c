/*
 * Test helper for the industry tests of this part: runs test code as a player whose character is
 * confirmed (so the account gate lets them act), standing on a fresh stone floor at a given column,
 * then puts back the confirmation, admission, position, open screen and inventory, and flushes
 * what that sent so the next test's output starts clean; and waits out the artifact cooldown.
 */
package dev.braritec.rpg.industry;

import com.google.gson.JsonObject;
import dev.braritec.rpg.TestServer;
import dev.braritec.rpg.account.AccountRuntime;
import dev.braritec.rpg.account.AccountState;
import dev.braritec.rpg.industry.artifact.ArtifactLedger;
import java.lang.reflect.Field;
import java.util.Set;
import java.util.UUID;
import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.phys.Vec3;

public final class IndustryAdmission {
    private IndustryAdmission() {
    }

    /** Clears a 9x9 column above a stone floor at y 69 and returns the floor block under (x, z). */
    public static BlockPos floor(int x, int z) {
        ServerLevel level = TestServer.host().server().overworld();
        for (int dx = -4; dx <= 4; dx++) for (int dz = -4; dz <= 4; dz++) for (int y = 69; y <= 77; y++)
            level.setBlock(new BlockPos(x + dx, y, z + dz), y == 69 ? Blocks.STONE.defaultBlockState() : Blocks.AIR.defaultBlockState(), Block.UPDATE_ALL);
        return new BlockPos(x, 69, z);
    }

    @SuppressWarnings("unchecked")
    public static void at(int x, int z, Runnable body) {
        ServerPlayer player = TestServer.host().player();
        JsonObject profile = AccountState.get(TestServer.host().server()).profile(AccountRuntime.identity(player.getUUID()));
        boolean confirmed = profile.get("confirmed").getAsBoolean();
        Set<UUID> admitted;
        try {
            Field field = AccountRuntime.class.getDeclaredField("admitted");
            field.setAccessible(true);
            admitted = (Set<UUID>) field.get(null);
        } catch (ReflectiveOperationException error) {
            throw new IllegalStateException(error);
        }
        boolean wasAdmitted = admitted.contains(player.getUUID());
        Vec3 start = player.position();
        floor(x, z);
        player.teleportTo(x + 0.5, 70, z + 0.5);
        profile.addProperty("confirmed", true);
        try {
            body.run();
        } finally {
            profile.addProperty("confirmed", confirmed);
            if (!wasAdmitted) admitted.remove(player.getUUID());
            player.closeContainer();
            player.getInventory().clearContent();
            player.teleportTo(start.x, start.y, start.z);
            TestServer.run("tick 0");
        }
    }

    /** Waits until the player's shared artifact cooldown (wall-clock) has run out. */
    public static void awaitArtifactCooldown(ServerPlayer player) {
        ArtifactLedger ledger = ArtifactLedger.get(TestServer.host().server());
        while (ledger.remainingTool(player.getUUID(), "global", System.currentTimeMillis()) > 0) {
            try {
                Thread.sleep(50);
            } catch (InterruptedException error) {
                throw new IllegalStateException(error);
            }
        }
    }
}
