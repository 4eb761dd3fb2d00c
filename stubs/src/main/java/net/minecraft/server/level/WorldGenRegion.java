// Stand-in for Minecraft's net.minecraft.server.level.WorldGenRegion: a generation view over a server level around the chunk being generated; writes reach that chunk (without updates) and the chunks the level holds.
package net.minecraft.server.level;

import java.util.List;
import java.util.function.Predicate;
import net.minecraft.core.BlockPos;
import net.minecraft.core.RegistryAccess;
import net.minecraft.server.MinecraftServer;
import net.minecraft.util.RandomSource;
import net.minecraft.world.Difficulty;
import net.minecraft.world.DifficultyInstance;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.entity.EntityTypeTest;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.WorldGenLevel;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.ChunkAccess;
import net.minecraft.world.level.chunk.status.ChunkStatus;
import net.minecraft.world.phys.AABB;

public class WorldGenRegion implements WorldGenLevel {
    private final ServerLevel level;
    private final RandomSource random;
    private final ChunkAccess center;

    public WorldGenRegion(ServerLevel level) {
        this(level, null);
    }

    public WorldGenRegion(ServerLevel level, ChunkAccess center) {
        this.level = level;
        // Seeded by the level seed alone, so every region draws the same sequence; Minecraft seeds
        // a region's random from its center chunk's position.
        this.random = RandomSource.create(level.getSeed());
        this.center = center;
    }

    public ChunkAccess getCenterChunk() {
        return center;
    }

    private boolean inCenter(BlockPos pos) {
        return center != null && pos.getX() >> 4 == center.getPos().x() && pos.getZ() >> 4 == center.getPos().z();
    }

    /** A generation step writes into the chunk being generated and the chunks the level already holds. */
    @Override
    public boolean ensureCanWrite(BlockPos pos) {
        return center == null || inCenter(pos) || level.heldChunk(pos.getX() >> 4, pos.getZ() >> 4) != null;
    }

    @Override
    public net.minecraft.core.Holder<net.minecraft.world.level.biome.Biome> getBiome(BlockPos pos) {
        if (inCenter(pos)) {
            net.minecraft.core.Holder<net.minecraft.world.level.biome.Biome> biome = center.getNoiseBiome(pos.getX() >> 2, pos.getY() >> 2, pos.getZ() >> 2);
            if (biome != null) return biome;
        }
        return level.getBiome(pos);
    }

    @Override
    public ServerLevel getLevel() {
        return level;
    }

    @Override
    public long getSeed() {
        return level.getSeed();
    }

    @Override
    public BlockState getBlockState(BlockPos pos) {
        return inCenter(pos) ? center.getBlockState(pos) : level.getBlockState(pos);
    }

    @Override
    public BlockEntity getBlockEntity(BlockPos pos) {
        // Reads the level, whereas Minecraft reads block entities from the region's own chunks.
        return level.getBlockEntity(pos);
    }

    @Override
    public ChunkAccess getChunk(int x, int z, ChunkStatus status, boolean create) {
        return level.getChunk(x, z, status, create);
    }

    @Override
    /** The region supplies the chunk being generated and the chunks the level holds. */
    public boolean hasChunk(int x, int z) {
        return center == null ? level.hasChunk(x, z) : level.heldChunk(x, z) != null;
    }

    @Override
    public net.minecraft.world.level.border.WorldBorder getWorldBorder() {
        return level.getWorldBorder();
    }

    @Override
    public RegistryAccess registryAccess() {
        return level.registryAccess();
    }

    @Override
    public int getSeaLevel() {
        return level.getSeaLevel();
    }

    @Override
    public int getMinY() {
        return level.getMinY();
    }

    @Override
    public int getHeight() {
        return level.getHeight();
    }

    @Override
    public List<Entity> getEntities(Entity except, AABB box, Predicate<? super Entity> predicate) {
        // Minecraft's region returns an empty list here and from players(); this stub gives the
        // level's entities.
        return level.getEntities(except, box, predicate);
    }

    @Override
    public <T extends Entity> List<T> getEntities(EntityTypeTest<Entity, T> test, AABB box, Predicate<? super T> predicate) {
        return level.getEntities(test, box, predicate);
    }

    @Override
    public List<? extends Player> players() {
        return level.players();
    }

    @Override
    public boolean setBlock(BlockPos pos, BlockState state, int flags) {
        if (!level.isInsideBuildHeight(pos)) return false;
        if (inCenter(pos)) return center.setBlockState(pos.immutable(), state, flags) != null;
        if (!ensureCanWrite(pos)) return false;
        return level.setBlock(pos, state, flags);
    }

    @Override
    public boolean removeBlock(BlockPos pos, boolean movedByPiston) {
        return level.removeBlock(pos, movedByPiston);
    }

    @Override
    public boolean destroyBlock(BlockPos pos, boolean drop, Entity breaker, int recursionLeft) {
        return level.destroyBlock(pos, drop, breaker, recursionLeft);
    }

    @Override
    public boolean addFreshEntity(Entity entity) {
        // Joins the level at once, whereas Minecraft adds the entity to the region's chunk.
        return level.addFreshEntity(entity);
    }

    @Override
    public MinecraftServer getServer() {
        return level.getServer();
    }

    @Override
    public RandomSource getRandom() {
        return random;
    }

    @Override
    public Difficulty getDifficulty() {
        return level.getDifficulty();
    }

    @Override
    public DifficultyInstance getCurrentDifficultyAt(BlockPos pos) {
        return level.getCurrentDifficultyAt(pos);
    }
}
