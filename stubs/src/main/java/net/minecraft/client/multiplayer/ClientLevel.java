// Stand-in for Minecraft's ClientLevel: the level the client sees.
package net.minecraft.client.multiplayer;

import java.util.ArrayList;
import java.util.List;
import net.minecraft.core.RegistryAccess;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.flag.FeatureFlagSet;
import net.minecraft.world.flag.FeatureFlags;
import net.minecraft.world.level.Level;

public class ClientLevel extends Level {
    private final ClientChunkCache chunkSource = new ClientChunkCache(this);
    private FeatureFlagSet enabledFeatures = FeatureFlags.DEFAULT_FLAGS;

    public ClientLevel(ResourceKey<Level> dimension, RegistryAccess registryAccess) {
        super(dimension, registryAccess, true);
    }

    public ClientChunkCache getChunkSource() {
        return chunkSource;
    }

    public FeatureFlagSet enabledFeatures() {
        return enabledFeatures;
    }

    public void setEnabledFeatures(FeatureFlagSet features) {
        this.enabledFeatures = features;
    }

    private final List<int[]> dirtySections = new ArrayList<>();

    public Iterable<Entity> entitiesForRendering() {
        return getAllEntities();
    }

    /** The block entities the client's level holds (those of the blocks the server sent it). */
    public java.util.List<net.minecraft.world.level.block.entity.BlockEntity> blockEntitiesForRendering() {
        return List.copyOf(blockEntities.values());
    }

    public void setSectionRangeDirty(int minX, int minY, int minZ, int maxX, int maxY, int maxZ) {
        dirtySections.add(new int[] {minX, minY, minZ, maxX, maxY, maxZ});
    }

    public List<int[]> dirtySections() {
        return dirtySections;
    }

    /** The chunk cache drops a chunk the server no longer shows. */
    void dropChunk(net.minecraft.world.level.ChunkPos pos) {
        forgetChunk(pos);
    }
}
