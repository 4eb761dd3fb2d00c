// Stand-in for Minecraft's net.minecraft.server.MinecraftServer: keeps its levels, player list, tick count, world path and queued tasks.
package net.minecraft.server;

import com.mojang.authlib.GameProfile;
import java.io.File;
import java.nio.file.Path;
import java.util.ArrayDeque;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Queue;
import java.util.Set;
import java.util.concurrent.Executor;
import net.minecraft.commands.CommandSource;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.core.RegistryAccess;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.permissions.PermissionSet;
import net.minecraft.server.players.NameAndId;
import net.minecraft.server.players.NameToIdCache;
import net.minecraft.server.players.PlayerList;
import net.minecraft.world.item.crafting.RecipeManager;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.gamerules.GameRules;
import net.minecraft.world.level.levelgen.structure.templatesystem.StructureTemplateManager;
import net.minecraft.world.level.storage.LevelResource;
import net.minecraft.world.phys.Vec2;
import net.minecraft.world.phys.Vec3;

/**
 * Imitates the game server: it holds levels keyed by dimension in insertion order, a player list,
 * managers for commands, scoreboard, recipes and similar, and a queue of tasks. createLevels loads
 * data packs, builds the overworld, nether and end from the configured world preset, and then adds
 * any further dimensions the packs declare; prepareLevels then loads the five-by-five chunks
 * around the overworld spawn. Each tickServer runs queued tasks, then queued packets, advances the
 * tick count and clock, ticks every level with its end-of-level event, fires the
 * end-of-server-tick event and records the tick's duration in a 100-slot ring. Tasks given to
 * execute wait in a synchronized queue until runAllTasks drains them, which happens on each tick
 * and in stopServer.
 */
public class MinecraftServer implements CommandSource, Executor {
    protected final Map<ResourceKey<Level>, ServerLevel> levels = new LinkedHashMap<>();
    private final Path worldPath;
    protected final Executor executor = Runnable::run;
    protected final net.minecraft.world.level.storage.LevelStorageSource.LevelStorageAccess storageSource;
    private final RegistryAccess.Mapped registryAccess = new RegistryAccess.Mapped();
    private final PlayerList playerList;
    private final Commands commands = new Commands();
    private final ServerScoreboard scoreboard = new ServerScoreboard(this);
    private final ServerAdvancementManager advancements = new ServerAdvancementManager();
    private final ServerTickRateManager tickRateManager = new ServerTickRateManager();
    private final Services services = new Services(new NameToIdCache());
    private final GameRules gameRules = new GameRules();
    private final RecipeManager recipeManager = new RecipeManager();
    private final StructureTemplateManager structureTemplateManager = new StructureTemplateManager();
    private final Queue<Runnable> tasks = new ArrayDeque<>();
    private final net.minecraft.world.clock.ServerClockManager clockManager = new net.minecraft.world.clock.ServerClockManager();
    private final net.minecraft.server.packs.repository.PackRepository packRepository = new net.minecraft.server.packs.repository.PackRepository();
    private final long[] tickTimesNanos = new long[100];
    private final Thread serverThread;
    private final net.minecraft.network.PacketProcessor packetProcessor;
    private volatile boolean running = true;
    private int tickCount;
    private net.minecraft.world.flag.FeatureFlagSet enabledFeatures = net.minecraft.world.flag.FeatureFlags.DEFAULT_FLAGS;
    private boolean dedicated;
    protected boolean onlineMode;
    protected boolean usingWhitelist;
    /** The world preset new worlds are made from (server.properties' level-type). */
    protected String levelType = "minecraft:normal";
    protected String localIp = "";
    protected int port = 25565;

    public MinecraftServer(Path worldPath) {
        this.worldPath = worldPath;
        this.storageSource = new net.minecraft.world.level.storage.LevelStorageSource(getServerDirectory()).createAccess(String.valueOf(worldPath.toAbsolutePath().getFileName()));
        this.serverThread = Thread.currentThread();
        this.playerList = new PlayerList(this, 20);
        this.packetProcessor = new net.minecraft.network.PacketProcessor(serverThread);
        net.minecraft.world.item.enchantment.Enchantments.bootstrap(registryAccess.lookupOrThrow(net.minecraft.core.registries.Registries.ENCHANTMENT));
        net.minecraft.world.level.block.entity.BannerPatterns.bootstrap(registryAccess.lookupOrThrow(net.minecraft.core.registries.Registries.BANNER_PATTERN));
        net.minecraft.world.item.equipment.trim.TrimMaterials.bootstrap(registryAccess.lookupOrThrow(net.minecraft.core.registries.Registries.TRIM_MATERIAL));
        net.minecraft.world.item.equipment.trim.TrimPatterns.bootstrap(registryAccess.lookupOrThrow(net.minecraft.core.registries.Registries.TRIM_PATTERN));
        // Vanilla potions are registered before the server reads any data that names them.
        java.util.Objects.requireNonNull(net.minecraft.world.item.alchemy.Potions.WATER);
    }

