// Stand-in for Minecraft's ClientLevel: the level the client sees.
package net.minecraft.client.multiplayer;

import java.util.ArrayList;
import java.util.List;
import net.minecraft.core.Holder;
import net.minecraft.core.RegistryAccess;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.flag.FeatureFlagSet;
import net.minecraft.world.flag.FeatureFlags;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.dimension.DimensionType;
import net.minecraft.world.scores.Scoreboard;

public class ClientLevel extends Level {
    private final ClientChunkCache chunkSource = new ClientChunkCache(this);
    private FeatureFlagSet enabledFeatures = FeatureFlags.DEFAULT_FLAGS;
    private ClientPacketListener connection;

    public ClientLevel(ResourceKey<Level> dimension, RegistryAccess registryAccess) {
        super(dimension, registryAccess, true);
    }

    /** The level of a dimension the server names, with that dimension's type (its height) and the connection's scoreboard. */
    public ClientLevel(ClientPacketListener connection, ResourceKey<Level> dimension, Holder<DimensionType> dimensionType, RegistryAccess registryAccess) {
        this(dimension, registryAccess);
        this.connection = connection;
        this.dimensionType = dimensionType.value();
        this.minY = this.dimensionType.minY();
        this.height = this.dimensionType.height();
    }

    @Override
    public Scoreboard getScoreboard() {
        return connection == null ? super.getScoreboard() : connection.scoreboard();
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
