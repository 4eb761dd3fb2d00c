// Stand-in for Minecraft's net.minecraft.world.level.Level: keeps its blocks in its chunks' sections and its entities in a list; a block is set through its chunk, and one set with UPDATE_NEIGHBORS tells the six blocks around it.
package net.minecraft.world.level;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;
import java.util.function.Predicate;
import net.fabricmc.fabric.api.attachment.v1.AttachmentTarget;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Holder;
import net.minecraft.core.RegistryAccess;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.util.Continuation;
import net.minecraft.util.RandomSource;
import net.minecraft.world.Difficulty;
import net.minecraft.world.DifficultyInstance;
import net.minecraft.world.attribute.EnvironmentAttributeReader;
import net.minecraft.world.damagesource.DamageSources;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.crafting.RecipeAccess;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.biome.Biomes;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.FuelValues;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.border.WorldBorder;
import net.minecraft.world.level.chunk.ChunkAccess;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraft.world.level.chunk.PalettedContainerFactory;
import net.minecraft.world.level.chunk.status.ChunkStatus;
import net.minecraft.world.level.dimension.DimensionType;
import net.minecraft.world.level.entity.EntityTypeTest;
import net.minecraft.world.level.entity.LevelEntityGetter;
import net.minecraft.world.level.gamerules.GameRules;
import net.minecraft.world.level.lighting.LevelLightEngine;
import net.minecraft.world.level.material.FluidState;
import net.minecraft.world.level.redstone.Orientation;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.shapes.VoxelShape;
import net.minecraft.world.scores.Scoreboard;

public class Level implements WorldGenLevel, SignalGetter, AttachmentTarget, AutoCloseable {
    public static final ResourceKey<Level> OVERWORLD = ResourceKey.create(Registries.DIMENSION, Identifier.withDefaultNamespace("overworld"));
    public static final ResourceKey<Level> NETHER = ResourceKey.create(Registries.DIMENSION, Identifier.withDefaultNamespace("the_nether"));
    public static final ResourceKey<Level> END = ResourceKey.create(Registries.DIMENSION, Identifier.withDefaultNamespace("the_end"));

    protected final Map<BlockPos, BlockEntity> blockEntities = new HashMap<>();
    /** The game-event listeners of the block entities added to the level (a sculk sensor's), by their block. */
    protected final Map<BlockPos, net.minecraft.world.level.gameevent.GameEventListener> gameEventListeners = new HashMap<>();
    protected final List<Entity> entities = new ArrayList<>();
    protected final Map<Long, LevelChunk> chunks = new HashMap<>();
    private final ResourceKey<Level> dimension;
    private final boolean clientSide;
    protected RegistryAccess registryAccess;
    protected final RandomSource random = RandomSource.create();
    protected final GameRules gameRules = new GameRules();
    protected final WorldBorder worldBorder = new WorldBorder();
    protected Difficulty difficulty = Difficulty.NORMAL;
    protected Holder<Biome> biome;
    protected DimensionType dimensionType;
    protected final LevelLightEngine lightEngine = new LevelLightEngine(this);
    protected final Scoreboard scoreboard = new Scoreboard();
    protected DamageSources damageSources;
    protected final FuelValues fuelValues = new FuelValues(FuelValues.vanillaBurnTimes());
    protected final EnvironmentAttributeReader.Simple environmentAttributes = EnvironmentAttributeReader.simple();
    protected long gameTime;
    protected long dayTime;
    protected boolean raining;
    protected boolean thundering;
    protected int minY = -64;
    protected int height = 384;
    protected int seaLevel = 63;

    protected Level(ResourceKey<Level> dimension, boolean clientSide) {
        this(dimension, null, clientSide);
    }