    public Path getWorldPath(LevelResource resource) {
        return worldPath.resolve(resource.getId()).normalize();
    }

    public Path getServerDirectory() {
        return worldPath.toAbsolutePath().getParent() == null ? worldPath : worldPath.toAbsolutePath().getParent();
    }

    public Path getFile(String name) {
        return getServerDirectory().resolve(name);
    }

    protected void createLevels() {
        DataPackLoader.load(this);
        // The overworld, nether and end are made from the world preset's dimensions, with their generators.
        Map<ResourceKey<net.minecraft.world.level.dimension.LevelStem>, net.minecraft.world.level.dimension.LevelStem> preset = registryAccess
                .lookupOrThrow(net.minecraft.core.registries.Registries.WORLD_PRESET).getOptional(net.minecraft.resources.Identifier.parse(levelType))
                .map(net.minecraft.world.level.levelgen.presets.WorldPreset::dimensions).orElse(Map.of());
        for (ResourceKey<Level> dimension : List.of(Level.OVERWORLD, Level.NETHER, Level.END)) {
            net.minecraft.world.level.storage.PrimaryLevelData data = new net.minecraft.world.level.storage.PrimaryLevelData(
                    new net.minecraft.world.level.storage.LevelData.RespawnData(net.minecraft.core.GlobalPos.of(dimension, new net.minecraft.core.BlockPos(0, 64, 0)), 0.0F, 0.0F));
            net.minecraft.world.level.dimension.LevelStem stem = preset.get(ResourceKey.create(net.minecraft.core.registries.Registries.LEVEL_STEM, dimension.identifier()));
            if (levels.containsKey(dimension)) continue;
            ServerLevel level = new ServerLevel(this, executor, storageSource, data, dimension, stem, false, 0L, List.of(), true);
            addLevel(level);
            // A new world's overworld spawn stands on the generator's ground at its middle (where it makes any).
            net.minecraft.world.level.chunk.ChunkGenerator generator = level.getChunkSource().getGenerator();
            int ground = generator == null ? level.getMinY() : generator.getBaseHeight(0, 0, net.minecraft.world.level.levelgen.Heightmap.Types.MOTION_BLOCKING, level, level.getChunkSource().randomState());
            if (dimension == Level.OVERWORLD && ground > level.getMinY())
                data.setRespawnData(new net.minecraft.world.level.storage.LevelData.RespawnData(net.minecraft.core.GlobalPos.of(dimension, new net.minecraft.core.BlockPos(0, ground, 0)), 0.0F, 0.0F));
        }
        for (Map.Entry<ResourceKey<Level>, net.minecraft.world.level.dimension.LevelStem> declared : DataPackLoader.dimensions(this).entrySet()) {
            if (!levels.containsKey(declared.getKey())) addLevel(new ServerLevel(this, executor, storageSource,
                    new net.minecraft.world.level.storage.DerivedLevelData(getWorldData(), getWorldData().overworldData()),
                    declared.getKey(), declared.getValue(), false, 0L, List.of(), false));
        }
    }

    /** Prepares the spawn area before anyone joins: the overworld's chunks within two of its spawn's chunk are loaded (generated if new). */
    public void prepareLevels() {
        ServerLevel overworld = overworld();
        net.minecraft.world.level.storage.LevelData.RespawnData spawn = overworld == null ? null : overworld.getRespawnData();
        if (spawn == null) return;
        int x = spawn.pos().getX() >> 4, z = spawn.pos().getZ() >> 4;
        for (int dx = -2; dx <= 2; dx++) for (int dz = -2; dz <= 2; dz++) overworld.getChunkSource().getChunk(x + dx, z + dz, true);
    }

