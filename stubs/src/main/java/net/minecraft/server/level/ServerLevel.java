// Stand-in for Minecraft's net.minecraft.server.level.ServerLevel: a level of the server, with its seed, chunk cache, data storage, players and scheduled ticks; entities load and unload in it (Fabric's entity events); its tick advances the day time (game rule advance_time), runs chunks, its raids, scheduled ticks, entities and block entity tickers; its save writes its saved data.
package net.minecraft.server.level;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.Executor;
import java.util.function.BooleanSupplier;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Holder;
import net.minecraft.core.particles.ParticleOptions;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.players.SleepStatus;
import net.minecraft.util.ProgressListener;
import net.minecraft.util.debug.LevelDebugSynchronizers;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.ai.village.poi.PoiManager;
import net.minecraft.world.entity.boss.enderdragon.EnderDragon;
import net.minecraft.world.entity.raid.Raid;
import net.minecraft.world.entity.raid.Raids;
import net.minecraft.world.item.crafting.RecipeManager;
import net.minecraft.world.level.CustomSpawner;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.StructureManager;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.EntityBlock;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityTicker;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraft.world.level.chunk.storage.EntityStorage;
import net.minecraft.world.level.chunk.storage.RegionStorageInfo;
import net.minecraft.world.level.chunk.storage.SimpleRegionStorage;
import net.minecraft.world.level.dimension.LevelStem;
import net.minecraft.world.level.entity.LevelEntityGetter;
import net.minecraft.world.level.entity.PersistentEntitySectionManager;
import net.minecraft.world.level.gameevent.GameEvent;
import net.minecraft.world.level.gamerules.GameRules;
import net.minecraft.world.level.levelgen.WorldOptions;
import net.minecraft.world.level.material.Fluid;
import net.minecraft.world.level.material.FluidState;
import net.minecraft.world.level.storage.LevelData;
import net.minecraft.world.level.storage.LevelResource;
import net.minecraft.world.level.storage.LevelStorageSource;
import net.minecraft.world.level.storage.SavedDataStorage;
import net.minecraft.world.level.storage.ServerLevelData;
import net.minecraft.world.phys.Vec3;

public class ServerLevel extends Level {
    public static final BlockPos END_SPAWN_POINT = new BlockPos(100, 50, 0);
    private final MinecraftServer server;
    private final ServerLevelData levelData;
    private final LevelStem stem;
    private final long seed;
    private final List<CustomSpawner> customSpawners;
    private final ServerChunkCache chunkSource;
    private final PersistentEntitySectionManager<Entity> entityManager;
    private final SleepStatus sleepStatus = new SleepStatus();
    private final StructureManager structureManager = new StructureManager(this);
    private final PoiManager poiManager = new PoiManager();
    private final Raids raids = new Raids();
    private final LevelDebugSynchronizers debugSynchronizers = new LevelDebugSynchronizers();
    private final net.minecraft.world.level.dimension.end.EndDragonFight dragonFight;
    private SavedDataStorage dataStorage;
    private final List<ScheduledTick> scheduledTicks = new ArrayList<>();
    private long scheduledTickCount;

    /** A block or fluid tick waiting for its game time; order keeps ticks due at the same time in the order they were asked for. */
    private record ScheduledTick(BlockPos pos, Object type, long time, long order) {
    }

    public ServerLevel(MinecraftServer server, Executor executor, LevelStorageSource.LevelStorageAccess storage, ServerLevelData levelData,
            ResourceKey<Level> dimension, LevelStem stem, boolean isDebug, long seed, List<CustomSpawner> customSpawners, boolean tickTime) {
        super(dimension, server.registryAccess(), false);
        this.server = server;
        this.levelData = levelData;
        this.stem = stem;
        if (stem != null) {
            // A level made from a dimension of the data takes its dimension type (and with it its height) from there.
            this.dimensionType = stem.type().value();
            this.minY = dimensionType.minY();
            this.height = dimensionType.height();
        }
        this.seed = new WorldOptions(seed, true, false).seed();
        this.customSpawners = customSpawners == null ? List.of() : List.copyOf(customSpawners);
        this.chunkSource = new ServerChunkCache(this, storage, null, server.getStructureTemplateManager(), executor, stem == null ? null : stem.generator(),
                server.getPlayerList().getViewDistance(), server.getPlayerList().getSimulationDistance(), false, null);
        this.entityManager = new PersistentEntitySectionManager<>(new EntityStorage(
                new SimpleRegionStorage(new RegionStorageInfo(server.getWorldPath(LevelResource.ROOT).toString(), dimension, "entities"), dimensionFolder().resolve("entities")), this),
                entity -> entity.chunkPosition().pack());
        // The End's fight is read back from the level's saved data, as the level saved it.
        this.dragonFight = dimension == Level.END
                ? new net.minecraft.world.level.dimension.end.EndDragonFight(getDataStorage().computeIfAbsent(net.minecraft.world.level.dimension.end.EndDragonFight.Data.TYPE))
                : null;
    }

