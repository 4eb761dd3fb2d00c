// Stand-in for Minecraft's net.minecraft.world.damagesource.DamageType: a kind of damage with its message id and exhaustion.
package net.minecraft.world.damagesource;

import com.mojang.serialization.Codec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

public record DamageType(String msgId, float exhaustion) {
    /** A data pack's damage type file: its message id and exhaustion. */
    public static final Codec<DamageType> DIRECT_CODEC = RecordCodecBuilder.create(instance -> instance.group(
            Codec.STRING.fieldOf("message_id").forGetter(DamageType::msgId),
            Codec.FLOAT.fieldOf("exhaustion").forGetter(DamageType::exhaustion))
            .apply(instance, DamageType::new));

    public DamageType(String msgId) {
        this(msgId, 0.0F);
    }
}
