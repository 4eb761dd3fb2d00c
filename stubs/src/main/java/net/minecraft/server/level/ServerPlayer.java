// Stand-in for Minecraft's net.minecraft.server.level.ServerPlayer: a player on the server; what the mod sends it goes out as packets on its connection.
package net.minecraft.server.level;

import com.mojang.authlib.GameProfile;
import java.util.OptionalInt;
import java.util.Set;
import net.minecraft.commands.CommandSource;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.core.GlobalPos;
import net.minecraft.network.chat.Component;
import net.minecraft.network.protocol.game.ClientboundContainerClosePacket;
import net.minecraft.network.protocol.game.ClientboundOpenScreenPacket;
import net.minecraft.network.protocol.game.ClientboundSetActionBarTextPacket;
import net.minecraft.network.protocol.game.ClientboundSystemChatPacket;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.PlayerAdvancements;
import net.minecraft.server.network.ServerGamePacketListenerImpl;
import net.minecraft.server.permissions.PermissionSet;
import net.minecraft.server.players.NameAndId;
import net.minecraft.stats.ServerRecipeBook;
import net.minecraft.stats.ServerStatsCounter;
import net.minecraft.stats.Stat;
import net.minecraft.world.MenuProvider;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.Relative;
import net.minecraft.world.entity.player.Input;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.GameType;
import net.minecraft.world.level.portal.TeleportTransition;
import net.minecraft.world.level.storage.LevelData;
import net.minecraft.world.level.storage.ValueInput;
import net.minecraft.world.level.storage.ValueOutput;
import net.minecraft.world.phys.Vec2;

/**
 * Keeps a server player's profile, game mode, stats, recipe book, respawn point and open menu, and
 * sends each change to the player's client as a packet. Each send is skipped while connection is
 * null.
 */
public class ServerPlayer extends Player implements CommandSource {
    public ServerGamePacketListenerImpl connection;
    public final ServerPlayerGameMode gameMode;
    public boolean seenCredits;
    public int damageCooldownTime;
    private final MinecraftServer server;
    private final GameProfile gameProfile;
    private final ServerStatsCounter stats;
    private final ServerRecipeBook recipeBook = new ServerRecipeBook();
    private final PlayerAdvancements advancements;
    private ClientInformation clientInformation;
    private long lastActionTime = net.minecraft.util.Util.getMillis();
    private Input lastClientInput = new Input(false, false, false, false, false, false, false);
    private Entity camera;
    private RespawnConfig respawnConfig;
    private ChunkTrackingView chunkTrackingView = ChunkTrackingView.EMPTY;
    private boolean disconnected;
    private boolean isChangingDimension;
    private int containerCounter;
    private net.minecraft.core.BlockPos raidOmenPosition;

    public ServerPlayer(MinecraftServer server, ServerLevel level, GameProfile gameProfile, ClientInformation clientInformation) {
        super(level, gameProfile.id(), gameProfile.name());
        this.server = server;
        this.gameProfile = gameProfile;
        this.clientInformation = clientInformation;
        this.gameMode = new ServerPlayerGameMode(this);
        // The player's statistics, as the world's stats folder holds them for it.
        this.stats = server.getPlayerList().getPlayerStats(this);
        this.advancements = new PlayerAdvancements(this);
        this.camera = this;
    }

    @Override
    public ServerLevel level() {
        return (ServerLevel) super.level();
    }

    @Override
    public MinecraftServer getServer() {
        return server;
    }

    public GameProfile getGameProfile() {
        return gameProfile;
    }

    public NameAndId nameAndId() {
        return new NameAndId(gameProfile);
    }

    public ClientInformation clientInformation() {
        return clientInformation;
    }

    public void updateOptions(ClientInformation information) {
        this.clientInformation = information;
    }

    public boolean isTextFilteringEnabled() {
        return clientInformation.textFilteringEnabled();
    }

    public ServerStatsCounter getStats() {
        return stats;
    }

    public void awardStat(Stat<?> stat, int amount) {
        if (stats != null) stats.increment(stat, amount);
    }

    public void resetStat(Stat<?> stat) {
        stats.setValue(stat, 0);
    }

    public ServerRecipeBook getRecipeBook() {
        return recipeBook;
    }

    public PlayerAdvancements getAdvancements() {
        return advancements;
    }

    public long getLastActionTime() {
        return lastActionTime;
    }

    public void resetLastActionTime() {
        lastActionTime = net.minecraft.util.Util.getMillis();
    }

    public Input getLastClientInput() {
        return lastClientInput;
    }

    public void setLastClientInput(Input input) {
        this.lastClientInput = input;
    }

