/*
 * Rewrites the text in outgoing clientbound packets for one locale by running each text field
 * through `ForestText`. `project` dispatches on packet type and rebuilds a packet only when some
 * resolved component is a different instance. Otherwise it returns the very same packet, so
 * callers can test for change by identity. Bundles recurse into each child, entity data maps each
 * synched value through `entry`, and boss events are inspected through a dispatch handler. When
 * resolution throws, the original component is kept and one warning is logged for the whole
 * process.
 */
package dev.braritec.rpg.industry.ui;

import java.util.ArrayList;
import java.util.Optional;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicBoolean;

import net.minecraft.network.chat.Component;
import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.common.ClientboundDisconnectPacket;
import net.minecraft.network.protocol.game.ClientGamePacketListener;
import net.minecraft.network.protocol.game.ClientboundBossEventPacket;
import net.minecraft.network.protocol.game.ClientboundBundlePacket;
import net.minecraft.network.protocol.game.ClientboundDisguisedChatPacket;
import net.minecraft.network.protocol.game.ClientboundOpenScreenPacket;
import net.minecraft.network.protocol.game.ClientboundPlayerCombatKillPacket;
import net.minecraft.network.protocol.game.ClientboundSetActionBarTextPacket;
import net.minecraft.network.protocol.game.ClientboundSetEntityDataPacket;
import net.minecraft.network.protocol.game.ClientboundSetSubtitleTextPacket;
import net.minecraft.network.protocol.game.ClientboundSetTitleTextPacket;
import net.minecraft.network.protocol.game.ClientboundSystemChatPacket;
import net.minecraft.network.protocol.game.ClientboundTabListPacket;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.server.level.ServerBossEvent;
import net.minecraft.world.BossEvent;

import org.slf4j.LoggerFactory;

/**
 * Whole-packet presentation projector: rewrites the text carried by outgoing
 * packets through the bridge's own translations.
 */
public final class BedrockTextPackets {
    /**
     * Flipped by the first failure. `compareAndSet` ensures only one warning is logged even when
     * several threads fail at once.
     */
    private static final AtomicBoolean WARNED = new AtomicBoolean();

    private BedrockTextPackets() {}

    /**
     * Returns `value` itself on failure, and `ForestText.resolve` returns its input when nothing
     * changed. Every caller below compares the result with `==` to decide whether to rebuild.
     */
    public static Component text(String locale, Component value) {
        try {
            return ForestText.resolve(locale, value);
        } catch (RuntimeException unavailable) {
            // Translation is optional presentation; on failure the original text is kept.
            if (WARNED.compareAndSet(false, true)) {
                LoggerFactory.getLogger("ForestBridgeText")
                        .warn("Owned bridge translation unavailable; original presentation retained ({})",
                                unavailable.getClass().getSimpleName());
            }
            return value;
        }
    }

