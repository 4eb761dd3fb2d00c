// Stand-in for Minecraft's net.minecraft.server.players.PlayerList: the players on the server, the operators, the bans and the whitelist.
package net.minecraft.server.players;

import com.google.gson.JsonElement;
import com.google.gson.JsonParser;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import net.minecraft.network.Connection;
import net.minecraft.network.chat.Component;
import net.minecraft.network.protocol.Packet;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.network.CommonListenerCookie;
import net.minecraft.server.network.ServerGamePacketListenerImpl;
import net.minecraft.world.level.storage.LevelResource;
import net.minecraft.world.level.storage.PlayerDataStorage;

public class PlayerList {
    private final MinecraftServer server;
    private final List<ServerPlayer> players = new CopyOnWriteArrayList<>();
    private final Set<UUID> ops = ConcurrentHashMap.newKeySet();
    private final UserBanList bans = new UserBanList();
    private final Set<UUID> whiteList = ConcurrentHashMap.newKeySet();
    private final java.util.Map<UUID, net.minecraft.stats.ServerStatsCounter> stats = new ConcurrentHashMap<>();
    private final int maxPlayers;
    private final int viewDistance = 10;
    private final int simulationDistance = 10;

    public PlayerList(MinecraftServer server, int maxPlayers) {
        this.server = server;
        this.maxPlayers = maxPlayers;
    }

    public MinecraftServer getServer() {
        return server;
    }

    public Component canPlayerLogin(java.net.SocketAddress address, NameAndId profile) {
        if (bans.isBanned(profile)) return Component.translatable("multiplayer.disconnect.banned");
        if (!isWhiteListed(profile)) return Component.translatable("multiplayer.disconnect.not_whitelisted");
        if (players.size() >= maxPlayers && !isOp(profile)) return Component.translatable("multiplayer.disconnect.server_full");
        return null;
    }

    /** Writes the player's data file in the world's player data folder, and its statistics in the stats folder. */
    protected void save(ServerPlayer player) {
        new PlayerDataStorage(server.getWorldPath(LevelResource.PLAYER_DATA_DIR)).save(player);
        player.getStats().save();
    }

    /** A player's statistics: those held for it while it plays, else read from its file in the world's stats folder (stats/UUID.json). */
    public net.minecraft.stats.ServerStatsCounter getPlayerStats(net.minecraft.world.entity.player.Player player) {
        return stats.computeIfAbsent(player.getUUID(), id -> new net.minecraft.stats.ServerStatsCounter(server.getWorldPath(LevelResource.PLAYER_STATS_DIR).resolve(id + ".json")));
    }

    /** Reads the player's data file, if the world has one, into the player (through Entity.load). */
    public java.util.Optional<net.minecraft.nbt.CompoundTag> load(ServerPlayer player) {
        java.util.Optional<net.minecraft.nbt.CompoundTag> saved = new PlayerDataStorage(server.getWorldPath(LevelResource.PLAYER_DATA_DIR)).load(player.getStringUUID());
        saved.ifPresent(tag -> player.load(net.minecraft.world.level.storage.TagValueInput.create(net.minecraft.util.ProblemReporter.DISCARDING, server.registryAccess(), tag)));
        return saved;
    }

    /** Saves every player on the server (the server's stop does). */
    public void saveAll() {
        for (ServerPlayer player : players) save(player);
    }

    public void placeNewPlayer(Connection connection, ServerPlayer player, CommonListenerCookie cookie) {
        // A player saved before comes back with its data, in the level its data names.
        load(player).flatMap(tag -> tag.getString("Dimension")).map(id -> server.getLevel(net.minecraft.resources.ResourceKey.create(
                net.minecraft.core.registries.Registries.DIMENSION, net.minecraft.resources.Identifier.parse(id)))).ifPresent(player::setLevel);
        new ServerGamePacketListenerImpl(server, connection, player, cookie);
        // The player's inventory and its changes go to the player's client.
        player.initMenu(player.inventoryMenu);
        server.services().nameToIdCache().add(player.nameAndId());
        players.add(player);
        net.minecraft.world.level.storage.LevelData.RespawnData spawn = player.level() instanceof net.minecraft.server.level.ServerLevel level ? level.getRespawnData() : null;
        if (spawn != null && player.position().equals(net.minecraft.world.phys.Vec3.ZERO)) player.snapTo(net.minecraft.world.phys.Vec3.atBottomCenterOf(spawn.pos()), spawn.yaw(), spawn.pitch());
        // Everyone's tab list gets the new player; the new player's gets everyone.
        for (ServerPlayer other : players)
            if (other != player && other.connection != null) other.connection.send(net.minecraft.network.protocol.game.ClientboundPlayerInfoUpdatePacket.createPlayerInitializing(List.of(player)));
        player.connection.send(net.minecraft.network.protocol.game.ClientboundPlayerInfoUpdatePacket.createPlayerInitializing(players));
        server.getScoreboard().sendScoreboard(player);
        player.level().addFreshEntity(player);
        // Fabric sends the joined player its own synced attachments.
        net.fabricmc.fabric.impl.attachment.sync.AttachmentSync.sendAll(player, player);
    }

