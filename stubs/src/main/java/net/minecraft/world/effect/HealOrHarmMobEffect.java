// Stand-in for Minecraft's net.minecraft.world.effect.HealOrHarmMobEffect: the instant heal or harm effect.
package net.minecraft.world.effect;

public class HealOrHarmMobEffect extends InstantenousMobEffect {
    private final boolean isHarm;

    public HealOrHarmMobEffect(MobEffectCategory category, int color, boolean isHarm) {
        super(category, color);
        this.isHarm = isHarm;
    }

    public boolean isHarm() {
        return isHarm;
    }
}