    protected Level(ResourceKey<Level> dimension, RegistryAccess registryAccess, boolean clientSide) {
        this.dimension = dimension;
        this.registryAccess = registryAccess;
        this.clientSide = clientSide;
        this.biome = new Holder.Reference<>(Biomes.PLAINS, new Biome());
        boolean nether = NETHER.equals(dimension);
        boolean end = END.equals(dimension);
        this.dimensionType = new DimensionType(nether || end, !nether && !end, nether, nether ? 8.0 : 1.0, minY, height, Optional.empty());
    }

    public ResourceKey<Level> dimension() {
        return dimension;
    }

    @Override
    public boolean isClientSide() {
        return clientSide;
    }

    @Override
    public RegistryAccess registryAccess() {
        return registryAccess;
    }

    @Override
    public MinecraftServer getServer() {
        return null;
    }

    @Override
    public RandomSource getRandom() {
        return random;
    }

    public DamageSources damageSources() {
        if (damageSources == null) damageSources = new DamageSources(registryAccess);
        return damageSources;
    }

    public EnvironmentAttributeReader environmentAttributes() {
        return environmentAttributes;
    }

    public FuelValues fuelValues() {
        return fuelValues;
    }

    public Scoreboard getScoreboard() {
        return scoreboard;
    }

    /**
     * Gives null in this stub, where Minecraft's levels return their recipe access.
     */
    public RecipeAccess recipeAccess() {
        return null;
    }

    public GameRules getGameRules() {
        return gameRules;
    }

    @Override
    public WorldBorder getWorldBorder() {
        return worldBorder;
    }

    public void setDifficulty(Difficulty difficulty) {
        this.difficulty = difficulty;
    }

    /**
     * The position is ignored here; Minecraft's effective difficulty grows with the game time, the
     * time players have spent in the chunk and the moon phase.
     */
    @Override
    public DifficultyInstance getCurrentDifficultyAt(BlockPos pos) {
        return new DifficultyInstance(difficulty, difficulty.ordinal());
    }

    @Override
    public DimensionType dimensionType() {
        return dimensionType;
    }

    @Override
    public LevelLightEngine getLightEngine() {
        return lightEngine;
    }

    @Override
    public int getMinY() {
        return minY;
    }

    @Override
    public int getHeight() {
        return height;
    }

    @Override
    public int getSeaLevel() {
        return seaLevel;
    }

    public boolean isInWorldBounds(BlockPos pos) {
        // Math.abs shuts out x or z of exactly -30,000,000 here, which Minecraft's bound lets in.
        return isInsideBuildHeight(pos) && Math.abs(pos.getX()) < 30_000_000 && Math.abs(pos.getZ()) < 30_000_000;
    }

    public long getGameTime() {
        return gameTime;
    }

    public void setGameTime(long gameTime) {
        this.gameTime = gameTime;
    }

    public long getDayTime() {
        return dayTime;
    }

    public void setDayTime(long dayTime) {
        this.dayTime = dayTime;
    }

    public long getDefaultClockTime() {
        return dayTime;
    }

    public long getOverworldClockTime() {
        return dayTime;
    }

    public boolean isDarkOutside() {
        long time = Math.floorMod(dayTime, 24000L);
        return time >= 13000L && time < 23000L;
    }

    public boolean isBrightOutside() {
        return !isDarkOutside();
    }

    /** How much the sky light is dimmed (0 at noon, 11 at midnight): the sun's height over the day, less for rain and thunder. */
    @Override
    public int getSkyDarken() {
        double angle = (Math.floorMod(dayTime, 24000L) - 6000L) / 24000.0 * 2.0 * Math.PI;
        double sun = Math.clamp(0.5 + 2.0 * Math.cos(angle), 0.0, 1.0);
        double weather = (1.0 - getRainLevel(1.0F) * 5.0 / 16.0) * (1.0 - getThunderLevel(1.0F) * 5.0 / 16.0);
        return (int) ((1.0 - sun * weather) * 11.0);
    }

    public boolean isRaining() {
        return raining;
    }

    public void setRaining(boolean raining) {
        this.raining = raining;
    }