    public net.minecraft.world.level.dimension.end.EndDragonFight getDragonFight() {
        return dragonFight;
    }

    @Override
    public MinecraftServer getServer() {
        return server;
    }

    public ServerLevelData getLevelData() {
        return levelData;
    }

    public LevelData.RespawnData getRespawnData() {
        return levelData == null ? null : levelData.getRespawnData();
    }

    public long getSeed() {
        return seed;
    }

    @Override
    public GameRules getGameRules() {
        return super.getGameRules();
    }

    public ServerChunkCache getChunkSource() {
        return chunkSource;
    }

    /** A chunk of this level goes through its chunk cache, which loads it when asked to. */
    @Override
    public net.minecraft.world.level.chunk.ChunkAccess getChunk(int x, int z, net.minecraft.world.level.chunk.status.ChunkStatus status, boolean create) {
        return chunkSource.getChunk(x, z, create);
    }

    /** The biome at a position: its chunk's, once the chunk has its biomes; otherwise the level's. */
    @Override
    public Holder<net.minecraft.world.level.biome.Biome> getBiome(BlockPos pos) {
        LevelChunk chunk = heldChunk(pos.getX() >> 4, pos.getZ() >> 4);
        Holder<net.minecraft.world.level.biome.Biome> biome = chunk == null ? null : chunk.getNoiseBiome(pos.getX() >> 2, pos.getY() >> 2, pos.getZ() >> 2);
        return biome != null ? biome : super.getBiome(pos);
    }

    /** Whether the chunk is loaded, as its chunk cache answers. */
    @Override
    public boolean hasChunk(int x, int z) {
        return chunkSource == null ? super.hasChunk(x, z) : chunkSource.hasChunk(x, z);
    }

    /** The chunk this level holds at a chunk position, or null. */
    LevelChunk heldChunk(int x, int z) {
        return chunks.get(net.minecraft.world.level.ChunkPos.pack(x, z));
    }

    /** Holds a chunk the chunk cache loaded; the entities saved in it come back into the level after it (at the server's next tasks), as the game loads them apart. */
    void holdChunk(LevelChunk chunk) {
        chunks.put(chunk.getPos().pack(), chunk);
        server.execute(() -> {
            if (heldChunk(chunk.getPos().x(), chunk.getPos().z()) == chunk) entityManager.loadChunk(chunk.getPos().pack(), this::addFreshEntity);
        });
    }

    /** A block of a chunk not loaded is read through the chunk, loaded for it (as the game loads a chunk asked for), unless a chunk is being generated. */
    @Override
    public BlockState getBlockState(BlockPos pos) {
        loadChunkOf(pos);
        return super.getBlockState(pos);
    }

    @Override
    public BlockEntity getBlockEntity(BlockPos pos) {
        loadChunkOf(pos);
        return super.getBlockEntity(pos);
    }

    private void loadChunkOf(BlockPos pos) {
        int x = pos.getX() >> 4, z = pos.getZ() >> 4;
        if (chunkSource != null && heldChunk(x, z) == null && !chunkSource.generating() && isInWorldBounds(pos)) chunkSource.getChunk(x, z, true);
    }

    /** The chunks this level holds. */
    List<LevelChunk> heldChunks() {
        return List.copyOf(chunks.values());
    }

    /** An unloading chunk: its entities are saved and unload with it, and the level lets go of its blocks and block entities. */
    void unload(LevelChunk chunk) {
        entityManager.unloadChunk(chunk.getPos().pack(), entity -> entity.remove(Entity.RemovalReason.UNLOADED_TO_CHUNK));
        forgetChunk(chunk.getPos());
    }

