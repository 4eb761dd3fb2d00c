// Stand-in for Minecraft's net.minecraft.network.protocol.game.ServerboundMoveVehiclePacket: the player moves the vehicle it rides.
package net.minecraft.network.protocol.game;

import net.minecraft.network.protocol.Packet;
import net.minecraft.world.phys.Vec3;

public record ServerboundMoveVehiclePacket(Vec3 position, float yRot, float xRot, boolean onGround) implements Packet<ServerGamePacketListener> {
}
