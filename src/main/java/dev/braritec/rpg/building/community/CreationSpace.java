/*
 * Lays a design's block states over the live level so that vanilla placement rules can be checked
 * against the design before it is built. The constructor shifts each design cell by the origin
 * into a position map. Block reads look in that map first, then in the real level, and only fall
 * back to the level where the chunk is loaded. The other LevelReader methods pass straight through
 * to the ServerLevel. Chunk, collision and height queries answer only for chunks that getChunkNow
 * already holds. supported() uses the whole view, so each design block is judged with its
 * neighbours from the design in place.
 */
package dev.braritec.rpg.building.community;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Holder;
import net.minecraft.core.RegistryAccess;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.attribute.EnvironmentAttributeReader;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.flag.FeatureFlagSet;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.LevelReader;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.biome.BiomeManager;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.border.WorldBorder;
import net.minecraft.world.level.chunk.ChunkAccess;
import net.minecraft.world.level.chunk.status.ChunkStatus;
import net.minecraft.world.level.dimension.DimensionType;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.level.lighting.LevelLightEngine;
import net.minecraft.world.level.material.FluidState;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.shapes.VoxelShape;

/** Read-only view of the level with the design's blocks laid over it; unloaded chunks read as air. */
final class CreationSpace implements LevelReader {
  private final ServerLevel level;
  /**
   * Keyed by absolute position; if two design cells land on the same position, the later one
   * overwrites the earlier.
   */
  private final Map<BlockPos, BlockState> cells = new HashMap<>();

  CreationSpace(ServerLevel level, CreationModel.Design d, BlockPos origin) {
    this.level = level;
    // Turns a relative cell into an absolute one: origin (10,64,10) with at (1,0,-2) gives
    // (11,64,8).
    d.cells().forEach(c -> cells.put(origin.offset(c.at()), c.block()));
  }

  public BlockState getBlockState(BlockPos p) {
    // getOrDefault evaluates its fallback before the lookup, so the loaded check runs even for
    // overlaid positions; unloaded positions read as air rather than going to level.getBlockState.
    return cells.getOrDefault(p, level.hasChunkAt(p) ? level.getBlockState(p) : Blocks.AIR.defaultBlockState());
  }

  public FluidState getFluidState(BlockPos p) {
    return getBlockState(p).getFluidState();
  }

  public BlockEntity getBlockEntity(BlockPos p) {
    // No block entities are exposed, neither the level's nor any a design block would have.
    return null;
  }

  public ChunkAccess getChunk(int x, int z, ChunkStatus status, boolean create) {
    // The status and create flags are ignored; an unloaded chunk comes back as null.
    return level.getChunkSource().getChunkNow(x, z);
  }

  public boolean hasChunk(int x, int z) {
    return level.getChunkSource().getChunkNow(x, z) != null;
  }

  public BlockGetter getChunkForCollisions(int x, int z) {
    // Returning this view rather than the real chunk lets collision checks see the overlaid
    // blocks.
    return hasChunk(x, z) ? this : null;
  }

  public int getHeight(Heightmap.Types type, int x, int z) {
    // x >> 4 converts a block coordinate to a chunk coordinate (x = 33 gives 2, x = -1 gives -1);
    // heights come from the real level and do not include design blocks.
    return hasChunk(x >> 4, z >> 4) ? level.getHeight(type, x, z) : level.getMinY();
  }

  public int getSkyDarken() {
    return level.getSkyDarken();
  }

  public BiomeManager getBiomeManager() {
    return level.getBiomeManager();
  }

  public Holder<Biome> getUncachedNoiseBiome(int x, int y, int z) {
    return level.getUncachedNoiseBiome(x, y, z);
  }

  public boolean isClientSide() {
    return false;
  }

  public int getSeaLevel() {
    return level.getSeaLevel();
  }

  public DimensionType dimensionType() {
    return level.dimensionType();
  }

  public RegistryAccess registryAccess() {
    return level.registryAccess();
  }

  public FeatureFlagSet enabledFeatures() {
    return level.enabledFeatures();
  }

  public EnvironmentAttributeReader environmentAttributes() {
    return level.environmentAttributes();
  }

  public LevelLightEngine getLightEngine() {
    return level.getLightEngine();
  }

  public WorldBorder getWorldBorder() {
    return level.getWorldBorder();
  }

  public List<VoxelShape> getEntityCollisions(Entity e, AABB box) {
    return level.getEntityCollisions(e, box);
  }

  boolean supported() {
    // Each block is checked against this view, so a block resting on another design block passes;
    // an empty design has no cells and allMatch returns true.
    return cells.entrySet().stream().allMatch(e -> e.getValue().canSurvive(this, e.getKey()));
  }
}
