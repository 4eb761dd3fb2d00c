// Stand-in for Minecraft's net.minecraft.network.protocol.game.ClientboundUpdateMobEffectPacket: an effect shown on an entity.
package net.minecraft.network.protocol.game;

import net.minecraft.core.Holder;
import net.minecraft.network.protocol.Packet;
import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.effect.MobEffectInstance;

public class ClientboundUpdateMobEffectPacket implements Packet<ClientGamePacketListener> {
    private final int entityId;
    private final Holder<MobEffect> effect;
    private final int amplifier;
    private final int duration;

    /**
     * Ignores blend and keeps no ambient, visible or icon flags, which Minecraft's packet packs
     * into a flags byte.
     */
    public ClientboundUpdateMobEffectPacket(int entityId, MobEffectInstance instance, boolean blend) {
        this.entityId = entityId;
        this.effect = instance.getEffect();
        this.amplifier = instance.getAmplifier();
        this.duration = instance.getDuration();
    }

    public int getEntityId() {
        return entityId;
    }

    public Holder<MobEffect> getEffect() {
        return effect;
    }

    public int getEffectAmplifier() {
        return amplifier;
    }

    public int getEffectDurationTicks() {
        return duration;
    }
}