    /** A leaving player is saved and leaves the list and its level. */
    public void remove(ServerPlayer player) {
        net.fabricmc.fabric.api.entity.event.v1.ServerPlayerEvents.LEAVE.invoker().onLeave(player);
        save(player);
        players.remove(player);
        stats.remove(player.getUUID());
        player.remove(net.minecraft.world.entity.Entity.RemovalReason.UNLOADED_WITH_PLAYER);
    }

    /**
     * Brings a player back at its respawn point (or the world's spawn) and fires Fabric's AFTER_RESPAWN. The stand-in
     * revives the same object (old and new player are one, so the reason it would be removed for goes unused): the mod's
     * listeners and restoreFrom mixins read the old player's state, which is that object's, and the host, its connection
     * and tests keep their player. As Fabric does, a death keeps only the attachments copied on death.
     */
    public ServerPlayer respawn(ServerPlayer player, boolean keepAllPlayerData, net.minecraft.world.entity.Entity.RemovalReason reason) {
        if (!keepAllPlayerData) net.fabricmc.fabric.impl.attachment.AttachmentRegistryImpl.attachments(player).keySet().removeIf(type -> !type.copyOnDeath());
        player.restoreFrom(player, keepAllPlayerData);
        net.minecraft.world.level.storage.LevelData.RespawnData spawn = player.getRespawnConfig() != null ? player.getRespawnConfig().respawnData() : server.overworld().getRespawnData();
        net.minecraft.server.level.ServerLevel level = server.getLevel(spawn.dimension());
        player.teleport(new net.minecraft.world.level.portal.TeleportTransition(level == null ? server.overworld() : level, net.minecraft.world.phys.Vec3.atBottomCenterOf(spawn.pos()),
                net.minecraft.world.phys.Vec3.ZERO, spawn.yaw(), spawn.pitch(), net.minecraft.world.level.portal.TeleportTransition.DO_NOTHING));
        net.fabricmc.fabric.api.entity.event.v1.ServerPlayerEvents.AFTER_RESPAWN.invoker().afterRespawn(player, player, keepAllPlayerData);
        return player;
    }

    public List<ServerPlayer> getPlayers() {
        return players;
    }

    public ServerPlayer getPlayer(UUID id) {
        for (ServerPlayer player : players) if (player.getUUID().equals(id)) return player;
        return null;
    }

    public ServerPlayer getPlayerByName(String name) {
        for (ServerPlayer player : players) if (player.getGameProfile().name().equalsIgnoreCase(name)) return player;
        return null;
    }

    public int getPlayerCount() {
        return players.size();
    }

    public int getMaxPlayers() {
        return maxPlayers;
    }

    public int getViewDistance() {
        return viewDistance;
    }

    public int getSimulationDistance() {
        return simulationDistance;
    }

    public void op(NameAndId player) {
        ops.add(player.id());
    }

    public void deop(NameAndId player) {
        ops.remove(player.id());
    }

    public boolean isOp(NameAndId player) {
        return ops.contains(player.id());
    }

    /** Reads the whitelisted players (a JSON array of entries with their "uuid" and "name") from whitelist.json in the server's folder, if present. */
    public void loadWhiteList() {
        Path file = server.getFile("whitelist.json");
        if (!Files.isRegularFile(file)) return;
        try {
            for (JsonElement entry : JsonParser.parseString(Files.readString(file)).getAsJsonArray())
                whiteList.add(UUID.fromString(entry.getAsJsonObject().get("uuid").getAsString()));
        } catch (IOException error) {
            throw new UncheckedIOException(error);
        }
    }

    /** Whether the player may join while the server uses its whitelist. */
    public boolean isWhiteListed(NameAndId player) {
        return !server.isUsingWhitelist() || whiteList.contains(player.id());
    }

    public UserBanList getBans() {
        return bans;
    }

    public void broadcastSystemMessage(Component message, boolean overlay) {
        for (ServerPlayer player : players) player.sendSystemMessage(message, overlay);
    }

    /** A player's chat message, decorated as its bound chat type says, to every player (the stand-in's clients show it as a chat line). */
    public void broadcastChatMessage(net.minecraft.network.chat.PlayerChatMessage message, ServerPlayer sender, net.minecraft.network.chat.ChatType.Bound bound) {
        broadcastSystemMessage(bound.decorate(message.decoratedContent()), false);
    }

    public void broadcastAll(Packet<?> packet) {
        for (ServerPlayer player : players) if (player.connection != null) player.connection.send(packet);
    }
}