    public void addLevel(ServerLevel level) {
        levels.put(level.dimension(), level);
    }

    public ServerLevel getLevel(ResourceKey<Level> dimension) {
        return levels.get(dimension);
    }

    public ServerLevel overworld() {
        return levels.get(Level.OVERWORLD);
    }

    public Iterable<ServerLevel> getAllLevels() {
        return List.copyOf(levels.values());
    }

    public Set<ResourceKey<Level>> levelKeys() {
        return levels.keySet();
    }

    public RegistryAccess.Mapped registryAccess() {
        return registryAccess;
    }

    public PlayerList getPlayerList() {
        return playerList;
    }

    public int getPlayerCount() {
        return playerList.getPlayerCount();
    }

    public int getMaxPlayers() {
        return playerList.getMaxPlayers();
    }

    public Commands getCommands() {
        return commands;
    }

    public ServerScoreboard getScoreboard() {
        return scoreboard;
    }

    public ServerAdvancementManager getAdvancements() {
        return advancements;
    }

    public ServerTickRateManager tickRateManager() {
        return tickRateManager;
    }

    public Services services() {
        return services;
    }

    public GameRules getGameRules() {
        return gameRules;
    }

    public RecipeManager getRecipeManager() {
        return recipeManager;
    }

    public StructureTemplateManager getStructureTemplateManager() {
        return structureTemplateManager;
    }

    public net.minecraft.world.level.storage.SavedDataStorage getDataStorage() {
        ServerLevel overworld = overworld();
        return overworld == null ? null : overworld.getDataStorage();
    }

    public net.minecraft.server.packs.repository.PackRepository getPackRepository() {
        return packRepository;
    }

    public net.minecraft.server.packs.resources.ResourceManager getResourceManager() {
        List<net.minecraft.server.packs.PackResources> layers = new java.util.ArrayList<>();
        for (net.minecraft.server.packs.repository.Pack pack : packRepository.getSelectedPacks()) pack.open().forEach(layers::add);
        return net.minecraft.server.packs.resources.ResourceManager.of(net.minecraft.server.packs.PackType.SERVER_DATA, layers);
    }

    /**
     * Reloads the server's data packs with the given packs selected; Fabric's END_DATA_PACK_RELOAD then hands its listeners
     * the resource manager over them. The data the start read into registries, recipes and advancements stays as it was.
     */
    public java.util.concurrent.CompletableFuture<Void> reloadResources(java.util.Collection<String> selectedIds) {
        packRepository.setSelected(selectedIds);
        net.fabricmc.fabric.api.event.lifecycle.v1.ServerLifecycleEvents.END_DATA_PACK_RELOAD.invoker().endDataPackReload(this, getResourceManager(), true);
        return java.util.concurrent.CompletableFuture.completedFuture(null);
    }

    public net.minecraft.world.level.storage.WorldData getWorldData() {
        return new net.minecraft.world.level.storage.WorldData() {
            @Override
            public net.minecraft.world.level.storage.ServerLevelData overworldData() {
                ServerLevel overworld = overworld();
                return overworld == null ? null : overworld.getLevelData();
            }

            @Override
            public net.minecraft.world.Difficulty getDifficulty() {
                ServerLevel overworld = overworld();
                return overworld == null ? null : overworld.getDifficulty();
            }

            @Override
            public boolean isHardcore() {
                ServerLevel overworld = overworld();
                return overworld != null && overworld.getLevelData() != null && overworld.getLevelData().isHardcore();
            }
        };
    }

    public net.minecraft.world.flag.FeatureFlagSet getEnabledFeatures() {
        return enabledFeatures;
    }

    public void setEnabledFeatures(net.minecraft.world.flag.FeatureFlagSet features) {
        this.enabledFeatures = features;
    }

    public int getTickCount() {
        return tickCount;
    }

    public long[] getTickTimesNanos() {
        return tickTimesNanos;
    }

    public long getAverageTickTimeNanos() {
        long sum = 0;
        int n = Math.min(tickCount, tickTimesNanos.length);
        for (int i = 0; i < n; i++) sum += tickTimesNanos[i];
        return n == 0 ? 0 : sum / n;
    }

