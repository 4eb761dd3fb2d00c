// Stand-in for Minecraft's net.minecraft.world.damagesource.CombatRules: the protection rule the mod mixes into.
package net.minecraft.world.damagesource;

public class CombatRules {
    public static float getDamageAfterMagicAbsorb(float damage, float protection) {
        return damage * (1.0F - Math.max(0.0F, Math.min(protection, 20.0F)) / 25.0F);
    }
}
