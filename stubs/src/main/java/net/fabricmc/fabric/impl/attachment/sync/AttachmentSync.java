// Stand-in for Fabric API's attachment synchronisation: a synced attachment of an entity goes, through its sync codec, to the players its predicate names, who set it on their client's copy of the entity.
package net.fabricmc.fabric.impl.attachment.sync;

import io.netty.buffer.Unpooled;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;
import net.fabricmc.fabric.api.attachment.v1.AttachmentTarget;
import net.fabricmc.fabric.api.attachment.v1.AttachmentType;
import net.fabricmc.fabric.impl.attachment.AttachmentRegistryImpl;
import net.minecraft.core.RegistryAccess;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.ClientboundCustomPayloadPacket;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.Level;

public final class AttachmentSync {
    private AttachmentSync() {
    }

    /** One attachment value of an entity, encoded by its type's sync codec (no data: removed). */
    public record AttachmentSyncPayloadS2C(int entityId, Identifier attachment, byte[] data) implements CustomPacketPayload {
        public static final Type<AttachmentSyncPayloadS2C> TYPE = new Type<>(Identifier.fromNamespaceAndPath("fabric", "attachment_sync_v1"));

        @Override
        public Type<AttachmentSyncPayloadS2C> type() {
            return TYPE;
        }

        /** The client sets the value on its copy of the entity, decoded with its own registries. */
        @SuppressWarnings("unchecked")
        public void apply(Level level) {
            Entity entity = level == null ? null : level.getEntity(entityId);
            AttachmentType<Object> type = (AttachmentType<Object>) AttachmentRegistryImpl.get(attachment);
            if (entity == null || type == null) return;
            if (data == null) {
                entity.removeAttached(type);
                return;
            }
            RegistryFriendlyByteBuf buffer = new RegistryFriendlyByteBuf(Unpooled.wrappedBuffer(data), level.registryAccess());
            entity.setAttached(type, ((StreamCodec<RegistryFriendlyByteBuf, Object>) type.syncCodec()).decode(buffer));
        }
    }

    /** A synced attachment of an entity on a server level changed: the players that see it (and a player itself) whom the predicate names get it. */
    public static void changed(AttachmentTarget target, AttachmentType<?> type, Object value) {
        if (!type.isSynced() || !(target instanceof Entity entity) || !(entity.level() instanceof ServerLevel level)) return;
        Set<ServerPlayer> players = new LinkedHashSet<>();
        if (entity instanceof ServerPlayer self) players.add(self);
        Set<ServerPlayer> seenBy = level.getChunkSource().chunkMap.seenBy(entity);
        if (seenBy != null) players.addAll(seenBy);
        for (ServerPlayer player : players) {
            if (player.connection != null && type.syncPredicate().test(target, player)) send(player, entity, type, value, level.registryAccess());
        }
    }

    /** Sends a player every synced attachment of an entity that the types' predicates let it see: on join (its own), or as it starts seeing the entity. */
    public static void sendAll(ServerPlayer player, Entity entity) {
        if (player.connection == null) return;
        Map<AttachmentType<?>, Object> store = AttachmentRegistryImpl.attachments(entity);
        Map<AttachmentType<?>, Object> values;
        synchronized (store) {
            values = Map.copyOf(store);
        }
        for (Map.Entry<AttachmentType<?>, Object> entry : values.entrySet()) {
            if (entry.getKey().isSynced() && entry.getKey().syncPredicate().test(entity, player)) send(player, entity, entry.getKey(), entry.getValue(), entity.registryAccess());
        }
    }

    @SuppressWarnings("unchecked")
    private static void send(ServerPlayer player, Entity entity, AttachmentType<?> type, Object value, RegistryAccess registries) {
        byte[] data = null;
        if (value != null) {
            RegistryFriendlyByteBuf buffer = new RegistryFriendlyByteBuf(Unpooled.buffer(), registries);
            ((StreamCodec<RegistryFriendlyByteBuf, Object>) type.syncCodec()).encode(buffer, value);
            data = new byte[buffer.readableBytes()];
            buffer.readBytes(data);
        }
        player.connection.send(new ClientboundCustomPayloadPacket(new AttachmentSyncPayloadS2C(entity.getId(), type.identifier(), data)));
    }
}