    public SavedDataStorage getDataStorage() {
        if (dataStorage == null) dataStorage = new SavedDataStorage(dimensionFolder().resolve("data"), server.registryAccess());
        return dataStorage;
    }

    java.nio.file.Path dimensionFolder() {
        java.nio.file.Path root = server.getWorldPath(LevelResource.ROOT);
        return dimension() == Level.OVERWORLD ? root
                : root.resolve("dimensions").resolve(dimension().identifier().getNamespace()).resolve(dimension().identifier().getPath());
    }

    public StructureManager structureManager() {
        return structureManager;
    }

    public net.minecraft.world.level.levelgen.structure.templatesystem.StructureTemplateManager getStructureTemplateManager() {
        return server.getStructureTemplateManager();
    }

    public PoiManager getPoiManager() {
        return poiManager;
    }

    public LevelDebugSynchronizers debugSynchronizers() {
        return debugSynchronizers;
    }

    public RecipeManager recipeAccess() {
        return server.getRecipeManager();
    }

    public boolean isSpawnerBlockEnabled() {
        return true;
    }

    /** A block's crack stage goes to the players within 32 blocks of it, but the breaker. */
    @Override
    public void destroyBlockProgress(int breakerId, net.minecraft.core.BlockPos pos, int progress) {
        for (ServerPlayer player : players()) {
            if (player.getId() == breakerId || player.connection == null) continue;
            double dx = pos.getX() - player.getX(), dy = pos.getY() - player.getY(), dz = pos.getZ() - player.getZ();
            if (dx * dx + dy * dy + dz * dz < 1024.0) player.connection.send(new net.minecraft.network.protocol.game.ClientboundBlockDestructionPacket(breakerId, pos, progress));
        }
    }

    @Override
    public List<ServerPlayer> players() {
        List<ServerPlayer> out = new ArrayList<>();
        for (Entity entity : entities) if (entity instanceof ServerPlayer player) out.add(player);
        return out;
    }

    public Entity getEntityInAnyDimension(UUID id) {
        for (ServerLevel level : server.getAllLevels()) {
            Entity entity = level.getEntity(id);
            if (entity != null) return entity;
        }
        return null;
    }

    /**
     * An entity added to the level loads in it (its chunk map tracks it), firing Fabric's ENTITY_LOAD; a mob is first
     * offered to ALLOW_LOAD with the reason it was made for (a summon's COMMAND, a child's BREEDING), which may keep it out.
     */
    @Override
    public boolean addFreshEntity(Entity entity) {
        if (!(entity instanceof ServerPlayer) && !net.fabricmc.fabric.api.event.lifecycle.v1.ServerEntityEvents.ALLOW_LOAD.invoker().allowLoad(entity, this,
                entity.spawnReason == null ? net.minecraft.world.entity.EntitySpawnReason.LOAD : entity.spawnReason, false)) return false;
        if (!super.addFreshEntity(entity)) return false;
        if (!(entity instanceof ServerPlayer)) entityManager.addEntity(entity);
        chunkSource.chunkMap.addEntity(entity);
        net.fabricmc.fabric.api.event.lifecycle.v1.ServerEntityEvents.ENTITY_LOAD.invoker().onLoad(entity, this);
        return true;
    }

    /** An entity the level held unloads from it when removed (its chunk map stops tracking it), firing Fabric's ENTITY_UNLOAD. */
    @Override
    public void onEntityRemoved(Entity entity) {
        if (!entities.remove(entity)) return;
        entityManager.removeEntity(entity);
        chunkSource.chunkMap.removeEntity(entity);
        net.fabricmc.fabric.api.event.lifecycle.v1.ServerEntityEvents.ENTITY_UNLOAD.invoker().onUnload(entity, this);
    }

    @Override
    protected LevelEntityGetter<Entity> getEntities() {
        return super.getEntities();
    }

    public List<? extends EnderDragon> getDragons() {
        List<EnderDragon> out = new ArrayList<>();
        for (Entity entity : entities) if (entity instanceof EnderDragon dragon && dragon.isAlive()) out.add(dragon);
        return out;
    }

