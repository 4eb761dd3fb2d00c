// Stand-in for Minecraft's net.minecraft.network.protocol.game.ClientboundSetPassengersPacket: the riders of a vehicle.
package net.minecraft.network.protocol.game;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.Packet;
import net.minecraft.world.entity.Entity;

public class ClientboundSetPassengersPacket implements Packet<ClientGamePacketListener> {
    public static final StreamCodec<FriendlyByteBuf, ClientboundSetPassengersPacket> STREAM_CODEC = StreamCodec.of(
            (buf, packet) -> {
                buf.writeVarInt(packet.vehicle);
                buf.writeVarIntArray(packet.passengers);
            }, buf -> new ClientboundSetPassengersPacket(buf.readVarInt(), buf.readVarIntArray()));
    private final int vehicle;
    private final int[] passengers;

    public ClientboundSetPassengersPacket(Entity vehicle) {
        this(vehicle.getId(), vehicle.getPassengers().stream().mapToInt(Entity::getId).toArray());
    }

    private ClientboundSetPassengersPacket(int vehicle, int[] passengers) {
        this.vehicle = vehicle;
        this.passengers = passengers;
    }

    public int getVehicle() {
        return vehicle;
    }

    public int[] getPassengers() {
        return passengers;
    }
}