    public boolean isThundering() {
        return raining && thundering;
    }

    public void setThundering(boolean thundering) {
        this.thundering = thundering;
    }

    /**
     * Ignores partialTick and jumps between 0 and 1, where Minecraft's blends the previous and
     * current rain level by it; getThunderLevel below does the same.
     */
    public float getRainLevel(float partialTick) {
        return raining ? 1.0F : 0.0F;
    }

    public float getThunderLevel(float partialTick) {
        return isThundering() ? 1.0F : 0.0F;
    }

    public boolean isRainingAt(BlockPos pos) {
        return raining && canSeeSky(pos) && precipitationAt(pos) == Biome.Precipitation.RAIN;
    }

    /**
     * Snow is chosen from the biome's base temperature alone here, while Minecraft's temperature
     * also changes with the height of the position.
     */
    public Biome.Precipitation precipitationAt(BlockPos pos) {
        return raining && biome.value().hasPrecipitation() ? (biome.value().getBaseTemperature() < 0.15F ? Biome.Precipitation.SNOW : Biome.Precipitation.RAIN) : Biome.Precipitation.NONE;
    }

    /**
     * Every position gets the same single biome in this stub.
     */
    @Override
    public Holder<Biome> getBiome(BlockPos pos) {
        return biome;
    }

    @Override
    public Holder<Biome> getUncachedNoiseBiome(int x, int y, int z) {
        return biome;
    }

    @Override
    public BlockState getBlockState(BlockPos pos) {
        // A chunk the level does not hold gives plain air here and is not made; Minecraft's loads
        // the chunk, and gives void air only outside the build height.
        LevelChunk chunk = chunks.get(ChunkPos.pack(pos.getX() >> 4, pos.getZ() >> 4));
        return chunk == null ? Blocks.AIR.defaultBlockState() : chunk.getBlockState(pos);
    }

    @Override
    public FluidState getFluidState(BlockPos pos) {
        return getBlockState(pos).getFluidState();
    }

    @Override
    public boolean setBlock(BlockPos pos, BlockState state, int flags) {
        return setBlock(pos, state, flags, 512);
    }

    /** Sets the block through its chunk (loading the chunk as the level does for a position in it), then tells the neighbours. */
    public boolean setBlock(BlockPos pos, BlockState state, int flags, int recursionLeft) {
        if (!isInsideBuildHeight(pos)) return false;
        BlockPos key = pos.immutable();
        BlockState old = getChunkAt(key).setBlockState(key, state, flags);
        if (old == null) return false;
        onBlockStateChange(key, old, state);
        if ((flags & Block.UPDATE_CLIENTS) != 0) sendBlockUpdated(key, old, state, flags);
        // Neighbours are told, but unlike Minecraft no shape updates of the blocks around follow,
        // so recursionLeft is never passed on or lowered.
        if (!clientSide && (flags & Block.UPDATE_NEIGHBORS) != 0) updateNeighborsAt(key, state.getBlock());
        return true;
    }

    /** What the level keeps about a block besides the block itself follows a change of it. */
    public void onBlockStateChange(BlockPos pos, BlockState old, BlockState now) {
    }

    /** Keeps a block in the sections of its chunk (loaded as the level does for a position in it), with no update. */
    public void storeBlockState(BlockPos pos, BlockState state) {
        ((LevelChunk) getChunk(pos.getX() >> 4, pos.getZ() >> 4, ChunkStatus.FULL, true)).storeBlockState(pos, state);
    }

    /** The positions of the blocks (other than air) kept in a chunk the level holds. */
    public java.util.Set<BlockPos> blockPositionsIn(ChunkPos chunk) {
        LevelChunk held = chunks.get(chunk.pack());
        return held == null ? java.util.Set.of() : held.blockPositions();
    }

    public boolean setBlockAndUpdate(BlockPos pos, BlockState state) {
        return setBlock(pos, state, Block.UPDATE_ALL);
    }

