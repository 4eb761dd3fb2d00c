// Stand-in for Minecraft's net.minecraft.world.level.LevelReader: read access to a level's blocks, chunks, light and biomes.
package net.minecraft.world.level;

import java.util.List;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Holder;
import net.minecraft.core.RegistryAccess;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.biome.BiomeManager;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.border.WorldBorder;
import net.minecraft.world.level.chunk.ChunkAccess;
import net.minecraft.world.level.chunk.status.ChunkStatus;
import net.minecraft.world.level.dimension.DimensionType;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.level.lighting.LevelLightEngine;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.minecraft.world.phys.shapes.VoxelShape;

public interface LevelReader extends BlockGetter {
    default ChunkAccess getChunk(int x, int z, ChunkStatus status, boolean create) {
        return null;
    }

    default ChunkAccess getChunk(int x, int z) {
        return getChunk(x, z, ChunkStatus.FULL, true);
    }

    default ChunkAccess getChunk(BlockPos pos) {
        return getChunk(pos.getX() >> 4, pos.getZ() >> 4);
    }

    default boolean hasChunk(int x, int z) {
        return false;
    }

    default boolean hasChunkAt(BlockPos pos) {
        return hasChunk(pos.getX() >> 4, pos.getZ() >> 4);
    }

    default boolean hasChunkAt(int x, int z) {
        return hasChunk(x >> 4, z >> 4);
    }

    default boolean hasChunksAt(BlockPos from, BlockPos to) {
        return hasChunksAt(from.getX(), from.getY(), from.getZ(), to.getX(), to.getY(), to.getZ());
    }

    default boolean hasChunksAt(int x0, int y0, int z0, int x1, int y1, int z1) {
        for (int cx = Math.min(x0, x1) >> 4; cx <= Math.max(x0, x1) >> 4; cx++) {
            for (int cz = Math.min(z0, z1) >> 4; cz <= Math.max(z0, z1) >> 4; cz++) {
                if (!hasChunk(cx, cz)) return false;
            }
        }
        return true;
    }

    default boolean isLoaded(BlockPos pos) {
        return hasChunkAt(pos);
    }

    /**
     * Scans the column downward on each call here, where Minecraft's reads the chunk's stored
     * heightmap.
     */
    default int getHeight(Heightmap.Types type, int x, int z) {
        for (int y = getMaxY(); y >= getMinY(); y--) {
            if (type.isOpaque().test(getBlockState(new BlockPos(x, y, z)))) return y + 1;
        }
        return getMinY();
    }

    default BlockPos getHeightmapPos(Heightmap.Types type, BlockPos pos) {
        return new BlockPos(pos.getX(), getHeight(type, pos.getX(), pos.getZ()), pos.getZ());
    }

    default int getSkyDarken() {
        return 0;
    }

    default BiomeManager getBiomeManager() {
        return null;
    }

    default Holder<Biome> getUncachedNoiseBiome(int x, int y, int z) {
        return null;
    }

    default Holder<Biome> getBiome(BlockPos pos) {
        BiomeManager manager = getBiomeManager();
        return manager == null ? getUncachedNoiseBiome(pos.getX() >> 2, pos.getY() >> 2, pos.getZ() >> 2) : manager.getBiome(pos);
    }

    default boolean isClientSide() {
        return false;
    }

    default int getSeaLevel() {
        return 0;
    }

    default DimensionType dimensionType() {
        return null;
    }

    default RegistryAccess registryAccess() {
        return null;
    }

    default LevelLightEngine getLightEngine() {
        return null;
    }

    default WorldBorder getWorldBorder() {
        return null;
    }

    default List<VoxelShape> getEntityCollisions(Entity entity, AABB box) {
        return List.of();
    }

    default boolean isEmptyBlock(BlockPos pos) {
        return getBlockState(pos).isAir();
    }

    /**
     * Scans the blocks above for any that dampen light, where Minecraft's asks whether the sky
     * light at the position is at full strength.
     */
    default boolean canSeeSky(BlockPos pos) {
        for (int y = pos.getY() + 1; y <= getMaxY(); y++) {
            BlockState state = getBlockState(new BlockPos(pos.getX(), y, pos.getZ()));
            if (!state.isAir() && state.getLightDampening() > 0) return false;
        }
        return true;
    }

    /**
     * Sky light is only 15 or 0 and block light only the block's own emission, with no spread,
     * unlike Minecraft, which reads both from the light engine.
     */
    default int getBrightness(LightLayer layer, BlockPos pos) {
        return layer == LightLayer.SKY ? (canSeeSky(pos) ? 15 : 0) : getLightEmission(pos);
    }

    default int getRawBrightness(BlockPos pos, int skyDarken) {
        return Math.max(getBrightness(LightLayer.SKY, pos) - skyDarken, getBrightness(LightLayer.BLOCK, pos));
    }

    default int getMaxLocalRawBrightness(BlockPos pos) {
        return getRawBrightness(pos, getSkyDarken());
    }

    default boolean containsAnyLiquid(AABB box) {
        for (int x = Mth.floor(box.minX); x < Mth.ceil(box.maxX); x++) {
            for (int y = Mth.floor(box.minY); y < Mth.ceil(box.maxY); y++) {
                for (int z = Mth.floor(box.minZ); z < Mth.ceil(box.maxZ); z++) {
                    if (!getBlockState(new BlockPos(x, y, z)).getFluidState().isEmpty()) return true;
                }
            }
        }
        return false;
    }

    default boolean noBlockCollision(Entity entity, AABB box) {
        for (int x = Mth.floor(box.minX); x < Mth.ceil(box.maxX); x++) {
            for (int y = Mth.floor(box.minY); y < Mth.ceil(box.maxY); y++) {
                for (int z = Mth.floor(box.minZ); z < Mth.ceil(box.maxZ); z++) {
                    BlockPos pos = new BlockPos(x, y, z);
                    VoxelShape shape = getBlockState(pos).getCollisionShape(this, pos, CollisionContext.of(entity));
                    for (AABB part : shape.move(x, y, z).toAabbs()) if (part.intersects(box)) return false;
                }
            }
        }
        return true;
    }

    default boolean noCollision(Entity entity, AABB box) {
        return noBlockCollision(entity, box) && getEntityCollisions(entity, box).isEmpty();
    }

    default boolean noCollision(AABB box) {
        return noCollision(null, box);
    }

    default boolean noCollision(Entity entity) {
        return noCollision(entity, entity.getBoundingBox());
    }

    default boolean isUnobstructed(Entity entity, VoxelShape shape) {
        return true;
    }

    default boolean isUnobstructed(BlockState state, BlockPos pos, CollisionContext context) {
        VoxelShape shape = state.getCollisionShape(this, pos, context);
        return shape.isEmpty() || isUnobstructed(null, shape.move(pos.getX(), pos.getY(), pos.getZ()));
    }

    default boolean isUnobstructed(Entity entity) {
        return isUnobstructed(entity, net.minecraft.world.phys.shapes.Shapes.create(entity.getBoundingBox()));
    }
}
