// Stand-in for Minecraft's net.minecraft.network.protocol.game.ClientboundPlayerInfoUpdatePacket: players added to the client's player list (the tab list), with their profiles.
package net.minecraft.network.protocol.game;

import com.mojang.authlib.GameProfile;
import java.util.Collection;
import java.util.List;
import net.minecraft.network.protocol.Packet;
import net.minecraft.server.level.ServerPlayer;

public record ClientboundPlayerInfoUpdatePacket(List<GameProfile> profiles) implements Packet<ClientGamePacketListener> {
    /** The entries of players that join the list. */
    public static ClientboundPlayerInfoUpdatePacket createPlayerInitializing(Collection<ServerPlayer> players) {
        return new ClientboundPlayerInfoUpdatePacket(players.stream().map(ServerPlayer::getGameProfile).toList());
    }
}
