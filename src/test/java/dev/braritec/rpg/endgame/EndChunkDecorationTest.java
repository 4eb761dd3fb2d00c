/*
 * Checks the decoration queue for new outer-End chunks, fed by Fabric's CHUNK_LOAD as the server
 * loads chunks (Level.getChunk): a newly generated outer chunk is marked new and decorated by the
 * "endgame_progression" pass, while a reloaded chunk (one whose data the chunk map holds) or an
 * inner chunk is never queued.
 */
package dev.braritec.rpg.endgame;

import dev.braritec.rpg.TestServer;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.Level;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

class EndChunkDecorationTest {

    @Test
    void onlyNewOuterChunksAreDecorated() {
        var server = TestServer.host().server();
        var end = server.getLevel(Level.END);
        ChunkPos fresh = new ChunkPos(90, 90), reloaded = new ChunkPos(91, 90), inner = new ChunkPos(3, 3);
        end.getChunkSource().chunkMap.write(reloaded, new CompoundTag());
        end.getChunk(fresh.x(), fresh.z());
        end.getChunk(reloaded.x(), reloaded.z());
        end.getChunk(inner.x(), inner.z());
        TestServer.run("tick 2");
        EndRegionState regions = EndRegionState.get(server);
        assertTrue(regions.regional(fresh));
        assertFalse(regions.markDecorated(fresh));
        assertFalse(regions.regional(inner));
        assertFalse(regions.regional(reloaded));
    }
}
