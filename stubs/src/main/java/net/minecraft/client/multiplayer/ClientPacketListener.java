// Stand-in for Minecraft's ClientPacketListener: keeps the player list, sends commands on its connection and handles the menu packets.
package net.minecraft.client.multiplayer;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.screens.MenuScreens;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.network.Connection;
import net.minecraft.network.protocol.game.ClientGamePacketListener;
import net.minecraft.network.protocol.game.ClientboundBlockUpdatePacket;
import net.minecraft.network.protocol.game.ClientboundContainerClosePacket;
import net.minecraft.network.protocol.game.ClientboundContainerSetContentPacket;
import net.minecraft.network.protocol.game.ClientboundContainerSetDataPacket;
import net.minecraft.network.protocol.game.ClientboundContainerSetSlotPacket;
import net.minecraft.network.protocol.game.ClientboundOpenScreenPacket;
import net.minecraft.network.protocol.game.ClientboundSetCursorItemPacket;
import net.minecraft.network.protocol.game.ServerboundChatCommandPacket;
import net.minecraft.world.inventory.AbstractContainerMenu;

/**
 * Handles game packets by changing the client's level, the player's menus and the scoreboard
 * directly, and keeps the player list and sent commands in memory. Most handlers do nothing while
 * there is no level or player.
 */
public class ClientPacketListener extends ClientCommonPacketListenerImpl implements ClientGamePacketListener {
    private final Map<UUID, PlayerInfo> players = new LinkedHashMap<>();
    private final List<String> commands = new ArrayList<>();
    private final ClientAdvancements advancements;
    private final net.minecraft.world.scores.Scoreboard scoreboard = new net.minecraft.world.scores.Scoreboard();

    public ClientPacketListener(Minecraft minecraft) {
        super(minecraft);
        advancements = new ClientAdvancements(minecraft);
    }

    public ClientPacketListener(Minecraft minecraft, Connection connection) {
        super(minecraft, connection);
        advancements = new ClientAdvancements(minecraft);
    }

    public ClientAdvancements getAdvancements() {
        return advancements;
    }

    public void handleUpdateAdvancementsPacket(net.minecraft.network.protocol.game.ClientboundUpdateAdvancementsPacket packet) {
        advancements.update(packet);
    }

    public Connection getConnection() {
        return connection;
    }

    /** The scoreboard the server shows, which the client's levels share (it stays through a change of dimension). */
    public net.minecraft.world.scores.Scoreboard scoreboard() {
        return scoreboard;
    }

    /** The server moved the player to another dimension: the client makes that dimension's level, of its type, and its player plays on there. */
    public void handleRespawn(net.minecraft.network.protocol.game.ClientboundRespawnPacket packet) {
        net.minecraft.network.protocol.game.CommonPlayerSpawnInfo spawn = packet.commonPlayerSpawnInfo();
        // Unlike Minecraft, which makes a new LocalPlayer on every respawn, this moves the same
        // player object into the new level, and a respawn into the current dimension changes
        // nothing.
        if (minecraft.level == null || minecraft.player == null || spawn.dimension().equals(minecraft.level.dimension())) return;
        ClientLevel level = new ClientLevel(this, spawn.dimension(), spawn.dimensionType(), minecraft.level.registryAccess());
        minecraft.level = level;
        minecraft.player.setLevel(level);
        level.addFreshEntity(minecraft.player);
    }

    public void sendCommand(String command) {
        // Each command is also recorded in order for commands(); Minecraft's listener keeps no
        // such list.
        commands.add(command);
        send(new ServerboundChatCommandPacket(command));
    }

    public List<String> commands() {
        return commands;
    }

    public Collection<PlayerInfo> getListedOnlinePlayers() {
        return players.values();
    }

    public PlayerInfo getPlayerInfo(UUID id) {
        return players.get(id);
    }

    public void addPlayerInfo(PlayerInfo info) {
        players.put(info.getProfile().id(), info);
    }