    @Override
    public boolean removeBlock(BlockPos pos, boolean movedByPiston) {
        return setBlock(pos, getFluidState(pos).createLegacyBlock(), Block.UPDATE_ALL | (movedByPiston ? Block.UPDATE_MOVE_BY_PISTON : 0));
    }

    @Override
    public boolean destroyBlock(BlockPos pos, boolean drop, Entity breaker, int recursionLeft) {
        BlockState state = getBlockState(pos);
        if (state.isAir()) return false;
        if (drop) Block.dropResources(state, this, pos, getBlockEntity(pos), breaker, ItemStack.EMPTY);
        return setBlock(pos, getFluidState(pos).createLegacyBlock(), Block.UPDATE_ALL, recursionLeft);
    }

    @Override
    public BlockEntity getBlockEntity(BlockPos pos) {
        return blockEntities.get(pos);
    }

    public Map<BlockPos, BlockEntity> blockEntitiesIn(ChunkPos chunk) {
        Map<BlockPos, BlockEntity> result = new HashMap<>();
        for (Map.Entry<BlockPos, BlockEntity> entry : blockEntities.entrySet()) {
            if (entry.getKey().getX() >> 4 == chunk.x() && entry.getKey().getZ() >> 4 == chunk.z()) result.put(entry.getKey(), entry.getValue());
        }
        return result;
    }

    public void setBlockEntity(BlockEntity blockEntity) {
        BlockPos key = blockEntity.getBlockPos().immutable();
        blockEntity.setLevel(this);
        BlockEntity old = blockEntities.put(key, blockEntity);
        if (old != null && old != blockEntity) old.setRemoved();
        if (blockEntity instanceof net.minecraft.world.level.gameevent.GameEventListener.Provider<?> provider) gameEventListeners.put(key, provider.getListener());
        else gameEventListeners.remove(key);
    }

    public void removeBlockEntity(BlockPos pos) {
        BlockEntity removed = blockEntities.remove(pos);
        gameEventListeners.remove(pos);
        if (removed != null) removed.setRemoved();
    }

    /**
     * Does nothing here; Minecraft's server level sends the change to the players watching the
     * chunk.
     */
    public void sendBlockUpdated(BlockPos pos, BlockState oldState, BlockState newState, int flags) {
    }

    public void updateNeighborsAt(BlockPos pos, Block block) {
        updateNeighborsAt(pos, block, null);
    }

    public void updateNeighborsAt(BlockPos pos, Block block, Orientation orientation) {
        for (net.minecraft.core.Direction direction : net.minecraft.core.Direction.values()) neighborChanged(pos.relative(direction), block, orientation);
    }

    public void neighborChanged(BlockPos pos, Block source, Orientation orientation) {
        getBlockState(pos).handleNeighborChanged(this, pos, source, orientation, false);
    }

    /**
     * Does nothing here; Minecraft's tells nearby comparators that the output signal changed.
     */
    public void updateNeighbourForOutputSignal(BlockPos pos, Block block) {
    }

    /** A changed block entity marks its chunk, if held, as unsaved. */
    public void blockEntityChanged(BlockPos pos) {
        LevelChunk chunk = chunks.get(ChunkPos.pack(pos));
        if (chunk != null) chunk.markUnsaved();
    }

    /** An unloading chunk leaves the level with its blocks, and its block entities leave the level's map (nothing is told of it). */
    protected void forgetChunk(ChunkPos pos) {
        for (BlockPos at : java.util.List.copyOf(blockEntitiesIn(pos).keySet())) removeBlockEntity(at);
        chunks.remove(pos.pack());
    }

    public void destroyBlockProgress(int breakerId, BlockPos pos, int progress) {
    }

    /**
     * Always true here; Minecraft's server level refuses positions under spawn protection or
     * outside the world border.
     */
    public boolean mayInteract(Entity entity, BlockPos pos) {
        return true;
    }