    public Entity getCamera() {
        return camera == null ? this : camera;
    }

    public void setCamera(Entity entity) {
        this.camera = entity == null ? this : entity;
    }

    public RespawnConfig getRespawnConfig() {
        return respawnConfig;
    }

    /**
     * In this stub sendMessage is ignored. Minecraft's ServerPlayer tells the player their respawn
     * point was set when it is true and the point changes.
     */
    public void setRespawnPosition(RespawnConfig config, boolean sendMessage) {
        this.respawnConfig = config;
    }

    public ChunkTrackingView getChunkTrackingView() {
        return chunkTrackingView;
    }

    public void setChunkTrackingView(ChunkTrackingView view) {
        this.chunkTrackingView = view;
    }

    public void setExperienceLevels(int level) {
        experienceLevel = Math.max(0, level);
    }

    public net.minecraft.util.ProblemReporter.PathElement problemPath() {
        return () -> getGameProfile().name();
    }

    public void setRaidOmenPosition(net.minecraft.core.BlockPos pos) {
        this.raidOmenPosition = pos;
    }

    public net.minecraft.core.BlockPos getRaidOmenPosition() {
        return raidOmenPosition;
    }

    public int awardRecipes(java.util.Collection<net.minecraft.world.item.crafting.RecipeHolder<?>> recipes) {
        int added = 0;
        for (net.minecraft.world.item.crafting.RecipeHolder<?> recipe : recipes) {
            if (!recipeBook.contains(recipe.id())) {
                recipeBook.add(recipe.id());
                added++;
            }
        }
        return added;
    }

    public int resetRecipes(java.util.Collection<net.minecraft.world.item.crafting.RecipeHolder<?>> recipes) {
        int removed = 0;
        for (net.minecraft.world.item.crafting.RecipeHolder<?> recipe : recipes) {
            if (recipeBook.contains(recipe.id())) {
                recipeBook.remove(recipe.id());
                removed++;
            }
        }
        return removed;
    }

    /**
     * This is never true in this stub, because teleport does not raise it. In Minecraft it is true
     * while the player moves to another dimension.
     */
    public boolean isChangingDimension() {
        return isChangingDimension;
    }

    public boolean hasDisconnected() {
        return disconnected;
    }

    /**
     * In this stub this only raises the flag. Minecraft's disconnect also ejects passengers and
     * wakes a sleeping player.
     */
    public void disconnect() {
        disconnected = true;
    }

    /** Changes the player's game mode and tells the player's client. */
    public boolean setGameMode(GameType gameType) {
        if (!gameMode.changeGameModeForPlayer(gameType)) return false;
        if (connection != null) connection.send(new net.minecraft.network.protocol.game.ClientboundGameEventPacket(net.minecraft.network.protocol.game.ClientboundGameEventPacket.CHANGE_GAME_MODE, gameType.getId()));
        return true;
    }

    public GameType gameMode() {
        return gameMode.getGameModeForPlayer();
    }

    @Override
    public boolean isCreative() {
        return gameMode != null && gameMode.getGameModeForPlayer() == GameType.CREATIVE;
    }

    @Override
    public boolean isSpectator() {
        return gameMode != null && gameMode.getGameModeForPlayer() == GameType.SPECTATOR;
    }

    public PermissionSet permissions() {
        return server == null ? PermissionSet.NO_PERMISSIONS : server.getProfilePermissions(nameAndId());
    }

    @Override
    public void sendSystemMessage(Component message) {
        sendSystemMessage(message, false);
    }

    @Override
    public void displayClientMessage(Component message, boolean overlay) {
        sendSystemMessage(message, overlay);
    }

    /**
     * In this stub the packet is sent whatever the client's chat visibility setting is.
     * Minecraft's ServerPlayer drops system messages that the client's settings hide.
     */
    public void sendSystemMessage(Component message, boolean overlay) {
        if (!overlay) super.sendSystemMessage(message);
        if (connection != null) connection.send(new ClientboundSystemChatPacket(message, overlay));
    }

    public void sendOverlayMessage(Component message) {
        if (connection != null) connection.send(new ClientboundSetActionBarTextPacket(message));
    }

