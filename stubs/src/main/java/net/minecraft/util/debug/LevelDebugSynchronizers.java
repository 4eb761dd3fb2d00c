// Stand-in for Minecraft's net.minecraft.util.debug.LevelDebugSynchronizers: sends debug info to watching clients; the stand-in does nothing.
package net.minecraft.util.debug;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.ChunkPos;

public class LevelDebugSynchronizers {
    public void startTrackingChunk(ServerPlayer player, ChunkPos pos) {
    }

    public void updatePoi(BlockPos pos) {
    }
}