    /** Makes the client's side of the menu the server opened and shows the screen registered for its type. */
    public void handleOpenScreen(ClientboundOpenScreenPacket packet) {
        LocalPlayer player = minecraft.player;
        AbstractContainerMenu menu = packet.getType().create(packet.getContainerId(), player.getInventory());
        Screen screen = MenuScreens.create(packet.getType(), menu, player.getInventory(), packet.getTitle());
        if (screen == null) return;
        player.containerMenu = menu;
        minecraft.setScreenAndShow(screen);
    }

    /** A game event from the server: a change of game mode sets the client's game mode. */
    public void handleGameEvent(net.minecraft.network.protocol.game.ClientboundGameEventPacket packet) {
        // Only a game mode change is handled here; every other game event is ignored, while
        // Minecraft acts on many of them.
        if (packet.getEvent() == net.minecraft.network.protocol.game.ClientboundGameEventPacket.CHANGE_GAME_MODE && minecraft.gameMode != null)
            minecraft.gameMode.setLocalMode(net.minecraft.world.level.GameType.byId((int) packet.getParam()));
    }

    /** An entity the player starts seeing: the client's level gets its own copy, under the server's id (another player as a RemotePlayer of its listed profile). */
    public void handleAddEntity(net.minecraft.network.protocol.game.ClientboundAddEntityPacket packet) {
        ClientLevel level = minecraft.level;
        if (level == null || level.getEntity(packet.getId()) != null) return;
        net.minecraft.world.entity.Entity entity;
        if (packet.getType() == net.minecraft.world.entity.EntityTypes.PLAYER) {
            PlayerInfo info = getPlayerInfo(packet.getUUID());
            if (info == null) return;
            entity = new net.minecraft.client.player.RemotePlayer(level, info.getProfile());
        } else {
            entity = packet.getType().create(level, net.minecraft.world.entity.EntitySpawnReason.LOAD);
            if (entity == null) return;
        }
        entity.setId(packet.getId());
        entity.setUUID(packet.getUUID());
        entity.snapTo(packet.getX(), packet.getY(), packet.getZ(), packet.getYRot(), packet.getXRot());
        level.addFreshEntity(entity);
    }

    /** Players the server lists: the tab list shows them, and the client knows their profiles (their skins). */
    public void handlePlayerInfoUpdate(net.minecraft.network.protocol.game.ClientboundPlayerInfoUpdatePacket packet) {
        // Only profiles not yet listed are added; game mode, latency and removals are not applied,
        // unlike Minecraft, which applies each action the packet carries.
        for (com.mojang.authlib.GameProfile profile : packet.profiles()) if (!players.containsKey(profile.id())) addPlayerInfo(new PlayerInfo(profile));
    }

    /** The server's shown objectives, their scores and display slots: the client level's scoreboard takes them. */
    public void handleAddObjective(net.minecraft.network.protocol.game.ClientboundSetObjectivePacket packet) {
        if (minecraft.level == null) return;
        net.minecraft.world.scores.Scoreboard scoreboard = minecraft.level.getScoreboard();
        net.minecraft.world.scores.Objective objective = scoreboard.getObjective(packet.objectiveName());
        if (packet.method() == net.minecraft.network.protocol.game.ClientboundSetObjectivePacket.METHOD_ADD && objective == null)
            scoreboard.addObjective(packet.objectiveName(), net.minecraft.world.scores.criteria.ObjectiveCriteria.DUMMY, packet.displayName(), packet.renderType(), false, null);
        else if (packet.method() == net.minecraft.network.protocol.game.ClientboundSetObjectivePacket.METHOD_REMOVE && objective != null) scoreboard.removeObjective(objective);
        else if (objective != null) objective.setDisplayName(packet.displayName());
    }