    /** A changed block is sent to the players watching its chunk, through the chunk cache. */
    @Override
    public void sendBlockUpdated(BlockPos pos, BlockState oldState, BlockState newState, int flags) {
        chunkSource.blockChanged(pos);
    }

    /** An entity riding nothing ticks, then each of its passengers takes its ride tick, and theirs after them. */
    public void tickNonPassenger(Entity entity) {
        entity.tick();
        for (Entity passenger : entity.getPassengers()) tickPassenger(entity, passenger);
    }

    /** A passenger still riding the vehicle takes its ride tick (its tick, then the vehicle seats it); one that left it stops riding. */
    private void tickPassenger(Entity vehicle, Entity passenger) {
        if (passenger.isRemoved() || passenger.getVehicle() != vehicle) {
            passenger.stopRiding();
            return;
        }
        passenger.rideTick();
        for (Entity rider : passenger.getPassengers()) tickPassenger(passenger, rider);
    }

    public boolean tryAddFreshEntityWithPassengers(Entity entity) {
        if (getEntity(entity.getUUID()) != null) return false;
        addFreshEntity(entity);
        for (Entity passenger : entity.getPassengers()) addFreshEntity(passenger);
        return true;
    }

    public net.minecraft.world.flag.FeatureFlagSet enabledFeatures() {
        return server.getEnabledFeatures();
    }

    public boolean isWaterAt(BlockPos pos) {
        return getFluidState(pos).is(net.minecraft.tags.FluidTags.WATER);
    }

    public int getEffectiveSkyBrightness(BlockPos pos) {
        return Math.max(0, getBrightness(net.minecraft.world.level.LightLayer.SKY, pos) - getSkyDarken());
    }

    /** Within a section of one holding a village point of interest that the level's POI manager keeps. */
    public boolean isVillage(BlockPos pos) {
        return poiManager.sectionsToVillage(net.minecraft.core.SectionPos.of(pos)) <= 1;
    }

    /** The level's points of interest follow its blocks: a block that is one (a bed's head, a bell, a job site) is kept, one replaced is dropped. */
    @Override
    public void onBlockStateChange(BlockPos pos, BlockState old, BlockState now) {
        var before = net.minecraft.world.entity.ai.village.poi.PoiTypes.forState(old);
        var after = net.minecraft.world.entity.ai.village.poi.PoiTypes.forState(now);
        if (before.equals(after)) return;
        if (before.isPresent()) poiManager.remove(pos);
        after.ifPresent(type -> poiManager.add(pos, type));
    }

    public boolean isRaided(BlockPos pos) {
        return getRaidAt(pos) != null;
    }

    /** The raid within 96 blocks of the position. */
    public Raid getRaidAt(BlockPos pos) {
        return raids.getNearbyRaid(pos, 9216);
    }

    public Raids getRaids() {
        return raids;
    }

    public <T extends ParticleOptions> int sendParticles(T particle, double x, double y, double z, int count, double dx, double dy, double dz, double speed) {
        return players().size();
    }

    public <T extends ParticleOptions> int sendParticles(T particle, boolean force, boolean alwaysShow, double x, double y, double z, int count,
            double dx, double dy, double dz, double speed) {
        return players().size();
    }

    public <T extends ParticleOptions> boolean sendParticles(ServerPlayer player, T particle, boolean force, boolean alwaysShow, double x, double y,
            double z, int count, double dx, double dy, double dz, double speed) {
        return player.level() == this;
    }

    @Override
    public void playSound(Entity except, double x, double y, double z, net.minecraft.sounds.SoundEvent sound, net.minecraft.sounds.SoundSource source,
            float volume, float pitch) {
        net.minecraft.core.Holder<net.minecraft.sounds.SoundEvent> holder = net.minecraft.core.registries.BuiltInRegistries.SOUND_EVENT.wrapAsHolder(sound);
        double range = volume > 1.0F ? 16.0 * volume : 16.0;
        net.minecraft.network.protocol.game.ClientboundSoundPacket packet = new net.minecraft.network.protocol.game.ClientboundSoundPacket(holder, source, x, y, z,
                volume, pitch, getRandom().nextLong());
        for (ServerPlayer player : players()) {
            if (player == except || player.connection == null) continue;
            double dx = player.getX() - x, dy = player.getY() - y, dz = player.getZ() - z;
            if (dx * dx + dy * dy + dz * dz <= range * range) player.connection.send(packet);
        }
    }