    /**
     * This is fixed to true in this stub. In Minecraft it follows the sendCommandFeedback game
     * rule, so command success messages can be turned off.
     */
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
        return true;
    }

    public CommandSourceStack createCommandSourceStack() {
        return new CommandSourceStack(this, position(), new Vec2(getXRot(), getYRot()), level(), permissions(),
                getGameProfile().name(), getDisplayName(), server, this);
    }

    private int nextContainerCounter() {
        containerCounter = containerCounter % 100 + 1;
        return containerCounter;
    }

    public OptionalInt openMenu(MenuProvider provider) {
        if (provider == null) return OptionalInt.empty();
        if (containerMenu != null && containerMenu != inventoryMenu) closeContainer();
        int id = nextContainerCounter();
        AbstractContainerMenu menu = provider.createMenu(id, getInventory(), this);
        if (menu == null) return OptionalInt.empty();
        if (connection != null) connection.send(new ClientboundOpenScreenPacket(menu.containerId, menu.getType(), provider.getDisplayName()));
        initMenu(menu);
        containerMenu = menu;
        return OptionalInt.of(menu.containerId);
    }

    // The menu's contents and their changes go to the player's client.
    public void initMenu(AbstractContainerMenu menu) {
        menu.setSynchronizer(new net.minecraft.world.inventory.ContainerSynchronizer() {
            @Override
            public void sendInitialData(AbstractContainerMenu menu, java.util.List<ItemStack> items, ItemStack carried, int[] data) {
                if (connection == null) return;
                connection.send(new net.minecraft.network.protocol.game.ClientboundContainerSetContentPacket(menu.containerId, menu.incrementStateId(), items, carried));
                for (int i = 0; i < data.length; i++) sendDataChange(menu, i, data[i]);
            }

            @Override
            public void sendSlotChange(AbstractContainerMenu menu, int slot, ItemStack stack) {
                if (connection != null) connection.send(new net.minecraft.network.protocol.game.ClientboundContainerSetSlotPacket(menu.containerId, menu.incrementStateId(), slot, stack));
            }

            @Override
            public void sendCarriedChange(AbstractContainerMenu menu, ItemStack stack) {
                if (connection != null) connection.send(new net.minecraft.network.protocol.game.ClientboundSetCursorItemPacket(stack));
            }

            @Override
            public void sendDataChange(AbstractContainerMenu menu, int id, int value) {
                if (connection != null) connection.send(new net.minecraft.network.protocol.game.ClientboundContainerSetDataPacket(menu.containerId, id, value));
            }
        });
    }

    public void closeContainer() {
        if (containerMenu != null && connection != null) connection.send(new ClientboundContainerClosePacket(containerMenu.containerId));
        doCloseContainer();
    }

    public void doCloseContainer() {
        if (containerMenu != null) containerMenu.removed(this);
        containerMenu = inventoryMenu;
    }

    @Override
    public void tick() {
        super.tick();
        foodData.tick(this);
        containerMenu.broadcastChanges();
        advancements.flushDirty(this, true);
        // A menu the player may no longer use (its block gone, the player too far) is closed.
        if (!containerMenu.stillValid(this)) closeContainer();
    }

    /** A hit from a player this player may not be harmed by (canHarmPlayer) does nothing. */
    @Override
    public boolean hurtServer(ServerLevel level, DamageSource source, float amount) {
        if (source.getEntity() instanceof Player attacker && !canHarmPlayer(attacker)) return false;
        return super.hurtServer(level, source, amount);
    }

    /** A player's death counts in its statistics. */
    @Override
    public void die(DamageSource source) {
        boolean counted = !dead;
        super.die(source);
        if (counted) awardStat(net.minecraft.stats.Stats.DEATHS);
    }

    public void drop(boolean all) {
        ItemStack selected = getInventory().getSelectedItem();
        if (selected.isEmpty()) return;
        drop(getInventory().removeItem(getInventory().getSelectedSlot(), all ? selected.getCount() : 1), false, true);
    }

    public void completeUsingItem() {
        super.completeUsingItem();
    }

    @Override
    public boolean teleportTo(ServerLevel level, double x, double y, double z, Set<Relative> relatives, float yRot, float xRot, boolean resetCamera) {
        return super.teleportTo(level, x, y, z, relatives, yRot, xRot, resetCamera);
    }

    @Override
    public ServerPlayer teleport(TeleportTransition transition) {
        // To another level, the player's client is first told to respawn in that dimension, before its chunks come.
        if (transition.newLevel() != level() && connection != null)
            connection.send(new net.minecraft.network.protocol.game.ClientboundRespawnPacket(createCommonSpawnInfo(transition.newLevel())));
        super.teleport(transition);
        return this;
    }

    /** What the player's client is told of a level it plays in: its dimension and that dimension's type. */
    public net.minecraft.network.protocol.game.CommonPlayerSpawnInfo createCommonSpawnInfo(ServerLevel level) {
        return new net.minecraft.network.protocol.game.CommonPlayerSpawnInfo(net.minecraft.core.Holder.direct(level.dimensionType()), level.dimension());
    }

    @Override
    public boolean startRiding(Entity vehicle, boolean force, boolean sendEvent) {
        return super.startRiding(vehicle, force, sendEvent);
    }

    @Override
    protected void addAdditionalSaveData(ValueOutput output) {
        super.addAdditionalSaveData(output);
        // The game modes, the level the player is in (read at join to place it there) and whether it saw the credits.
        output.putInt("playerGameType", gameMode.getGameModeForPlayer().getId());
        if (gameMode.getPreviousGameModeForPlayer() != null) output.putInt("previousPlayerGameType", gameMode.getPreviousGameModeForPlayer().getId());
        output.putString("Dimension", level().dimension().identifier().toString());
        output.putBoolean("seenCredits", seenCredits);
    }

    @Override
    protected void readAdditionalSaveData(ValueInput input) {
        super.readAdditionalSaveData(input);
        int previous = input.getIntOr("previousPlayerGameType", -1);
        gameMode.setGameModeForPlayer(GameType.byId(input.getIntOr("playerGameType", GameType.SURVIVAL.getId())), previous < 0 ? null : GameType.byId(previous));
        seenCredits = input.getBooleanOr("seenCredits", false);
    }

    public void restoreFrom(ServerPlayer original, boolean alive) {
        // Revived in place after a death (PlayerList.respawn), the player starts as a new one would: living, at full
        // health and food, with no effects, and without its experience unless the world keeps inventories.
        if (original == this && !alive) {
            dead = false;
            deathTime = 0;
            removeAllEffects();
            setHealth(getMaxHealth());
            foodData = new net.minecraft.world.food.FoodData();
            if (!level().getGameRules().get(net.minecraft.world.level.gamerules.GameRules.KEEP_INVENTORY)) {
                experienceLevel = 0;
                totalExperience = 0;
                experienceProgress = 0.0F;
            }
        }
        if (alive) {
            for (int slot = 0; slot < original.getInventory().getContainerSize(); slot++) getInventory().setItem(slot, original.getInventory().getItem(slot).copy());
            experienceLevel = original.experienceLevel;
            totalExperience = original.totalExperience;
            experienceProgress = original.experienceProgress;
        }
        seenCredits = original.seenCredits;
    }

    public void showEndCredits() {
        seenCredits = true;
    }

    @Override
    public void giveExperiencePoints(int points) {
        super.giveExperiencePoints(points);
    }

    public record RespawnConfig(LevelData.RespawnData respawnData, boolean forced) {
    }

    /**
     * Lies down in a bed within reach that nothing stands on: where the bed's rule lets it, the bed becomes the respawn
     * point first; then, where the rule lets one sleep now (at night in the overworld) and no monster near keeps the
     * player awake, the player sleeps.
     */
    @Override
    public com.mojang.datafixers.util.Either<BedSleepingProblem, net.minecraft.util.Unit> startSleepInBed(net.minecraft.core.BlockPos pos) {
        if (isSleeping() || !isAlive()) return com.mojang.datafixers.util.Either.left(BedSleepingProblem.OTHER_PROBLEM);
        if (!(level().getBlockState(pos).getBlock() instanceof net.minecraft.world.level.block.AbstractBedBlock bed))
            return com.mojang.datafixers.util.Either.left(BedSleepingProblem.OTHER_PROBLEM);
        if (Math.abs(getX() - pos.getX() - 0.5) > 3.0 || Math.abs(getY() - pos.getY()) > 2.0 || Math.abs(getZ() - pos.getZ() - 0.5) > 3.0)
            return com.mojang.datafixers.util.Either.left(BedSleepingProblem.TOO_FAR_AWAY);
        if (level().getBlockState(pos.above()).blocksMotion()) return com.mojang.datafixers.util.Either.left(BedSleepingProblem.OBSTRUCTED);
        net.minecraft.world.attribute.BedRule rule = bed.getBedRule(level(), pos);
        if (rule.canSetSpawn(level()))
            setRespawnPosition(new RespawnConfig(LevelData.RespawnData.of(level().dimension(), pos, getYRot(), 0.0F), false), true);
        if (!rule.canSleep(level())) return com.mojang.datafixers.util.Either.left(BedSleepingProblem.NOT_POSSIBLE_NOW);
        if (!isCreative()) {
            net.minecraft.world.phys.AABB near = new net.minecraft.world.phys.AABB(pos).inflate(8.0, 5.0, 8.0);
            if (!level().getEntitiesOfClass(net.minecraft.world.entity.monster.Monster.class, near, monster -> monster.isPreventingPlayerRest(level(), this)).isEmpty())
                return com.mojang.datafixers.util.Either.left(BedSleepingProblem.NOT_SAFE);
        }
        return super.startSleepInBed(pos);
    }
}
