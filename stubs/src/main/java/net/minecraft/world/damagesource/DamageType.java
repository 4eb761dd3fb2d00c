// Stand-in for Minecraft's net.minecraft.world.damagesource.DamageType: a kind of damage with its message id and exhaustion.
package net.minecraft.world.damagesource;

public record DamageType(String msgId, float exhaustion) {
    public DamageType(String msgId) {
        this(msgId, 0.0F);
    }
}