    @Override
    public void playSound(Entity except, BlockPos pos, net.minecraft.sounds.SoundEvent sound, net.minecraft.sounds.SoundSource source, float volume, float pitch) {
        playSound(except, pos.getX() + 0.5, pos.getY() + 0.5, pos.getZ() + 0.5, sound, source, volume, pitch);
    }

    @Override
    public void levelEvent(Entity source, int type, BlockPos pos, int data) {
        super.levelEvent(source, type, pos, data);
    }

    /**
     * A game event at a position reaches the listeners registered in the level within its notification radius: each
     * whose own radius takes in the position handles it (a sculk sensor's vibration listener). Nothing travels or is occluded.
     */
    public void gameEvent(Holder<GameEvent> event, Vec3 pos, GameEvent.Context context) {
        int reach = event.value().notificationRadius();
        for (var listener : List.copyOf(gameEventListeners.values())) {
            var at = listener.getListenerSource().getPosition(this);
            if (at.isEmpty()) continue;
            double distance = at.get().distanceToSqr(pos);
            int radius = Math.min(reach, listener.getListenerRadius());
            if (distance <= (double) radius * radius) listener.handleGameEvent(this, event, context, pos);
        }
        // An entity that carries a listener (an allay) hears it the same way.
        for (Entity entity : getEntitiesOfClass(Entity.class, new net.minecraft.world.phys.AABB(pos, pos).inflate(reach), entity -> entity instanceof net.minecraft.world.level.gameevent.GameEventListener.Provider<?>)) {
            var listener = ((net.minecraft.world.level.gameevent.GameEventListener.Provider<?>) entity).getListener();
            int radius = Math.min(reach, listener.getListenerRadius());
            if (listener.getListenerSource().getPosition(this).filter(at -> at.distanceToSqr(pos) <= (double) radius * radius).isPresent()) listener.handleGameEvent(this, event, context, pos);
        }
    }

    @Override
    public void gameEvent(Holder<GameEvent> event, BlockPos pos, GameEvent.Context context) {
        gameEvent(event, Vec3.atCenterOf(pos), context);
    }

    @Override
    public void gameEvent(Entity source, Holder<GameEvent> event, Vec3 pos) {
        gameEvent(event, pos, GameEvent.Context.of(source));
    }

    public void tick(BooleanSupplier hasTimeLeft) {
        setGameTime(getGameTime() + 1);
        if (getGameRules().get(GameRules.ADVANCE_TIME)) setDayTime(getDayTime() + 1);
        List<ServerPlayer> players = players();
        sleepStatus.update(players);
        if (sleepStatus.areEnoughDeepSleeping(100, players)) {
            // Enough sleepers skip the night to the next morning, and everyone in bed wakes.
            setDayTime(getDayTime() + 24000L - getDayTime() % 24000L);
            for (ServerPlayer sleeper : players) if (sleeper.isSleeping()) sleeper.stopSleepInBed(false, false);
            sleepStatus.removeAllSleepers();
        }
        chunkSource.tick(hasTimeLeft, true);
        raids.tick(this);
        runScheduledTicks(Block.class);
        runScheduledTicks(Fluid.class);
        for (Entity entity : new ArrayList<>(entities)) {
            if (!entity.isRemoved() && !entity.isPassenger()) tickNonPassenger(entity);
        }
        for (BlockEntity blockEntity : new ArrayList<>(blockEntities.values())) {
            if (!blockEntity.isRemoved() && blockEntity.getLevel() == this) tickBlockEntity(blockEntity);
        }
    }