    /** Whether the level holds the chunk loaded. */
    @Override
    public boolean hasChunk(int x, int z) {
        return chunks.containsKey(ChunkPos.pack(x, z));
    }

    /**
     * Every chunk ticks here, and areEntitiesLoaded below likewise always says yes, whatever the
     * chunk's load state.
     */
    public boolean shouldTickBlocksAt(long chunkPos) {
        return true;
    }

    public boolean shouldTickBlocksAt(BlockPos pos) {
        return shouldTickBlocksAt(ChunkPos.pack(pos));
    }

    public boolean areEntitiesLoaded(long chunkPos) {
        return true;
    }

    public LevelChunk getChunkAt(BlockPos pos) {
        return getChunk(pos.getX() >> 4, pos.getZ() >> 4);
    }

    @Override
    public LevelChunk getChunk(int x, int z) {
        return (LevelChunk) getChunk(x, z, ChunkStatus.FULL, true);
    }

    /** The chunk if the level holds it; otherwise, when asked to, a new one that it then holds. */
    @Override
    public ChunkAccess getChunk(int x, int z, ChunkStatus status, boolean create) {
        LevelChunk chunk = chunks.get(ChunkPos.pack(x, z));
        if (chunk == null && create) {
            chunk = new LevelChunk(this, new ChunkPos(x, z));
            chunks.put(ChunkPos.pack(x, z), chunk);
        }
        return chunk;
    }

    public PalettedContainerFactory palettedContainerFactory() {
        return new PalettedContainerFactory(biome);
    }

    @Override
    public boolean addFreshEntity(Entity entity) {
        // Turns away only the same object again; Minecraft's server level also turns away an
        // entity whose UUID is already in use.
        if (entity == null || entities.contains(entity)) return false;
        entities.add(entity);
        return true;
    }

    /** A removed entity (killed, discarded, unloaded, gone with its player) is no longer held by the level. */
    public void onEntityRemoved(Entity entity) {
        entities.remove(entity);
    }

    /** The entity with that id, or an ender dragon's part with it. */
    public Entity getEntity(int id) {
        for (Entity entity : entities) {
            if (entity.getId() == id && !entity.isRemoved()) return entity;
            if (entity instanceof net.minecraft.world.entity.boss.enderdragon.EnderDragon dragon && !dragon.isRemoved()) {
                for (Entity part : dragon.getSubEntities()) if (part.getId() == id) return part;
            }
        }
        return null;
    }

    public Entity getEntity(UUID id) {
        for (Entity entity : entities) {
            if (entity.getUUID().equals(id) && !entity.isRemoved()) return entity;
        }
        return null;
    }

    public Iterable<Entity> getAllEntities() {
        List<Entity> live = new ArrayList<>();
        for (Entity entity : entities) {
            if (!entity.isRemoved()) live.add(entity);
        }
        return live;
    }

    /** The entities in the box, an ender dragon's parts among them. */
    @Override
    public List<Entity> getEntities(Entity except, AABB box, Predicate<? super Entity> predicate) {
        List<Entity> result = new ArrayList<>();
        for (Entity entity : entities) {
            if (entity != except && !entity.isRemoved() && box.intersects(entity.getBoundingBox()) && (predicate == null || predicate.test(entity))) result.add(entity);
            if (entity instanceof net.minecraft.world.entity.boss.enderdragon.EnderDragon dragon && !dragon.isRemoved()) {
                for (Entity part : dragon.getSubEntities())
                    if (part != except && dragon != except && box.intersects(part.getBoundingBox()) && (predicate == null || predicate.test(part))) result.add(part);
            }
        }
        return result;
    }

    @Override
    public <T extends Entity> List<T> getEntities(EntityTypeTest<Entity, T> test, AABB box, Predicate<? super T> predicate) {
        List<T> result = new ArrayList<>();
        for (Entity entity : entities) {
            if (entity.isRemoved() || !box.intersects(entity.getBoundingBox())) continue;
            T cast = test.tryCast(entity);
            if (cast != null && (predicate == null || predicate.test(cast))) result.add(cast);
        }
        return result;
    }

