// Stand-in for Minecraft's net.minecraft.server.level.ServerBossEvent: a boss bar that keeps its players and sends them its changes.
package net.minecraft.server.level;

import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.Set;
import java.util.UUID;
import java.util.function.Function;
import net.minecraft.network.chat.Component;
import net.minecraft.network.protocol.game.ClientboundBossEventPacket;
import net.minecraft.world.BossEvent;

/**
 * Each setter here sends its update packet even when the value is unchanged; the game's
 * ServerBossEvent sends one only when the value actually changes.
 */
public class ServerBossEvent extends BossEvent {
    private final Set<ServerPlayer> players = new LinkedHashSet<>();
    private boolean visible = true;

    public ServerBossEvent(UUID id, Component name, BossBarColor color, BossBarOverlay overlay) {
        super(id, name, color, overlay);
    }

    public ServerBossEvent(Component name, BossBarColor color, BossBarOverlay overlay) {
        this(UUID.randomUUID(), name, color, overlay);
    }

    private void broadcast(Function<BossEvent, ClientboundBossEventPacket> packet) {
        if (!visible) return;
        ClientboundBossEventPacket p = packet.apply(this);
        for (ServerPlayer player : players) if (player.connection != null) player.connection.send(p);
    }

    @Override
    public void setName(Component name) {
        super.setName(name);
        broadcast(ClientboundBossEventPacket::createUpdateNamePacket);
    }

    @Override
    public void setProgress(float progress) {
        super.setProgress(progress);
        broadcast(ClientboundBossEventPacket::createUpdateProgressPacket);
    }

    @Override
    public void setColor(BossBarColor color) {
        super.setColor(color);
        broadcast(ClientboundBossEventPacket::createUpdateStylePacket);
    }

    @Override
    public void setOverlay(BossBarOverlay overlay) {
        super.setOverlay(overlay);
        broadcast(ClientboundBossEventPacket::createUpdateStylePacket);
    }

    @Override
    public BossEvent setDarkenScreen(boolean value) {
        super.setDarkenScreen(value);
        broadcast(ClientboundBossEventPacket::createUpdatePropertiesPacket);
        return this;
    }

    @Override
    public BossEvent setPlayBossMusic(boolean value) {
        super.setPlayBossMusic(value);
        broadcast(ClientboundBossEventPacket::createUpdatePropertiesPacket);
        return this;
    }

    @Override
    public BossEvent setCreateWorldFog(boolean value) {
        super.setCreateWorldFog(value);
        broadcast(ClientboundBossEventPacket::createUpdatePropertiesPacket);
        return this;
    }

    public void addPlayer(ServerPlayer player) {
        if (players.add(player) && visible && player.connection != null) player.connection.send(ClientboundBossEventPacket.createAddPacket(this));
    }

    public void removePlayer(ServerPlayer player) {
        if (players.remove(player) && visible && player.connection != null) player.connection.send(ClientboundBossEventPacket.createRemovePacket(getId()));
    }

    public void removeAllPlayers() {
        for (ServerPlayer player : Set.copyOf(players)) removePlayer(player);
    }

    public boolean isVisible() {
        return visible;
    }

    public void setVisible(boolean visible) {
        if (visible == this.visible) return;
        this.visible = visible;
        for (ServerPlayer player : players) {
            if (player.connection == null) continue;
            player.connection.send(visible ? ClientboundBossEventPacket.createAddPacket(this) : ClientboundBossEventPacket.createRemovePacket(getId()));
        }
    }

    public Collection<ServerPlayer> getPlayers() {
        return Collections.unmodifiableSet(players);
    }
}
