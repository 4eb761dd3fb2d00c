/*
 * When an entity's spawn data is sent to a player that starts seeing it, EcosProjection and
 * BestiaryProjection first record the entity's view, so the packets that follow can be projected
 * for Bedrock players. Entities neither projection knows are not recorded.
 */
package dev.braritec.rpg.industry.mixin;

import dev.braritec.rpg.industry.representation.BestiaryProjection;
import dev.braritec.rpg.industry.representation.EcosProjection;

import java.util.function.Consumer;

import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.game.ClientGamePacketListener;
import net.minecraft.server.level.ServerEntity;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;

import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(ServerEntity.class)
abstract class EntityProjectionPairingMixin {
    @Shadow @Final private Entity entity;

    @Inject(method = "sendPairingData", at = @At("HEAD"))
    private void forest$publishViews(ServerPlayer player, Consumer<Packet<ClientGamePacketListener>> sender, CallbackInfo ci) {
        EcosProjection.publish(entity);
        BestiaryProjection.publish(entity);
    }
}