    public <T extends Entity> List<? extends T> getEntities(EntityTypeTest<Entity, T> test, Predicate<? super T> predicate) {
        List<T> result = new ArrayList<>();
        for (Entity entity : entities) {
            if (entity.isRemoved()) continue;
            T cast = test.tryCast(entity);
            if (cast != null && (predicate == null || predicate.test(cast))) result.add(cast);
        }
        return result;
    }

    protected LevelEntityGetter<Entity> getEntities() {
        return new LevelEntityGetter<>() {
            @Override
            public Entity get(int id) {
                return getEntity(id);
            }

            @Override
            public Entity get(UUID uuid) {
                return getEntity(uuid);
            }

            @Override
            public Iterable<Entity> getAll() {
                return getAllEntities();
            }

            @Override
            public <U extends Entity> void get(EntityTypeTest<Entity, U> test, AABB box, java.util.function.Function<U, Continuation> consumer) {
                for (U entity : Level.this.getEntities(test, box, e -> true)) {
                    if (consumer.apply(entity) == Continuation.ABORT) return;
                }
            }

            @Override
            public void get(AABB box, java.util.function.Consumer<Entity> consumer) {
                Level.this.getEntities((Entity) null, box, e -> true).forEach(consumer);
            }
        };
    }

    @Override
    public List<? extends Player> players() {
        List<Player> result = new ArrayList<>();
        for (Entity entity : entities) {
            if (entity instanceof Player player && !player.isRemoved()) result.add(player);
        }
        return result;
    }

    @Override
    public boolean isUnobstructed(Entity except, VoxelShape shape) {
        if (shape.isEmpty()) return true;
        AABB bounds = shape.bounds();
        for (Entity entity : entities) {
            if (entity != except && !entity.isRemoved() && !entity.isSpectator() && bounds.intersects(entity.getBoundingBox())) return false;
        }
        return true;
    }

    /**
     * Does nothing here; Minecraft's server level sends the event to the players tracking the
     * entity.
     */
    public void broadcastEntityEvent(Entity entity, byte event) {
    }

    /** On the server an explosion goes off there: blocks by the interaction (mob_griefing, tnt_explodes), entities hurt (ServerExplosion.explode). */
    public void explode(Entity source, double x, double y, double z, float radius, ExplosionInteraction interaction) {
        if (!(this instanceof ServerLevel server)) return;
        Explosion.BlockInteraction blocks = switch (interaction) {
            case NONE -> Explosion.BlockInteraction.KEEP;
            case BLOCK -> Explosion.BlockInteraction.DESTROY;
            case MOB -> server.getGameRules().get(GameRules.MOB_GRIEFING) ? Explosion.BlockInteraction.DESTROY_WITH_DECAY : Explosion.BlockInteraction.KEEP;
            case TNT -> server.getGameRules().get(GameRules.TNT_EXPLODES) ? Explosion.BlockInteraction.DESTROY_WITH_DECAY : Explosion.BlockInteraction.KEEP;
            case TRIGGER -> Explosion.BlockInteraction.TRIGGER_BLOCK;
        };
        Entity causing = source instanceof net.minecraft.world.entity.TraceableEntity traceable && traceable.getOwner() != null ? traceable.getOwner() : source;
        new ServerExplosion(server, source, damageSources().explosion(source, causing), null, new net.minecraft.world.phys.Vec3(x, y, z), radius, false, blocks).explode();
    }

    @Override
    public void close() {
        entities.clear();
        blockEntities.clear();
        gameEventListeners.clear();
        chunks.clear();
    }

    @Override
    public String toString() {
        return "Level[" + dimension.identifier() + "]";
    }

    public enum ExplosionInteraction { NONE, BLOCK, MOB, TNT, TRIGGER }
}
