// Stand-in for Minecraft's net.minecraft.network.protocol.common.ServerboundResourcePackPacket: the client's answer about a resource pack.
package net.minecraft.network.protocol.common;

import java.util.UUID;
import net.minecraft.network.protocol.Packet;

/**
 * Its handle does nothing here; Minecraft's calls the listener.
 */
public record ServerboundResourcePackPacket(UUID id, Action action) implements Packet<ServerCommonPacketListener> {
    public enum Action {
        SUCCESSFULLY_LOADED, DECLINED, FAILED_DOWNLOAD, ACCEPTED, DOWNLOADED, INVALID_URL, FAILED_RELOAD, DISCARDED;

        public boolean isTerminal() {
            return this != ACCEPTED && this != DOWNLOADED;
        }
    }
}
