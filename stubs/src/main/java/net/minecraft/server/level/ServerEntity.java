// Stand-in for Minecraft's net.minecraft.server.level.ServerEntity: the tracker that sends one entity to players.
package net.minecraft.server.level;

import java.util.function.Consumer;
import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.game.ClientGamePacketListener;
import net.minecraft.network.protocol.game.ClientboundRemoveEntitiesPacket;
import net.minecraft.world.entity.Entity;

public class ServerEntity {
    private final ServerLevel level;
    private final Entity entity;

    public ServerEntity(ServerLevel level, Entity entity) {
        this.level = level;
        this.entity = entity;
    }

    public ServerLevel level() {
        return level;
    }

    public Entity entity() {
        return entity;
    }

    /** Sends the entity's spawn packet to a player that starts seeing it. */
    public void sendPairingData(ServerPlayer player, Consumer<Packet<ClientGamePacketListener>> sender) {
        sender.accept(entity.getAddEntityPacket(this));
        // Its synced data that differs from the defaults comes with it, and a living entity's effects.
        java.util.List<net.minecraft.network.syncher.SynchedEntityData.DataValue<?>> data = entity.getEntityData().getNonDefaultValues();
        if (data != null) sender.accept(new net.minecraft.network.protocol.game.ClientboundSetEntityDataPacket(entity.getId(), data));
        if (entity instanceof net.minecraft.world.entity.LivingEntity living)
            for (net.minecraft.world.effect.MobEffectInstance effect : living.getActiveEffects())
                sender.accept(new net.minecraft.network.protocol.game.ClientboundUpdateMobEffectPacket(entity.getId(), effect, false));
    }

    /** Each tick: the entity's synced data that changed goes to the players that see it and to a player itself. */
    public void sendChanges() {
        java.util.List<net.minecraft.network.syncher.SynchedEntityData.DataValue<?>> dirty = entity.getEntityData().isDirty() ? entity.getEntityData().packDirty() : null;
        if (dirty != null && !dirty.isEmpty())
            level.getChunkSource().sendToTrackingPlayersAndSelf(entity, new net.minecraft.network.protocol.game.ClientboundSetEntityDataPacket(entity.getId(), dirty));
    }

    /** A player starts seeing the entity: its spawn packet, then the entity hears of it, then its synced attachments follow (Fabric). */
    public void addPairing(ServerPlayer player) {
        sendPairingData(player, player.connection::send);
        entity.startSeenByPlayer(player);
        net.fabricmc.fabric.impl.attachment.sync.AttachmentSync.sendAll(player, entity);
    }

    /** Tells a player that stops seeing the entity to forget it, after the entity hears of it. */
    public void removePairing(ServerPlayer player) {
        entity.stopSeenByPlayer(player);
        player.connection.send(new ClientboundRemoveEntitiesPacket(entity.getId()));
    }
}