    public void handleSetDisplayObjective(net.minecraft.network.protocol.game.ClientboundSetDisplayObjectivePacket packet) {
        if (minecraft.level == null) return;
        net.minecraft.world.scores.Scoreboard scoreboard = minecraft.level.getScoreboard();
        scoreboard.setDisplayObjective(packet.slot(), packet.objectiveName() == null ? null : scoreboard.getObjective(packet.objectiveName()));
    }

    public void handleSetScore(net.minecraft.network.protocol.game.ClientboundSetScorePacket packet) {
        net.minecraft.world.scores.Objective objective = minecraft.level == null ? null : minecraft.level.getScoreboard().getObjective(packet.objectiveName());
        if (objective != null) minecraft.level.getScoreboard().getOrCreatePlayerScore(net.minecraft.world.scores.ScoreHolder.forNameOnly(packet.owner()), objective).set(packet.score());
    }

    public void handleResetScore(net.minecraft.network.protocol.game.ClientboundResetScorePacket packet) {
        net.minecraft.world.scores.Objective objective = minecraft.level == null ? null : minecraft.level.getScoreboard().getObjective(packet.objectiveName());
        if (objective != null) minecraft.level.getScoreboard().resetSinglePlayerScore(net.minecraft.world.scores.ScoreHolder.forNameOnly(packet.owner()), objective);
    }

    /** An entity's synced data the server changed: the client's copy takes it. */
    public void handleSetEntityData(net.minecraft.network.protocol.game.ClientboundSetEntityDataPacket packet) {
        net.minecraft.world.entity.Entity entity = minecraft.level == null ? null : minecraft.level.getEntity(packet.id());
        if (entity != null) entity.getEntityData().assignValues(packet.packedItems());
    }

    /** Entities the player no longer sees leave the client's level. */
    public void handleRemoveEntities(net.minecraft.network.protocol.game.ClientboundRemoveEntitiesPacket packet) {
        if (minecraft.level == null) return;
        for (int id : packet.entityIds()) {
            net.minecraft.world.entity.Entity entity = minecraft.level.getEntity(id);
            if (entity != null && entity != minecraft.player) {
                entity.remove(net.minecraft.world.entity.Entity.RemovalReason.DISCARDED);
                minecraft.level.onEntityRemoved(entity);
            }
        }
    }

    /** An effect the server put on an entity the client sees: the client's copy has it too. */
    public void handleUpdateMobEffect(net.minecraft.network.protocol.game.ClientboundUpdateMobEffectPacket packet) {
        if (minecraft.level != null && minecraft.level.getEntity(packet.getEntityId()) instanceof net.minecraft.world.entity.LivingEntity living) {
            living.removeEffect(packet.getEffect());
            living.addEffect(new net.minecraft.world.effect.MobEffectInstance(packet.getEffect(), packet.getEffectDurationTicks(), packet.getEffectAmplifier()));
        }
    }

    public void handleRemoveMobEffect(net.minecraft.network.protocol.game.ClientboundRemoveMobEffectPacket packet) {
        if (minecraft.level != null && minecraft.level.getEntity(packet.entityId()) instanceof net.minecraft.world.entity.LivingEntity living) living.removeEffect(packet.effect());
    }

    /** A crack stage shown on a block. */
    public void handleBlockDestruction(net.minecraft.network.protocol.game.ClientboundBlockDestructionPacket packet) {
        if (minecraft.level != null) minecraft.level.destroyBlockProgress(packet.getId(), packet.getPos(), packet.getProgress());
    }

    /** A block the server changed: the client's level takes it. */
    public void handleBlockUpdate(ClientboundBlockUpdatePacket packet) {
        if (minecraft.level != null) minecraft.level.setBlock(packet.getPos(), packet.getBlockState(), net.minecraft.world.level.block.Block.UPDATE_ALL);
    }

