/*
 * Guards the server's game packet handlers for a player whose projection is active. Use-on-block,
 * entity interaction, container clicks and player actions are cancelled, and item use is
 * redirected to AstralRuntime.use. Moves that stray from the server position are dropped, with a
 * correcting teleport at most every 10 ticks. Each guard returns early when it is not on the
 * server thread, which lets vanilla's own thread check re-queue the packet so the guard acts on
 * the main-thread pass.
 */
package dev.braritec.rpg.industry.mixin;

import dev.braritec.rpg.industry.spirit.AstralRuntime;

import net.minecraft.network.protocol.game.ServerboundContainerClickPacket;
import net.minecraft.network.protocol.game.ServerboundInteractPacket;
import net.minecraft.network.protocol.game.ServerboundMovePlayerPacket;
import net.minecraft.network.protocol.game.ServerboundPlayerActionPacket;
import net.minecraft.network.protocol.game.ServerboundUseItemOnPacket;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.network.ServerGamePacketListenerImpl;
import net.minecraft.world.phys.Vec3;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/** Packet guards for a player whose astral projection is active. */
@Mixin(ServerGamePacketListenerImpl.class)
abstract class AstralPacketMixin {
    @Shadow public ServerPlayer player;
    @Shadow public abstract void ackBlockChangesUpTo(int sequence);
    /**
     * Tick count before which no new position correction is sent; it is kept per connection and
     * starts at 0, so the first stray move is corrected at once.
     */
    @Unique private int forest$astralCorrection;

    @Inject(method = "handleUseItemOn", at = @At("HEAD"), cancellable = true)
    private void forest$preparedUse(ServerboundUseItemOnPacket packet, CallbackInfo ci) {
        if (!player.level().getServer().isSameThread() || !AstralRuntime.active(player)) return;
        // Keep the local prediction coherent without mutating the retained body.
        ackBlockChangesUpTo(packet.sequence());
        // The held item and hand go to AstralRuntime.use in place of the vanilla block
        // interaction.
        AstralRuntime.use(player, player.getItemInHand(packet.hand()), packet.hand());
        ci.cancel();
    }

    @Inject(method = "handleMovePlayer", at = @At("HEAD"), cancellable = true)
    private void forest$bodyStays(ServerboundMovePlayerPacket packet, CallbackInfo ci) {
        // Packets that carry only rotation or on-ground state pass through to vanilla untouched.
        if (!player.level().getServer().isSameThread() || !AstralRuntime.active(player) || !packet.hasPosition()) return;
        // External motion reported by AstralRuntime ends the projection, and the packet is then
        // left to vanilla handling without being cancelled.
        if (AstralRuntime.externalMotion(player)) {
            AstralRuntime.end(player, "interrupted");
            return;
        }
        // When the packet omits an axis, getX/getY/getZ fall back to the player's current
        // coordinate on that axis.
        Vec3 at = new Vec3(packet.getX(player.getX()), packet.getY(player.getY()), packet.getZ(player.getZ()));
        // Non-finite coordinates are not cancelled here but left to vanilla's handling.
        if (!Double.isFinite(at.x) || !Double.isFinite(at.y) || !Double.isFinite(at.z)) return;
        // Rotation remains harmless prediction; position is authoritative and never applied.
        if (at.distanceToSqr(player.position()) > 1.0e-4D) {
            // Any avatar input should correct the client's prediction without
            // re-sending the unchanged server transform every packet.
            if (player.tickCount >= forest$astralCorrection || forest$astralCorrection - player.tickCount > 10) {
                // Corrections are limited to one per 10 ticks: a stray packet at tick 100
                // teleports and sets the next allowed tick to 110, and stray packets in between
                // are only dropped.
                forest$astralCorrection = player.tickCount + 10;
                player.connection.teleport(player.getX(), player.getY(), player.getZ(),
                        player.getYRot(), player.getXRot());
            }
            // Packets within 0.01 block of the server position (squared distance 1.0e-4) fall
            // through to vanilla; anything farther is always dropped, whether or not a correction
            // was sent.
            ci.cancel();
        }
    }

    @Inject(method = "handleInteract", at = @At("HEAD"), cancellable = true)
    private void forest$noAttackOrTrade(ServerboundInteractPacket packet, CallbackInfo ci) {
        // Entity interactions are dropped silently, with no inventory resync.
        if (player.level().getServer().isSameThread() && AstralRuntime.active(player)) ci.cancel();
    }

    @Inject(method = "handleContainerClick", at = @At("HEAD"), cancellable = true)
    private void forest$noInventoryTransfer(ServerboundContainerClickPacket packet, CallbackInfo ci) {
        if (!player.level().getServer().isSameThread() || !AstralRuntime.active(player)) return;
        // Resends the full inventory menu so the client's predicted slot change is rolled back
        // before the click is dropped.
        player.inventoryMenu.broadcastFullState();
        ci.cancel();
    }

    @Inject(method = "handlePlayerAction", at = @At("HEAD"), cancellable = true)
    private void forest$noDropOrSwap(ServerboundPlayerActionPacket packet, CallbackInfo ci) {
        if (!player.level().getServer().isSameThread() || !AstralRuntime.active(player)) return;
        // Vanilla player actions, including drops, may affect existing world state.
        ackBlockChangesUpTo(packet.getSequence());
        // Once the block sequence is acknowledged, the full inventory is resent so a predicted
        // drop or hand swap is undone on the client.
        player.inventoryMenu.broadcastFullState();
        ci.cancel();
    }
}
