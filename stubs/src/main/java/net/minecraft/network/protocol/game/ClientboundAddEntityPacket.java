// Stand-in for Minecraft's net.minecraft.network.protocol.game.ClientboundAddEntityPacket: spawns an entity on the client.
package net.minecraft.network.protocol.game;

import java.util.UUID;
import net.minecraft.network.protocol.Packet;
import net.minecraft.server.level.ServerEntity;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.phys.Vec3;

public class ClientboundAddEntityPacket implements Packet<ClientGamePacketListener> {
    private final int id;
    private final UUID uuid;
    private final EntityType<?> type;
    private final double x;
    private final double y;
    private final double z;
    private final Vec3 movement;
    /**
     * Angles keep full float precision here. Minecraft packs each into a byte, so its getters
     * return rounded degrees.
     */
    private final float xRot;
    private final float yRot;
    private final float yHeadRot;
    private final int data;

    public ClientboundAddEntityPacket(int id, UUID uuid, double x, double y, double z, float xRot, float yRot, EntityType<?> type, int data,
            Vec3 movement, double yHeadRot) {
        this.id = id;
        this.uuid = uuid;
        this.x = x;
        this.y = y;
        this.z = z;
        this.xRot = xRot;
        this.yRot = yRot;
        this.type = type;
        this.data = data;
        this.movement = movement;
        this.yHeadRot = (float) yHeadRot;
    }

    /**
     * The tracker argument is ignored here. Position, rotation and motion come straight from the
     * entity, whereas Minecraft takes the tracker's last-sent values.
     */
    public ClientboundAddEntityPacket(Entity entity, ServerEntity tracker, int data) {
        this(entity.getId(), entity.getUUID(), entity.getX(), entity.getY(), entity.getZ(), entity.getXRot(), entity.getYRot(), entity.getType(),
                data, entity.getDeltaMovement(), entity.getYHeadRot());
    }

    public ClientboundAddEntityPacket(Entity entity, ServerEntity tracker) {
        this(entity, tracker, 0);
    }

    public int getId() {
        return id;
    }

    public UUID getUUID() {
        return uuid;
    }

    public EntityType<?> getType() {
        return type;
    }

    public double getX() {
        return x;
    }

    public double getY() {
        return y;
    }

    public double getZ() {
        return z;
    }

    public Vec3 getMovement() {
        return movement;
    }

    public float getXRot() {
        return xRot;
    }

    public float getYRot() {
        return yRot;
    }

    public float getYHeadRot() {
        return yHeadRot;
    }

    public int getData() {
        return data;
    }
}