    /**
     * Now and then (one chunk tick in 48) the weather reaches a random column of the chunk (tickPrecipitation); then a random
     * tick for randomTickSpeed places in each section of the chunk that holds blocks, as the game picks them.
     */
    public void tickChunk(LevelChunk chunk, int randomTickSpeed) {
        if (random.nextInt(48) == 0) tickPrecipitation(new BlockPos(chunk.getPos().getMinBlockX() + random.nextInt(16), 0, chunk.getPos().getMinBlockZ() + random.nextInt(16)));
        if (randomTickSpeed <= 0) return;
        java.util.Set<Integer> sections = new java.util.TreeSet<>();
        net.minecraft.world.level.chunk.LevelChunkSection[] held = chunk.getSections();
        for (int i = 0; i < held.length; i++) if (!held[i].hasOnlyAir()) sections.add(chunk.getSectionYFromSectionIndex(i));
        for (int section : sections) {
            for (int i = 0; i < randomTickSpeed; i++) {
                BlockPos pos = new BlockPos(chunk.getPos().getMinBlockX() + random.nextInt(16), (section << 4) + random.nextInt(16),
                        chunk.getPos().getMinBlockZ() + random.nextInt(16));
                BlockState state = getBlockState(pos);
                if (state.isRandomlyTicking()) state.randomTick(this, pos, random);
                FluidState fluid = state.getFluidState();
                if (fluid.isRandomlyTicking()) fluid.randomTick(this, pos, random);
            }
        }
    }

    @Override
    public void scheduleTick(BlockPos pos, Block block, int delay) {
        schedule(pos, block, delay);
    }

    @Override
    public void scheduleTick(BlockPos pos, Fluid fluid, int delay) {
        schedule(pos, fluid, delay);
    }

    private void schedule(BlockPos pos, Object type, int delay) {
        BlockPos key = pos.immutable();
        for (ScheduledTick tick : scheduledTicks) if (tick.pos().equals(key) && tick.type() == type) return;
        scheduledTicks.add(new ScheduledTick(key, type, getGameTime() + delay, scheduledTickCount++));
    }

    /** Runs the block (or fluid) ticks whose time has come, for the block (or fluid) still at their place. */
    private void runScheduledTicks(Class<?> kind) {
        List<ScheduledTick> due = new ArrayList<>();
        for (ScheduledTick tick : scheduledTicks) if (kind.isInstance(tick.type()) && tick.time() <= getGameTime()) due.add(tick);
        if (due.isEmpty()) return;
        scheduledTicks.removeAll(due);
        due.sort(java.util.Comparator.comparingLong(ScheduledTick::time).thenComparingLong(ScheduledTick::order));
        for (ScheduledTick tick : due) {
            BlockState state = getBlockState(tick.pos());
            if (tick.type() instanceof Block block) {
                if (state.is(block)) state.tick(this, tick.pos(), random);
            } else {
                FluidState fluid = state.getFluidState();
                if (fluid.is((Fluid) tick.type())) fluid.tick(this, tick.pos(), state);
            }
        }
    }

    @SuppressWarnings("unchecked")
    private <T extends BlockEntity> void tickBlockEntity(T blockEntity) {
        BlockState state = getBlockState(blockEntity.getBlockPos());
        if (!(state.getBlock() instanceof EntityBlock block)) return;
        BlockEntityTicker<T> ticker = block.getTicker(this, state, (BlockEntityType<T>) blockEntity.getType());
        if (ticker != null) ticker.tick(this, blockEntity.getBlockPos(), state, blockEntity);
    }

    /** Saves the level's chunks and entities, and its saved data, the End's dragon fight with it. */
    public void save(ProgressListener listener, boolean flush, boolean skipSave) {
        chunkSource.save(flush);
        if (skipSave) return;
        entityManager.saveAll();
        if (dragonFight != null) getDataStorage().set(net.minecraft.world.level.dimension.end.EndDragonFight.Data.TYPE, dragonFight.saveData());
        getDataStorage().saveAndJoin();
    }

    /** Tells the level's players of an entity's event. */
    @Override
    public void broadcastEntityEvent(Entity entity, byte event) {
        for (ServerPlayer player : players()) {
            if (player.connection != null) player.connection.send(new net.minecraft.network.protocol.game.ClientboundEntityEventPacket(entity, event));
        }
    }

    /** Weather at one column: while it rains, snow settles on top where the biome lets it snow. */
    public void tickPrecipitation(BlockPos pos) {
        BlockPos top = getHeightmapPos(net.minecraft.world.level.levelgen.Heightmap.Types.MOTION_BLOCKING, pos);
        if (isRaining() && getBiome(top).value().shouldSnow(this, top)) setBlockAndUpdate(top, net.minecraft.world.level.block.Blocks.SNOW.defaultBlockState());
    }
}
