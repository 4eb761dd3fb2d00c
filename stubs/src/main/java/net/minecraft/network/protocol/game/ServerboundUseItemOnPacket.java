// Stand-in for Minecraft's net.minecraft.network.protocol.game.ServerboundUseItemOnPacket: the player uses an item on a block.
package net.minecraft.network.protocol.game;

import net.minecraft.network.protocol.Packet;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.phys.BlockHitResult;

public record ServerboundUseItemOnPacket(InteractionHand hand, BlockHitResult hitResult, int sequence) implements Packet<ServerGamePacketListener> {
    public BlockHitResult getHitResult() {
        return hitResult;
    }
}
