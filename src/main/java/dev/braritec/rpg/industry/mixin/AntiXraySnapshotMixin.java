/*
 * Lets chunk packet data carry a masked flag and have its final block buffer replaced through the
 * AntiXraySnapshot interface.
 */
package dev.braritec.rpg.industry.mixin;

import dev.braritec.rpg.official.AntiXraySnapshot;

import net.minecraft.network.protocol.game.ClientboundLevelChunkPacketData;

import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Mutable;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.Unique;

@Mixin(ClientboundLevelChunkPacketData.class)
abstract class AntiXraySnapshotMixin implements AntiXraySnapshot {
    @Shadow @Final @Mutable private byte[] buffer;
    @Unique private boolean forest$masked;

    @Override public boolean forest$masked() { return forest$masked; }

    @Override public void forest$mask(byte[] data) {
        buffer = data;
        forest$masked = true;
    }

    /**
     * Marks the data as masked without changing its buffer.
     */
    @Override public void forest$mark() { forest$masked = true; }
}