    /**
     * Each child result is stored back with the bundle's element type through an unchecked cast.
     */
    @SuppressWarnings("unchecked")
    public static Packet<?> project(String locale, Packet<?> packet) {
        if (packet instanceof ClientboundBundlePacket bundle) {
            ArrayList<Packet<? super ClientGamePacketListener>> children = new ArrayList<>();
            boolean changed = false;
            for (Packet<? super ClientGamePacketListener> child : bundle.subPackets()) {
                Packet<?> mapped = project(locale, child);
                // Accumulates across children, so the bundle is rebuilt only if at least one child
                // came back as a different instance. The child order is preserved either way.
                changed |= mapped != child;
                children.add((Packet<? super ClientGamePacketListener>) mapped);
            }
            return changed ? new ClientboundBundlePacket(children) : packet;
        }
        if (packet instanceof ClientboundSystemChatPacket systemChat) {
            Component value = text(locale, systemChat.content());
            // The comparison is by reference, not content: any new component instance causes a
            // rebuild, while the overlay flag is carried over unchanged.
            return value == systemChat.content() ? packet
                    : new ClientboundSystemChatPacket(value, systemChat.overlay());
        }
        if (packet instanceof ClientboundSetActionBarTextPacket actionBar) {
            Component value = text(locale, actionBar.text());
            return value == actionBar.text() ? packet : new ClientboundSetActionBarTextPacket(value);
        }
        if (packet instanceof ClientboundSetTitleTextPacket title) {
            Component value = text(locale, title.text());
            return value == title.text() ? packet : new ClientboundSetTitleTextPacket(value);
        }
        if (packet instanceof ClientboundSetSubtitleTextPacket subtitle) {
            Component value = text(locale, subtitle.text());
            return value == subtitle.text() ? packet : new ClientboundSetSubtitleTextPacket(value);
        }
        if (packet instanceof ClientboundTabListPacket tabList) {
            Component header = text(locale, tabList.header());
            Component footer = text(locale, tabList.footer());
            // Both fields are resolved every time, and a change in either rebuilds the packet with
            // both values.
            return header == tabList.header() && footer == tabList.footer()
                    ? packet : new ClientboundTabListPacket(header, footer);
        }
        if (packet instanceof ClientboundOpenScreenPacket openScreen) {
            Component title = text(locale, openScreen.getTitle());
            // The container id and menu type are copied unchanged, so only the title differs in
            // the rebuilt packet.
            return title == openScreen.getTitle() ? packet
                    : new ClientboundOpenScreenPacket(openScreen.getContainerId(), openScreen.getType(), title);
        }
        if (packet instanceof ClientboundDisguisedChatPacket disguisedChat) {
            Component value = text(locale, disguisedChat.message());
            return value == disguisedChat.message() ? packet
                    : new ClientboundDisguisedChatPacket(value, disguisedChat.chatType());
        }
        if (packet instanceof ClientboundPlayerCombatKillPacket combatKill) {
            Component value = text(locale, combatKill.message());
            return value == combatKill.message() ? packet
                    : new ClientboundPlayerCombatKillPacket(combatKill.playerId(), value);
        }
        if (packet instanceof ClientboundDisconnectPacket disconnect) {
            Component reason = text(locale, disconnect.reason());
            return reason == disconnect.reason() ? packet : new ClientboundDisconnectPacket(reason);
        }
        // Synched values may hold a bare Component or an Optional of one. `entry` handles both,
        // and the packet is rebuilt with the same entity id only if some value changed.
        if (packet instanceof ClientboundSetEntityDataPacket entityData) {
            boolean changed = false;
            ArrayList<SynchedEntityData.DataValue<?>> values = new ArrayList<>();
            for (SynchedEntityData.DataValue<?> entry : entityData.packedItems()) {
                SynchedEntityData.DataValue<?> mapped = entry(locale, entry);
                changed |= mapped != entry;
                values.add(mapped);
            }
            return changed ? new ClientboundSetEntityDataPacket(entityData.id(), values) : packet;
        }
        if (packet instanceof ClientboundBossEventPacket bossEvent) {
            // A one-element array lets the anonymous handler replace the result. Only add and
            // updateName are overridden, so every other boss-bar operation returns the original
            // packet.
            Packet<?>[] result = {packet};
            bossEvent.dispatch(new ClientboundBossEventPacket.Handler() {
                @Override
                public void add(UUID id, Component name, float progress, BossEvent.BossBarColor color,
                        BossEvent.BossBarOverlay overlay, boolean dark, boolean music, boolean fog) {
                    Component value = text(locale, name);
                    if (value == name) {
                        return;
                    }
                    // Builds a fresh boss event with the received id, colour, overlay, progress
                    // and flags, so the new add packet differs only in its name.
                    ServerBossEvent data = new ServerBossEvent(id, value, color, overlay);
                    data.setProgress(progress);
                    data.setDarkenScreen(dark);
                    data.setPlayBossMusic(music);
                    data.setCreateWorldFog(fog);
                    result[0] = ClientboundBossEventPacket.createAddPacket(data);
                }

                @Override
                public void updateName(UUID id, Component name) {
                    Component value = text(locale, name);
                    if (value != name) {
                        // An update-name packet is built from the event's id and name. The colour
                        // and overlay passed to this constructor are not copied from the incoming
                        // packet.
                        result[0] = ClientboundBossEventPacket.createUpdateNamePacket(new ServerBossEvent(id, value,
                                BossEvent.BossBarColor.WHITE,
                                BossEvent.BossBarOverlay.PROGRESS));
                    }
                }
            });
            return result[0];
        }
        return packet;
    }

    @SuppressWarnings("unchecked")
    private static <T> SynchedEntityData.DataValue<T> entry(String locale, SynchedEntityData.DataValue<T> entry) {
        Object value = entry.value();
        Object mapped = value;
        if (value instanceof Component component) {
            mapped = text(locale, component);
        } else if (value instanceof Optional<?> option && option.isPresent()
                && option.get() instanceof Component optionComponent) {
            Component result = text(locale, optionComponent);
            if (result != optionComponent) {
                // A new Optional is created only when the inner component changed. Otherwise
                // `mapped` stays the same object, so the identity check below reports no change.
                mapped = Optional.of(result);
            }
        }
        return mapped == value ? entry : new SynchedEntityData.DataValue<>(entry.id(), entry.serializer(), (T) mapped);
    }
}
