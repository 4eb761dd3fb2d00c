/*
 * Decides whether a player can use the fletching-table workbench at a position and, when not,
 * tells the player why.
 */
package dev.braritec.rpg.progression;

import dev.braritec.rpg.industry.ui.ActionStatus;

import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.phys.Vec3;

public final class ProgressionWorkbenchAccess {
    public static final int RESPEC_LAPIS_COST = 3;
    public static final int RESPEC_LEVEL_COST = 3;
    public static final double MAX_DISTANCE_SQUARED = 64.0D;

    private ProgressionWorkbenchAccess() {
    }

    public static void explainUnavailable(ServerPlayer player, BlockPos pos) {
        // A target that fails canReach gets the invalid-target notice, while any refusal on a
        // reachable target is shown as a permission refusal.
        if (!canReach(player, pos))
            new ActionStatus(ActionStatus.Category.INTERVENTION, "workbench_target",
                    Component.translatable("progression_workbench.braritec_rpg.status.invalid_target"))
                    .notice(player, "workbench_target");
        else
            ActionStatus.of(ActionStatus.Category.UNAUTHORIZED, "permission")
                    .notice(player, "workbench_target");
    }

    /**
     * Null checks come first so the later calls can dereference. Squared distance 64 means within
     * 8 blocks of the block centre. The chunk check, with block coordinates shifted by 4 to chunk
     * coordinates, runs before the block state is read.
     */
    public static boolean canReach(Player player, BlockPos pos) {
        return player != null
                && pos != null
                && player.isAlive()
                && !player.isRemoved()
                && !player.isSpectator()
                && player.position().distanceToSqr(Vec3.atCenterOf(pos)) <= MAX_DISTANCE_SQUARED
                && player.level().hasChunk(pos.getX() >> 4, pos.getZ() >> 4)
                && player.level().getBlockState(pos).is(Blocks.FLETCHING_TABLE);
    }
}