    /** A chunk the server sends the player: the client's level takes its blocks and block entities. */
    public void handleLevelChunkWithLight(net.minecraft.network.protocol.game.ClientboundLevelChunkWithLightPacket packet) {
        if (minecraft.level == null) return;
        net.minecraft.network.protocol.game.ClientboundLevelChunkPacketData data = packet.chunkData();
        net.minecraft.network.FriendlyByteBuf buffer = data.getReadBuffer();
        try {
            // The packet's light data is not applied here, unlike Minecraft, which also queues the
            // chunk's light.
            minecraft.level.getChunkSource().replaceWithPacketData(packet.x(), packet.z(), buffer, data.getHeightmaps(), data.getBlockEntitiesTagsConsumer(packet.x(), packet.z()));
        } finally {
            buffer.release();
        }
    }

    /** A chunk the player no longer sees leaves the client's level. */
    public void handleForgetLevelChunk(net.minecraft.network.protocol.game.ClientboundForgetLevelChunkPacket packet) {
        if (minecraft.level != null) minecraft.level.getChunkSource().drop(packet.pos());
    }

    /** A map the player holds: the client's copy (made at the first packet, in the client's level) takes its colours and markers. */
    public void handleMapItemData(net.minecraft.network.protocol.game.ClientboundMapItemDataPacket packet) {
        if (minecraft.level == null) return;
        net.minecraft.world.level.saveddata.maps.MapItemSavedData data = net.minecraft.world.item.MapItem.getSavedData(packet.mapId(), minecraft.level);
        if (data == null) {
            data = net.minecraft.world.level.saveddata.maps.MapItemSavedData.createForClient(packet.scale(), packet.locked(), minecraft.level.dimension());
            net.minecraft.world.item.MapItem.setSavedData(minecraft.level, packet.mapId(), data);
        }
        packet.applyToMap(data);
    }

    /** A block entity's data the server sent: the client's block entity of that type there loads it. */
    public void handleBlockEntityData(net.minecraft.network.protocol.game.ClientboundBlockEntityDataPacket packet) {
        net.minecraft.world.level.block.entity.BlockEntity blockEntity = minecraft.level == null ? null : minecraft.level.getBlockEntity(packet.getPos());
        if (blockEntity != null && blockEntity.getType() == packet.type()) blockEntity.loadWithComponents(packet.getTag(), minecraft.level.registryAccess());
    }

    public void handleContainerContent(ClientboundContainerSetContentPacket packet) {
        AbstractContainerMenu menu = menu(packet.containerId());
        if (menu == null) return;
        // The packet's state id is not stored, unlike Minecraft, where the menu's contents are set
        // together with it.
        for (int slot = 0; slot < packet.items().size() && slot < menu.slots.size(); slot++) menu.getSlot(slot).set(packet.items().get(slot).copy());
        menu.setCarried(packet.carriedItem().copy());
    }

    public void handleContainerSetSlot(ClientboundContainerSetSlotPacket packet) {
        AbstractContainerMenu menu = menu(packet.getContainerId());
        if (menu != null && packet.getSlot() >= 0 && packet.getSlot() < menu.slots.size()) menu.getSlot(packet.getSlot()).set(packet.getItem().copy());
    }

    public void handleContainerSetData(ClientboundContainerSetDataPacket packet) {
        AbstractContainerMenu menu = menu(packet.getContainerId());
        if (menu != null) menu.setData(packet.getId(), packet.getValue());
    }

    public void handleSetCursorItem(ClientboundSetCursorItemPacket packet) {
        if (minecraft.player != null) minecraft.player.containerMenu.setCarried(packet.contents().copy());
    }

    public void handleContainerClose(ClientboundContainerClosePacket packet) {
        if (minecraft.player != null && minecraft.player.containerMenu.containerId == packet.getContainerId()) minecraft.player.clientSideCloseContainer();
    }

    private AbstractContainerMenu menu(int containerId) {
        LocalPlayer player = minecraft.player;
        if (player == null) return null;
        if (containerId == 0) return player.inventoryMenu;
        return player.containerMenu.containerId == containerId ? player.containerMenu : null;
    }
}
