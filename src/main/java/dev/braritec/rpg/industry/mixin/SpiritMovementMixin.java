/*
 * Checks each client movement packet in a SpiritWorld-managed level against
 * SpiritRuntime.movement. A rejected move is cancelled, and at most once every 10 ticks the player
 * is teleported back to their current server position. Packets handled off the server thread, and
 * packets with non-finite coordinates, are left to vanilla.
 */
package dev.braritec.rpg.industry.mixin;

import dev.braritec.rpg.industry.spirit.SpiritRuntime;
import dev.braritec.rpg.industry.spirit.SpiritWorld;

import net.minecraft.network.protocol.game.ServerboundMovePlayerPacket;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.network.ServerGamePacketListenerImpl;
import net.minecraft.world.phys.Vec3;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(ServerGamePacketListenerImpl.class)
abstract class SpiritMovementMixin {
    @Shadow public ServerPlayer player;
    /**
     * The earliest tickCount at which another correction teleport may be sent. Starting at 0
     * allows the first correction immediately.
     */
    @Unique private int forest$spiritCorrection;

    @Inject(method = "handleMovePlayer", at = @At("HEAD"), cancellable = true)
    private void forest$preparedRoom(ServerboundMovePlayerPacket packet, CallbackInfo ci) {
        var server = player.level().getServer();
        // Vanilla first sees the packet off the main thread and re-queues it. Only the main-thread
        // pass is checked here.
        if (!server.isSameThread() || !SpiritWorld.managed(player.level())) return;
        // Packets may omit a coordinate. The getX/getY/getZ fallbacks reuse the player's current
        // value, so a rotation-only packet tests the unchanged position.
        var next = new Vec3(packet.getX(player.getX()), packet.getY(player.getY()), packet.getZ(player.getZ()));
        // Non-finite coordinates are not tested here. Vanilla's own packet validation deals with
        // them.
        if (!Double.isFinite(next.x) || !Double.isFinite(next.y) || !Double.isFinite(next.z)) return;
        if (!SpiritRuntime.movement(player, next)) {
            // Throttle example: a rejection at tick 100 teleports and sets the limit to 110.
            // Rejections at ticks 101 to 109 are only cancelled, without a resync.
            if (player.tickCount >= forest$spiritCorrection || player.tickCount < forest$spiritCorrection - 10) {
                forest$spiritCorrection = player.tickCount + 10;
                player.connection.teleport(player.getX(), player.getY(), player.getZ(), player.getYRot(), player.getXRot());
            }
            // The packet is cancelled on every rejection, throttled or not, so the server position
            // never takes the move.
            ci.cancel();
        }
    }
}
