// Stand-in for Minecraft's net.minecraft.network.protocol.game.ClientboundBossEventPacket: one operation on a boss bar, replayed to a handler.
package net.minecraft.network.protocol.game;

import java.util.UUID;
import java.util.function.Consumer;
import net.minecraft.network.chat.Component;
import net.minecraft.network.protocol.Packet;
import net.minecraft.world.BossEvent;

/**
 * Handling it does nothing in this stub, unlike Minecraft, whose handle passes the packet to the
 * listener's boss-bar handler; here the operation only runs when dispatch is called with a
 * handler.
 */
public class ClientboundBossEventPacket implements Packet<ClientGamePacketListener> {
    private final UUID id;
    private final Consumer<Handler> operation;

    private ClientboundBossEventPacket(UUID id, Consumer<Handler> operation) {
        this.id = id;
        this.operation = operation;
    }

    public static ClientboundBossEventPacket createAddPacket(BossEvent event) {
        UUID id = event.getId();
        Component name = event.getName();
        float progress = event.getProgress();
        BossEvent.BossBarColor color = event.getColor();
        BossEvent.BossBarOverlay overlay = event.getOverlay();
        boolean dark = event.shouldDarkenScreen();
        boolean music = event.shouldPlayBossMusic();
        boolean fog = event.shouldCreateWorldFog();
        return new ClientboundBossEventPacket(id, h -> h.add(id, name, progress, color, overlay, dark, music, fog));
    }

    public static ClientboundBossEventPacket createRemovePacket(UUID id) {
        return new ClientboundBossEventPacket(id, h -> h.remove(id));
    }

    public static ClientboundBossEventPacket createUpdateProgressPacket(BossEvent event) {
        UUID id = event.getId();
        float progress = event.getProgress();
        return new ClientboundBossEventPacket(id, h -> h.updateProgress(id, progress));
    }

    public static ClientboundBossEventPacket createUpdateNamePacket(BossEvent event) {
        UUID id = event.getId();
        Component name = event.getName();
        return new ClientboundBossEventPacket(id, h -> h.updateName(id, name));
    }

    public static ClientboundBossEventPacket createUpdateStylePacket(BossEvent event) {
        UUID id = event.getId();
        BossEvent.BossBarColor color = event.getColor();
        BossEvent.BossBarOverlay overlay = event.getOverlay();
        return new ClientboundBossEventPacket(id, h -> h.updateStyle(id, color, overlay));
    }

    public static ClientboundBossEventPacket createUpdatePropertiesPacket(BossEvent event) {
        UUID id = event.getId();
        boolean dark = event.shouldDarkenScreen();
        boolean music = event.shouldPlayBossMusic();
        boolean fog = event.shouldCreateWorldFog();
        return new ClientboundBossEventPacket(id, h -> h.updateProperties(id, dark, music, fog));
    }

    public UUID getId() {
        return id;
    }

    public void dispatch(Handler handler) {
        operation.accept(handler);
    }

    public interface Handler {
        default void add(UUID id, Component name, float progress, BossEvent.BossBarColor color, BossEvent.BossBarOverlay overlay,
                boolean darkenScreen, boolean playMusic, boolean createWorldFog) {
        }

        default void remove(UUID id) {
        }

        default void updateProgress(UUID id, float progress) {
        }

        default void updateName(UUID id, Component name) {
        }

        default void updateStyle(UUID id, BossEvent.BossBarColor color, BossEvent.BossBarOverlay overlay) {
        }

        default void updateProperties(UUID id, boolean darkenScreen, boolean playMusic, boolean createWorldFog) {
        }
    }
}