    public void tickServer(java.util.function.BooleanSupplier hasTimeLeft) {
        long start = System.nanoTime();
        runAllTasks();
        packetProcessor.processQueuedPackets();
        tickCount++;
        clockManager.tick();
        tickChildren(hasTimeLeft);
        net.fabricmc.fabric.api.event.lifecycle.v1.ServerTickEvents.END_SERVER_TICK.invoker().onEndTick(this);
        tickTimesNanos[tickCount % tickTimesNanos.length] = System.nanoTime() - start;
    }

    public void processPacketsAndTick(boolean allowNextTick) {
        tickServer(() -> allowNextTick);
    }

    protected void tickChildren(java.util.function.BooleanSupplier hasTimeLeft) {
        for (ServerLevel level : getAllLevels()) {
            level.tick(hasTimeLeft);
            net.fabricmc.fabric.api.event.lifecycle.v1.ServerTickEvents.END_LEVEL_TICK.invoker().onEndTick(level);
        }
    }

    public void stopServer() {
        running = false;
        runAllTasks();
        getPlayerList().saveAll();
        for (ServerLevel level : getAllLevels()) level.save(null, true, false);
    }

    @Override
    public void execute(Runnable task) {
        synchronized (tasks) {
            tasks.add(task);
        }
    }

    public void runAllTasks() {
        while (true) {
            Runnable task;
            synchronized (tasks) {
                task = tasks.poll();
            }
            if (task == null) return;
            task.run();
        }
    }

    public net.minecraft.world.clock.ServerClockManager clockManager() {
        return clockManager;
    }

    public net.minecraft.network.PacketProcessor packetProcessor() {
        return packetProcessor;
    }

    public boolean isSingleplayerOwner(NameAndId profile) {
        GameProfile owner = getSingleplayerProfile();
        return owner != null && owner.id().equals(profile.id());
    }

    public boolean isSameThread() {
        return Thread.currentThread() == serverThread;
    }

    public boolean isRunning() {
        return running;
    }

    /**
     * The wait flag is ignored here, so this never joins the server thread; Minecraft's halt waits
     * for that thread to finish when the flag is true.
     */
    public void halt(boolean wait) {
        running = false;
    }

    /**
     * Nothing is saved in this stub and the result is always true; Minecraft's saveEverything
     * saves the players and every level.
     */
    public boolean saveEverything(boolean suppressLogs, boolean flush, boolean force) {
        return true;
    }

    public boolean isDedicatedServer() {
        return dedicated;
    }

    public void setDedicatedServer(boolean dedicated) {
        this.dedicated = dedicated;
    }

    public boolean isSingleplayer() {
        return !dedicated;
    }

    /**
     * Always null in this stub, so isSingleplayerOwner is always false; Minecraft returns the
     * profile of the player hosting a singleplayer world.
     */
    public GameProfile getSingleplayerProfile() {
        return null;
    }

    public boolean usesAuthentication() {
        return onlineMode;
    }

    public boolean isUsingWhitelist() {
        return usingWhitelist;
    }

    public String getLocalIp() {
        return localIp;
    }

    public int getPort() {
        return port;
    }

    public String getServerVersion() {
        return net.minecraft.SharedConstants.getCurrentVersion().name();
    }

    public Optional<ServerResourcePackInfo> getServerResourcePack() {
        return Optional.empty();
    }

    public PermissionSet getProfilePermissions(NameAndId profile) {
        return playerList.isOp(profile) ? PermissionSet.ALL_PERMISSIONS : PermissionSet.NO_PERMISSIONS;
    }

    /**
     * The source always sits at the origin in this stub, while Minecraft places the server's
     * command source at the overworld spawn.
     */
    public CommandSourceStack createCommandSourceStack() {
        ServerLevel overworld = overworld();
        return new CommandSourceStack(this, Vec3.ZERO, Vec2.ZERO, overworld, PermissionSet.ALL_PERMISSIONS, "Server",
                Component.literal("Server"), this, null);
    }

    @Override
    public void sendSystemMessage(Component message) {
        // Printed to standard output with a prefix, whereas Minecraft writes server messages to
        // its log.
        System.out.println("[server] " + standin.host.Printed.text(message));
    }

    @Override
    public boolean acceptsSuccess() {
        return true;
    }

    @Override
    public boolean acceptsFailure() {
        return true;
    }

    @Override
    public boolean shouldInformAdmins() {
        return false;
    }

    public record ServerResourcePackInfo(java.util.UUID id, String url, String hash, boolean isRequired, Component prompt) {
    }
}
